/*
 * Pauses the workspace's rendering when the owning Compose effect is disposed.
 */
package com.bradania.zotero.reader

import androidx.compose.runtime.DisposableEffectResult

private class RenderingPauseOnDispose(private val workspace: ReaderWorkspace) : DisposableEffectResult {
    override fun dispose() = workspace.pauseRendering()
}
