/*
 * Adds a found theme suggestion to the model, with sendPassage as the step that sends its block to
 * the store.
 */
package com.bradania.zotero.themes

import android.content.Context
import com.bradania.zotero.companion.ResearchThemesStore
import com.bradania.zotero.similar.ThemePassages.Paper
import com.bradania.zotero.similar.ThemeSuggestionsModel

internal suspend fun addSuggestion(
    model: ThemeSuggestionsModel<Paper>,
    found: ThemeSuggestionsModel.Found<Paper>,
    context: Context,
    store: ResearchThemesStore,
) {
    // The callback yields true only when the store answers Sent.Done.
    model.add(found) { f -> sendPassage(context, store, f) }
}
