/*
 * Holds a view-pixel rectangle as an immutable value with size, centre and shifted copies, built
 * from Android's integer or float rects.
 */
package com.bradania.zotero.reader

import android.graphics.Rect
import android.graphics.RectF

/** An axis-aligned rectangle in view pixels. */
data class ViewBox(
    override val left: Float,
    override val top: Float,
    override val right: Float,
    override val bottom: Float,
) : ViewRect {
    /**
     * Not clamped, unlike ViewRect.area: left 10 and right 4 give width -6.
     */
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f

    /**
     * Returns a new box, so offsetting (0,0,10,10) by (5,-2) gives (5,-2,15,8).
     */
    fun offset(dx: Float, dy: Float): ViewBox = ViewBox(left + dx, top + dy, right + dx, bottom + dy)

    companion object {
        fun of(rect: Rect): ViewBox = ViewBox(rect.left.toFloat(), rect.top.toFloat(), rect.right.toFloat(), rect.bottom.toFloat())
        fun of(rect: RectF): ViewBox = ViewBox(rect.left, rect.top, rect.right, rect.bottom)
    }
}
