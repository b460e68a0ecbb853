package com.bradania.zotero.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import com.bradania.zotero.help.HintAnchor
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintId

// Places the citations hint over the first citation box on the page.
@Composable
private fun CitationHintAnchor(workspace: ReaderWorkspace) {
    val box = workspace.primary.firstCitationBox ?: return
    // No hint in reading mode or once the citations hint is done.
    if (workspace.primary.readingMode || HintCenter.isDone(HintId.CITATIONS)) {
        return
    }
    val density = LocalDensity.current
    // The lambda form of offset is read at placement, so a changed primaryViewLeftPx moves the
    // hint without recomposing. box.left is shifted by the primary view's left edge, e.g. 40 + 200
    // gives x = 240.
    val offsetProvider =
        remember(box, workspace) {
            { _: Density ->
                IntOffset(
                    box.left + workspace.primaryViewLeftPx,
                    box.top,
                )
            }
        }
    // The box size is in pixels and converted to dp, so the anchor covers exactly the citation
    // box.
    HintAnchor(
        id = HintId.CITATIONS,
        modifier =
            Modifier
                .offset(offsetProvider)
                .size(
                    width = with(density) { box.width().toDp() },
                    height = with(density) { box.height().toDp() },
                ),
    ) {
        // The content gets the same size as the anchor.
        Box(
            Modifier.size(
                width = with(density) { box.width().toDp() },
                height = with(density) { box.height().toDp() },
            ),
        )
    }
}
