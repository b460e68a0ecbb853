/*
 * Closes the whole reader workspace when its disposable effect leaves the composition.
 */
package com.bradania.zotero.reader

import androidx.compose.runtime.DisposableEffectResult

internal class WorkspaceDisposer(private val workspace: ReaderWorkspace) : DisposableEffectResult {
    override fun dispose() = workspace.close()
}
