/*
 * Indexes the given notes through the model, with runIndexPass as the step that drives the
 * indexer.
 */
package com.bradania.zotero.themes

import com.bradania.zotero.similar.PassageIndexer
import com.bradania.zotero.similar.ThemePassages.Paper
import com.bradania.zotero.similar.ThemeSuggestions
import com.bradania.zotero.similar.ThemeSuggestionsModel

internal suspend fun indexNotes(
    model: ThemeSuggestionsModel<Paper>,
    notes: List<ThemeSuggestions.Note>,
    indexer: PassageIndexer,
) {
    // The callback runs one indexing pass with the NOW budget.
    model.indexNow(notes) { runIndexPass(indexer) }
}
