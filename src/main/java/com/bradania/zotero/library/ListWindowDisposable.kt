package com.bradania.zotero.library

import androidx.compose.runtime.DisposableEffectResult

/** Runs the list's and the window's cleanups when the screen leaves composition. */
class ListWindowDisposable(
    private val list: () -> Unit,
    private val window: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // List cleanup always runs first; if it throws, the window cleanup is skipped.
        list()
        window()
    }
}
