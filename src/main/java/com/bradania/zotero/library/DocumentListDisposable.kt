package com.bradania.zotero.library

import androidx.compose.runtime.DisposableEffectResult

/** Notes the query as settled when the list leaves composition. */
class DocumentListDisposable(private val model: LibraryModel) : DisposableEffectResult {
    /**
     * This also runs when the effect's keys change, not only on leaving.
     */
    override fun dispose() {
        model.noteQuerySettled()
    }
}
