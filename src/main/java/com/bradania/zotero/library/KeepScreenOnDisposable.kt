package com.bradania.zotero.library

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Clears the keep-screen-on flag when disposed. */
class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    /**
     * Always sets false rather than the earlier value, so any other keep-on request ends too.
     */
    override fun dispose() {
        view.keepScreenOn = false
    }
}
