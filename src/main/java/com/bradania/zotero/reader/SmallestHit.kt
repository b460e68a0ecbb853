package com.bradania.zotero.reader

/**
 * Which of the boxes under a point should win the tap: the smallest one hit.
 */
object SmallestHit {
    fun <T> pick(
        items: Iterable<T>,
        area: (T) -> Float,
        hits: (T) -> Boolean,
    ): T? {
        var best: T? = null
        var bestArea = Float.MAX_VALUE
        for (item in items) {
            if (!hits(item)) continue
            val area = area(item)
            // Strictly smaller. On equal area the first kept wins.
            if (best == null || area < bestArea) {
                best = item
                bestArea = area
            }
        }
        return best
    }

    /**
     * [x] and [y] in the view's own coordinates, with [slopX]/[slopY] being the
     * touch slop on each axis.
     */
    fun <T : ViewRect> pick(
        boxes: Iterable<T>,
        x: Float,
        y: Float,
        slopX: Float,
        slopY: Float,
    ): T? =
        pick(boxes, { it.area }) { it.contains(x, y, slopX, slopY) }
}
