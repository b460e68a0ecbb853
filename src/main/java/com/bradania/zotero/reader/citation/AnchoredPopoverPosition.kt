/*
 * Positions a Compose popup beside a PopoverAnchor whose edges are relative to the popup's anchor
 * bounds. It shifts those edges into window pixels, then leaves the below-or-above choice and the
 * clamping to CitationPopoverPlacement.place, passing gap and margin through unchanged.
 */
package com.bradania.zotero.reader.citation

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places the popover against an [anchor] given relative to the popup's anchor bounds; the anchor is
 * translated into window space first. See [CitationPopoverPlacement].
 */
internal class AnchoredPopoverPosition(
    private val anchor: PopoverAnchor,
    private val gap: Int,
    private val margin: Int,
) : PopupPositionProvider {
    /**
     * Right and bottom are offset from the bounds' left and top, because the anchor is measured
     * from the bounds' origin. toInt truncates each float edge: anchor left 10.7 with bounds left
     * 100 gives 110. layoutDirection is ignored.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = CitationPopoverPlacement.place(
        anchorLeft = anchorBounds.left + anchor.left.toInt(),
        anchorTop = anchorBounds.top + anchor.top.toInt(),
        anchorRight = anchorBounds.left + anchor.right.toInt(),
        anchorBottom = anchorBounds.top + anchor.bottom.toInt(),
        windowWidth = windowSize.width,
        windowHeight = windowSize.height,
        popupWidth = popupContentSize.width,
        popupHeight = popupContentSize.height,
        gap = gap,
        margin = margin,
    )
}
