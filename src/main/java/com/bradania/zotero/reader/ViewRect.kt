package com.bradania.zotero.reader

/** An axis-aligned rectangle in view pixels. */
interface ViewRect {
    val left: Float
    val top: Float
    val right: Float
    val bottom: Float

    /**
     * Each side is clamped at zero, so an inverted rectangle has area 0, never a negative or
     * positive product.
     */
    val area: Float get() = maxOf(right - left, 0f) * maxOf(bottom - top, 0f)

    /**
     * Inclusive containment, widened by a slop in view pixels on each side.
     */
    fun contains(x: Float, y: Float, slopX: Float = 0f, slopY: Float = slopX): Boolean =
        x in (left - slopX)..(right + slopX) && y in (top - slopY)..(bottom + slopY)
}
