/*
 * Represents an axis-aligned rectangle in PDF points, with derived size, an emptiness test,
 * overlap and bounding union; the factory accepts corners in any order.
 */
package com.bradania.zotero.reading

/**
 * A page-space rectangle in PDF points.
 */
data class ReadingPdfBox(
    val minX: Double,
    val minY: Double,
    val maxX: Double,
    val maxY: Double,
) {
    val width: Double get() = maxX - minX
    val height: Double get() = maxY - minY

    /**
     * Zero or negative extent counts as empty, which covers line-like boxes and boxes built
     * through the constructor with swapped corners.
     */
    val isEmpty: Boolean get() = width <= 0.0 || height <= 0.0

    /** The overlap of the two boxes, or null where they do not meet. */
    fun intersection(other: ReadingPdfBox): ReadingPdfBox? {
        val box = ReadingPdfBox(
            minX = maxOf(minX, other.minX), minY = maxOf(minY, other.minY),
            maxX = minOf(maxX, other.maxX), maxY = minOf(maxY, other.maxY),
        )
        // Boxes that only touch at an edge return null, e.g. (0,0,1,1) and (1,0,2,1) overlap with
        // width 0.
        return box.takeIf { it.width > 0.0 && it.height > 0.0 }
    }

    /**
     * Smallest box covering both, including any gap between disjoint boxes.
     */
    fun union(other: ReadingPdfBox): ReadingPdfBox = ReadingPdfBox(
        minX = minOf(minX, other.minX), minY = minOf(minY, other.minY),
        maxX = maxOf(maxX, other.maxX), maxY = maxOf(maxY, other.maxY),
    )

    companion object {
        // of(5,2,1,8) yields minX 1, minY 2, maxX 5, maxY 8.
        fun of(x0: Double, y0: Double, x1: Double, y1: Double): ReadingPdfBox = ReadingPdfBox(
            minX = minOf(x0, x1), minY = minOf(y0, y1),
            maxX = maxOf(x0, x1), maxY = maxOf(y0, y1),
        )
    }
}
