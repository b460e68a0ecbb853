package com.bradania.zotero.reader

import androidx.compose.runtime.DisposableEffectResult

/** Closes the cited document's session when leaving the composition. */
internal class CitedBesideDisposer(private val workspace: ReaderWorkspace) : DisposableEffectResult {
    override fun dispose() {
        // Only the cited-beside session closes here; the workspace itself stays open.
        workspace.citedBeside.close()
    }
}
