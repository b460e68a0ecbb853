/*
 * Models a rectangle in PDF space, built from annotation positions, with overlap and bounding-box
 * union.
 */
package com.bradania.zotero.annotations

/** Axis-aligned rectangle in PDF coordinates. */
internal data class PdfRect(val minX: Double, val minY: Double, val maxX: Double, val maxY: Double) {
    val width: Double get() = maxX - minX
    val height: Double get() = maxY - minY

    /** @return the overlapping area, or null when the rectangles are disjoint. */
    fun intersection(other: PdfRect): PdfRect? {
        val x0 = maxOf(minX, other.minX)
        val y0 = maxOf(minY, other.minY)
        val x1 = minOf(maxX, other.maxX)
        val y1 = minOf(maxY, other.maxY)
        // Edges that only touch still count as overlap: x spans 0..5 and 5..10 give x0 = x1 = 5,
        // so the result has zero width rather than null.
        return if (x1 < x0 || y1 < y0) null else PdfRect(x0, y0, x1, y1)
    }

    fun union(other: PdfRect): PdfRect = PdfRect(
        minOf(minX, other.minX), minOf(minY, other.minY),
        maxOf(maxX, other.maxX), maxOf(maxY, other.maxY),
    )

    companion object {
        // Corners may come in either order, so min/max sorts them; for example, topLeftY 700 and
        // bottomRightY 680 give minY 680 and maxY 700.
        fun of(p: AnnotationPosition): PdfRect = PdfRect(
            minOf(p.topLeftX, p.bottomRightX), minOf(p.topLeftY, p.bottomRightY),
            maxOf(p.topLeftX, p.bottomRightX), maxOf(p.topLeftY, p.bottomRightY),
        )
    }
}
