package com.bradania.zotero.reader

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.roundToInt

/**
 * Places a popup bubble [gap] px above its anchor, centered on the page mark's
 * horizontal position from [PageMarks.xFor], kept within the anchor where it
 * fits and clamped to the window.
 */
internal class BubblePosition(
    val page: Int,
    val pageCount: Int,
    val gap: Int
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        val quadrant = anchorBounds.width.toFloat()
        val bubble = popupContentSize.width
        val half = bubble / 2f
        // Where the popup's center must go to sit on the mark.
        val anchorX = PageMarks.xFor(page, quadrant, pageCount)
        // When the anchor is no wider than the bubble, the mark is ignored and the bubble is
        // centered on the anchor. Example: anchor 400, bubble 100, mark 30 gives center 50.
        val centerX = if (quadrant > bubble) anchorX.coerceIn(half, quadrant - half)
        else quadrant / 2f
        val x = (anchorBounds.left + centerX - half).roundToInt()
            .coerceIn(0, maxOf(0, windowSize.width - bubble))
        // With no room above, the top is held at 0, so the bubble may overlap its anchor.
        val y = maxOf(0, anchorBounds.top - popupContentSize.height - gap)
        return IntOffset(x, y)
    }
}
