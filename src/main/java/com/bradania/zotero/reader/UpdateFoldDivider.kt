package com.bradania.zotero.reader

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradania.zotero.ui.FoldPosture
import com.bradania.zotero.ui.FoldRect
import com.bradania.zotero.ui.FoldSplit

/** Resolve the fold-split geometry from the host bounds and the fold posture. */
private fun updateFoldDivider(
    workspace: ReaderWorkspace,
    hostInWindow: MutableState<FoldRect>,
    minFoldPanePx: Int,
    foldPosture: State<FoldPosture>,
) {
    // Uses both states' current values on each call; the result replaces any earlier divider.
    workspace.foldDivider = FoldSplit.resolve(hostInWindow.value, foldPosture.value, minFoldPanePx)
}
