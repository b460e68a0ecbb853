/*
 * Holds a rectangle as minimum and maximum corners and derives its size, bounding union, overlap
 * and point hits from those four values.
 */
package com.bradania.zotero.translation

/**
 * A rectangle on a page, given by its minimum and maximum corners.
 */
data class PdfRect(
    val minX: Float,
    val minY: Float,
    val maxX: Float,
    val maxY: Float,
) {
    val width: Float get() = maxX - minX
    val height: Float get() = maxY - minY
    val area: Float get() = width * height

    fun union(other: PdfRect): PdfRect = PdfRect(
        minOf(minX, other.minX),
        minOf(minY, other.minY),
        maxOf(maxX, other.maxX),
        maxOf(maxY, other.maxY),
    )

    /**
     * Yields null unless the overlap has positive width and height, so rectangles touching at an
     * edge (x 0..2 and 2..4 give left = right = 2) do not intersect.
     */
    fun intersection(other: PdfRect): PdfRect? {
        val left = maxOf(minX, other.minX)
        val top = maxOf(minY, other.minY)
        val right = minOf(maxX, other.maxX)
        val bottom = minOf(maxY, other.maxY)
        return if (right > left && bottom > top) PdfRect(left, top, right, bottom) else null
    }

    /** Shrunk (positive) or grown (negative) on each side. */
    fun insetBy(dx: Float, dy: Float): PdfRect =
        PdfRect(minX + dx, minY + dy, maxX - dx, maxY - dy)

    /**
     * Both edges count as inside, so a point on the border is contained.
     */
    fun contains(x: Float, y: Float): Boolean = x in minX..maxX && y in minY..maxY
}
