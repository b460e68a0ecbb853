/*
 * Clears the host's selection when the owning Compose effect is disposed.
 */
package com.bradania.zotero.themes

import androidx.compose.runtime.DisposableEffectResult

internal class DeselectOnDispose(private val host: ThemeHost) : DisposableEffectResult {
    override fun dispose() {
        host.select(null)
    }
}
