package com.bradania.zotero.reader

import android.graphics.RectF
import kotlin.math.abs

object AreaHighlightEdit {
    // Smallest side (PDF points) a single rect needs before it counts as an area shape.
    const val AREA_SHAPE_MIN_SIDE_PT = 15.5f

    // Smallest side (PDF points) an area rect is grown to.
    const val MIN_SIDE_PT = 16f

    // A highlight that carries text only counts as an area when its shorter side reaches this.
    const val WORDED_AREA_MIN_SIDE_PT = 40f

    // A thin, long band (short side at most this, long side at least this many times the short one)
    // is a rule or stamp of ink rather than an area.
    const val STAMP_BAND_MAX_SHORT_SIDE_PT = 24f
    const val STAMP_BAND_MIN_ASPECT = 8f

    // Touch target of a corner handle and how far around it a touch still hits it.
    const val HANDLE_SIZE_DP = 14f
    const val HANDLE_SLOP_DP = 16f
    // Slop around the frame for a body move.
    const val BODY_SLOP_DP = 8f

    /**
     * Exactly one rect is required, so an empty list or a multi-rect highlight is never an area. A
     * 20 x 200 rect fails as a stamp band: 20 <= 24 and 200 >= 20 * 8.
     */
    fun hasAreaShape(rects: List<RectF>): Boolean {
        val only = rects.singleOrNull() ?: return false
        val width = abs(only.right - only.left)
        val height = abs(only.top - only.bottom)
        return width >= AREA_SHAPE_MIN_SIDE_PT &&
            height >= AREA_SHAPE_MIN_SIDE_PT &&
            !isStampBand(width, height)
    }

    /**
     * rects[0] is only read after hasAreaShape has proved the list holds exactly one rect. With
     * text present, a 30 x 100 rect fails because its shorter side is under 40.
     */
    fun isAreaHighlight(kind: String, rects: List<RectF>, text: String?): Boolean =
        kind == "highlight" &&
            hasAreaShape(rects) &&
            (
                text.isNullOrBlank() ||
                    minOf(
                        abs(rects[0].right - rects[0].left),
                        abs(rects[0].top - rects[0].bottom),
                    ) >= WORDED_AREA_MIN_SIDE_PT
            )

    /**
     * An image only needs a single rect; no side length or band rule applies to it.
     */
    fun isResizableArea(kind: String, rects: List<RectF>, text: String?): Boolean =
        if (kind == "image") rects.size == 1 else isAreaHighlight(kind, rects, text)

    /**
     * Sign-insensitive, so inverted rects with negative width or height give the same result.
     */
    fun isStampBand(width: Float, height: Float): Boolean {
        val short = minOf(abs(width), abs(height))
        val long = maxOf(abs(width), abs(height))
        return short <= STAMP_BAND_MAX_SHORT_SIDE_PT &&
            long >= short * STAMP_BAND_MIN_ASPECT
    }

    /**
     * Normalises [rect] to at least [MIN_SIDE_PT] per side and, when [within] is given, shifts and
     * clips it into those bounds. PDF space: top is the larger y.
     */
    fun areaRect(
        rect: RectF,
        within: RectF?,
    ): RectF {
        // Taking minima lets an inverted rect in, and a 5 x 5 rect grows to 16 x 16 from its
        // lower-left corner.
        var left = minOf(rect.left, rect.right)
        var bottom = minOf(rect.top, rect.bottom)
        val width = abs(rect.right - rect.left).coerceAtLeast(MIN_SIDE_PT)
        val height = abs(rect.top - rect.bottom).coerceAtLeast(MIN_SIDE_PT)
        if (within != null) {
            val boundsLeft = minOf(within.left, within.right)
            val boundsRight = maxOf(within.left, within.right)
            val boundsBottom = minOf(within.top, within.bottom)
            val boundsTop = maxOf(within.top, within.bottom)
            if (left < boundsLeft) left = boundsLeft
            if (bottom < boundsBottom) bottom = boundsBottom
            // The right and top pushes run after the left and bottom ones, so they win for a rect
            // wider than the bounds. With bounds 0..100 and width 120, left becomes -20, and the
            // clip below trims it to 0..100.
            if (left + width > boundsRight) left = boundsRight - width
            if (bottom + height > boundsTop) bottom = boundsTop - height
            val clippedLeft = maxOf(left, boundsLeft)
            val clippedRight = minOf(left + width, boundsRight)
            val clippedBottom = maxOf(bottom, boundsBottom)
            val clippedTop = minOf(bottom + height, boundsTop)
            // A zero-width or zero-height bounds leaves nothing after clipping, so the unclipped
            // rect is returned instead.
            if (clippedRight > clippedLeft && clippedTop > clippedBottom) {
                return pageRect(
                    clippedLeft,
                    clippedTop,
                    clippedRight,
                    clippedBottom,
                )
            }
        }
        return pageRect(left, bottom + height, left + width, bottom)
    }

    /**
     * Top stays the larger y as PDF space needs; nothing here reorders the edges.
     */
    private fun pageRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ): RectF =
        RectF().apply {
            this.left = left
            this.top = top
            this.right = right
            this.bottom = bottom
        }

    fun handleAt(
        box: ViewBox,
        x: Float,
        y: Float,
        cornerReach: Float,
        bodySlop: Float,
    ): AreaHandle? {
        // If several corners are equally near, the first listed wins, since minByOrNull keeps the
        // first minimum.
        val corners = listOf(
            AreaHandle.TOP_LEFT to (box.left to box.top),
            AreaHandle.TOP_RIGHT to (box.right to box.top),
            AreaHandle.BOTTOM_LEFT to (box.left to box.bottom),
            AreaHandle.BOTTOM_RIGHT to (box.right to box.bottom),
        )
        // Nearest corner within reach wins; otherwise a touch inside the frame moves the body.
        corners.filter { (_, corner) ->
            abs(x - corner.first) <= cornerReach && abs(y - corner.second) <= cornerReach
        }.minByOrNull { (_, corner) ->
            (x - corner.first) * (x - corner.first) + (y - corner.second) * (y - corner.second)
        }?.let { return it.first }
        // Null when the touch misses both every corner and the slop-widened frame.
        return AreaHandle.BODY.takeIf { box.contains(x, y, slopX = bodySlop) }
    }

    fun resized(
        start: ViewBox,
        handle: AreaHandle,
        dx: Float,
        dy: Float,
    ): ViewBox {
        var left = start.left
        var top = start.top
        var right = start.right
        var bottom = start.bottom
        when (handle) {
            // A body move keeps the size; only corner drags change it.
            AreaHandle.BODY -> return start.offset(dx, dy)
            AreaHandle.TOP_LEFT -> {
                left += dx
                top += dy
            }
            AreaHandle.TOP_RIGHT -> {
                right += dx
                top += dy
            }
            AreaHandle.BOTTOM_LEFT -> {
                left += dx
                bottom += dy
            }
            AreaHandle.BOTTOM_RIGHT -> {
                right += dx
                bottom += dy
            }
        }
        // Dragging a corner past the opposite edge flips the box, and min/max keep left <= right
        // and top <= bottom.
        return ViewBox(
            left = minOf(left, right),
            top = minOf(top, bottom),
            right = maxOf(left, right),
            bottom = maxOf(top, bottom),
        )
    }

    fun clamped(
        rect: ViewBox,
        page: ViewBox,
        minSide: Float,
    ): ViewBox {
        var left = rect.left
        var top = rect.top
        // Undersized boxes grow right and down from their top-left.
        var right = if (rect.width < minSide) left + minSide else rect.right
        var bottom = if (rect.height < minSide) top + minSide else rect.bottom
        if (left < page.left) {
            right += page.left - left
            left = page.left
        }
        if (top < page.top) {
            bottom += page.top - top
            top = page.top
        }
        // Right and bottom run last, so they win for a box larger than the page. The final coerce
        // then clips it: page 0..100 with width 150 gives 0..100.
        if (right > page.right) {
            left -= right - page.right
            right = page.right
        }
        if (bottom > page.bottom) {
            top -= bottom - page.bottom
            bottom = page.bottom
        }
        return ViewBox(
            left = left.coerceAtLeast(page.left),
            top = top.coerceAtLeast(page.top),
            right = right.coerceAtMost(page.right),
            bottom = bottom.coerceAtMost(page.bottom),
        )
    }

}
