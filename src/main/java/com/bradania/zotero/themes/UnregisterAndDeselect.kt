/*
 * On dispose, runs the unregister callback first, then clears the host's selection.
 */
package com.bradania.zotero.themes

import androidx.compose.runtime.DisposableEffectResult

internal class UnregisterAndDeselect(
    private val unregister: () -> Unit,
    private val host: ThemeHost,
) : DisposableEffectResult {
    override fun dispose() {
        unregister()
        host.select(null)
    }
}
