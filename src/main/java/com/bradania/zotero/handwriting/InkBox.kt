package com.bradania.zotero.handwriting

import kotlin.math.max
import kotlin.math.min

/**
 * An axis-aligned rectangle in page coordinates.
 */
data class InkBox(val minX: Float, val minY: Float, val maxX: Float, val maxY: Float) {

    val width get() = maxX - minX
    val height get() = maxY - minY
    val midX get() = (minX + maxX) / 2f
    val midY get() = (minY + maxY) / 2f

    /**
     * Returns the smallest box covering both boxes.
     */
    fun union(o: InkBox) = InkBox(
        min(minX, o.minX),
        min(minY, o.minY),
        max(maxX, o.maxX),
        max(maxY, o.maxY)
    )

    /**
     * True when this box and [o] overlap; boxes that merely touch count
     * as intersecting (closed-interval semantics).
     */
    fun intersects(o: InkBox) = minX <= o.maxX && o.minX <= maxX &&
        minY <= o.maxY && o.minY <= maxY

    /**
     * Shrinks (or grows, for negative deltas) both edges symmetrically
     * by [dx] along X and [dy] along Y.
     */
    fun inset(dx: Float, dy: Float) = InkBox(minX + dx, minY + dy, maxX - dx, maxY - dy)

    /**
     * True when the point lies within the box, inclusive on every edge.
     */
    fun contains(x: Float, y: Float) = x in minX..maxX && y in minY..maxY

    companion object {
        /**
         * For example, points (1,5) and (3,2) give InkBox(1, 2, 3, 5).
         */
        fun of(points: List<InkSample>): InkBox {
            // All four extremes in one pass; empty input yields the zero box.
            var left = Float.POSITIVE_INFINITY
            var right = Float.NEGATIVE_INFINITY
            var top = Float.POSITIVE_INFINITY
            var bottom = Float.NEGATIVE_INFINITY
            for (p in points) {
                if (p.x < left) left = p.x
                if (p.x > right) right = p.x
                if (p.y < top) top = p.y
                if (p.y > bottom) bottom = p.y
            }
            // This check comes after the loop because an empty list leaves the infinities in
            // place. The zero box still contains (0,0).
            return if (points.isEmpty()) InkBox(0f, 0f, 0f, 0f)
            else InkBox(left, top, right, bottom)
        }

        /**
         * Returns null for no boxes, unlike of(), which returns the zero box.
         */
        fun unionOf(boxes: Iterable<InkBox>): InkBox? = boxes.reduceOrNull(InkBox::union)
    }
}
