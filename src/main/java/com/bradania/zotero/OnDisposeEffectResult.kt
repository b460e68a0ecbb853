/*
 * Wraps a callback as a DisposableEffectResult, run whenever dispose is called.
 */
package com.bradania.zotero

import androidx.compose.runtime.DisposableEffectResult

class OnDisposeEffectResult(private val onDisposeEffect: () -> Unit) : DisposableEffectResult {
    override fun dispose() = onDisposeEffect()
}
