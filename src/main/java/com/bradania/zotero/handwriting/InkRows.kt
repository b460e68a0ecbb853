package com.bradania.zotero.handwriting

/**
 * Groups ink strokes into the horizontal writing rows they sit on.
 */
object InkRows {

    /** A group of strokes belonging to one writing line. */
    data class Row(val bounds: InkBox, val strokeIndices: List<Int>)

    /** A stroke whose larger side exceeds this multiple of the median stroke size is a mark, not line text. */
    const val MARK_EXTENT = 2.6f

    /**
     * @param exclude indices that must not seed or join a row.
     * Returned rows hold indices into [strokes], ordered top to bottom.
     */
    fun rows(strokes: List<InkStroke>, exclude: Set<Int> = emptySet()): List<Row> {
        if (strokes.isEmpty()) return emptyList()
        val bounds = strokes.map { it.bounds }
        // Upper median of each stroke's larger side, at least 1 so a zero median cannot flag every
        // stroke; sizes 2, 4, 10 give 4, so marks exceed 10.4.
        val medianSize = maxOf(strokes.map { maxOf(it.bounds.width, it.bounds.height) }.sorted()[strokes.size / 2], 1f)
        val isMark = bounds.map { maxOf(it.width, it.height) > MARK_EXTENT * medianSize }
        val order = strokes.indices.filter { it !in exclude && !isMark[it] }.sortedBy { bounds[it].minY }

        val rowBounds = ArrayList<InkBox>()
        val rowStrokes = ArrayList<MutableList<Int>>()
        for (i in order) {
            val box = bounds[i]
            var row = -1
            for (r in rowBounds.indices) {
                val candidate = rowBounds[r]
                val overlapY = minOf(candidate.maxY, box.maxY) - maxOf(candidate.minY, box.minY)
                // Joins the first row, in creation order, that overlaps by half the shorter height
                // or spans the stroke's midpoint; the row box then grows by union.
                if (overlapY >= 0.5f * minOf(candidate.height, box.height) ||
                    (box.midY in candidate.minY..candidate.maxY)) {
                    row = r
                    break
                }
            }
            if (row < 0) {
                rowBounds.add(box)
                rowStrokes.add(mutableListOf(i))
            } else {
                rowBounds[row] = rowBounds[row].union(box)
                rowStrokes[row].add(i)
            }
        }
        return rowBounds.indices.map { r ->
            Row(rowBounds[r], rowStrokes[r].sortedBy { bounds[it].minX })
        }.sortedWith(compareBy({ it.bounds.minY }, { it.bounds.minX }))
    }
}
