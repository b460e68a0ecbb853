package com.bradania.zotero.themes

import android.content.Context
import com.bradania.zotero.companion.ResearchThemesStore
import com.bradania.zotero.similar.ThemePassages
import com.bradania.zotero.similar.ThemePassages.Paper
import com.bradania.zotero.similar.ThemeSuggestionsModel

/** Sends the suggestion's block to the store; true only when the send is done. */
internal suspend fun sendPassage(
    context: Context,
    store: ResearchThemesStore,
    found: ThemeSuggestionsModel.Found<Paper>,
): Boolean {
    val cited = ThemePassages.citedPaper(context, found.paper)
    // Any result other than Sent.Done counts as a failed send, so the caller gets false.
    return store.send(ThemePassages.block(found, cited)) is ResearchThemesStore.Sent.Done
}
