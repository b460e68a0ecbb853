/*
 * Wraps a callback as a Compose dispose result, running it each time dispose is called.
 */
package com.bradania.zotero.reading

import androidx.compose.runtime.DisposableEffectResult

internal class OnDisposeEffect(private val onDisposeEffect: () -> Unit) : DisposableEffectResult {
    override fun dispose() = onDisposeEffect()
}
