/*
 * Describes a character range on a page with its box edges, font size and suppressed flag.
 */
package com.bradania.zotero.reading

import android.graphics.RectF
import kotlin.math.abs

data class InlineMathSpan(
    val start: Int,
    val length: Int,
    val pageIndex: Int,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val fontSize: Float,
    val suppressed: Boolean,
) {
    val end: Int get() = start + length
    /**
     * abs keeps width and height non-negative even when the edges are given in reverse order.
     */
    val width: Float get() = abs(right - left)
    val height: Float get() = abs(top - bottom)
    fun box(): RectF = RectF(left, top, right, bottom)
}
