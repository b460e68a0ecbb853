package com.bradania.zotero.themes

import android.content.Context
import com.bradania.zotero.reader.NoteSource
import com.bradania.zotero.similar.ThemePassages
import com.bradania.zotero.similar.ThemePassages.Paper
import com.bradania.zotero.similar.ThemeSuggestionsModel

/** Resolves the cited paper of a suggestion and hands its source and text on. */
internal suspend fun openSource(
    context: Context,
    found: ThemeSuggestionsModel.Found<Paper>,
    onOpenSource: (NoteSource, String) -> Unit,
) {
    // The cited paper is resolved first so the source is built from it; the suggestion text goes
    // along as the quote.
    val cited = ThemePassages.citedPaper(context, found.paper)
    onOpenSource(ThemePassages.source(found, cited), found.suggestion.text)
}
