package com.bradania.zotero.annotations

/** Shared placement rules for same-page positioned annotations: the anchor point of an annotation and whether a
 * rectangle owns a vertical position. */
internal object ReadingAnnotationAnchor {
    /** Vertical slack, in PDF units, allowed when deciding ownership. */
    const val VERTICAL_TOLERANCE = 12.0

    fun isPointAnchored(kind: String): Boolean = AnnotationKind.isPointAnchored(kind)

    /** @return the center of the first position's rectangle, or (0, 0) when there is none. */
    fun anchorPoint(positions: List<AnnotationPosition>): Pair<Double, Double> {
        // A list without positions anchors at the origin.
        val first = positions.firstOrNull() ?: return 0.0 to 0.0
        val rect = PdfRect.of(first)
        // PdfRect.of orders the corners first, so (10, 50) and (30, 20) give (20, 35) whichever
        // corner comes first.
        return (rect.minX + rect.maxX) / 2.0 to (rect.minY + rect.maxY) / 2.0
    }

    /** True when the rectangle has extent in at least one dimension and [y] lies within its vertical range
     * widened by [VERTICAL_TOLERANCE]. */
    fun owns(y: Double, minX: Double, minY: Double, maxX: Double, maxY: Double): Boolean =
        (maxY - minY > 0.0 || maxX - minX > 0.0)
            && y >= minY - VERTICAL_TOLERANCE
            && y <= maxY + VERTICAL_TOLERANCE
}
