package com.bradania.zotero.library

import androidx.compose.runtime.DisposableEffectResult

import com.bradania.zotero.billing.OpenRepairFirst

/**
 * Clears the library registered with OpenRepairFirst once this composition leaves.
 */
class LibraryRepairDisposable : DisposableEffectResult {
    /**
     * This resets to null whatever was registered, including by another screen.
     */
    override fun dispose() {
        OpenRepairFirst.libraryHas = null
    }
}
