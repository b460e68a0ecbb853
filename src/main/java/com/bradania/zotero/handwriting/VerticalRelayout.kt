package com.bradania.zotero.handwriting

import kotlin.math.abs

/**
 * Detects columns of vertically stacked letters and lays each of them out as a horizontal
 * run placed below the page content.
 */
object VerticalRelayout {

    class Parameters(
        /** A group counts as a column only when its height is at least this many times its width. */
        val minAspect: Float = 1.5f,
        /** Strokes larger than this many typical stroke sizes are marks and are left out of grouping. */
        val markExtent: Float = 2.6f,
        /** How far apart two strokes may be and still join, in typical stroke sizes. */
        val joinDistance: Float = 0.9f,
        /** The gap placed between two letters, as a fraction of the column width. */
        val letterSpacing: Float = 0.12f,
        /** No placed letter is given less room than this fraction of the column width. */
        val minCellWidth: Float = 0.55f,
    )

    class Cell(
        val top: Float,
        val members: MutableList<Int>,
    )

    data class Column(
        /** Where the column stood before it was moved. */
        val bounds: InkBox,
        val strokeIndices: List<Int>,
        val cells: Int,
    )

    class Result(
        /** The strokes with finished columns moved into horizontal runs. */
        val strokes: List<InkStroke>,
        val columns: List<Column>,
    )

    fun relayout(strokes: List<InkStroke>, parameters: Parameters = Parameters()): Result {
        if (strokes.size < 2) return Result(strokes, emptyList())
        val bounds = strokes.map { it.bounds }
        val sizes = bounds.map { maxOf(it.width, it.height) }.sorted()
        /**
         * Median of each stroke's larger side, at least 1, so one huge or tiny stroke does not
         * skew it; sizes 4, 10, 30 give 10.
         */
        val typical = maxOf(sizes[sizes.size / 2], 1f)
        /**
         * Halved because both boxes grow by this much, so two strokes join when their gap is at
         * most typical times joinDistance; typical 10 gives 4.5 per side, joining gaps up to 9.
         */
        val joinDistance = typical * parameters.joinDistance / 2f
        val large = bounds.map { maxOf(it.width, it.height) > typical * parameters.markExtent }

        // Union-find lookup with path halving.
        fun find(parent: IntArray, start: Int): Int {
            var node = start
            while (parent[node] != node) {
                parent[node] = parent[parent[node]]
                node = parent[node]
            }
            return node
        }

        // Group nearby strokes. Oversized strokes are left out.
        val parent = IntArray(strokes.size) { it }
        /**
         * A negative inset grows each box on every side.
         */
        val expanded = bounds.map { it.inset(-joinDistance, -joinDistance) }
        val borderOrder = strokes.indices.filter { !large[it] }
            .sortedBy { expanded[it].minX }
        var i = 0
        for (a in borderOrder) {
            // Advanced before the inner loop, so each pair is tested once and a stroke is never
            // paired with itself.
            i++
            for (b in borderOrder.subList(i, borderOrder.size)) {
                // The list is sorted by minX, so no later stroke can reach a from here on.
                if (expanded[b].minX > expanded[a].maxX) break
                if (expanded[a].intersects(expanded[b])) {
                    val rootA = find(parent, a)
                    val rootB = find(parent, b)
                    if (rootA != rootB) parent[rootA] = rootB
                }
            }
        }
        val components = mutableMapOf<Int, MutableList<Int>>()
        for (index in strokes.indices) {
            if (!large[index]) components.getOrPut(find(parent, index)) { mutableListOf() }.add(index)
        }

        fun findGroup(parent: IntArray, start: Int): Int {
            var node = start
            while (parent[node] != node) {
                parent[node] = parent[parent[node]]
                node = parent[node]
            }
            return node
        }

        // Merge groups that are not wide, overlap horizontally by at least half the narrower
        // width and are vertically no further apart than 1.1 times the wider width, until
        // nothing changes.
        var groups = components.values.map { Group(it.toList(), union(bounds, it)) }
        while (true) {
            var changed = false
            val count = groups.size
            val groupParent = IntArray(count) { it }
            for (a in 0 until count) {
                for (b in a + 1 until count) {
                    val first = groups[a].box
                    val second = groups[b].box
                    // Groups more than 1.6 times as wide as tall never merge in this pass.
                    if (first.width > first.height * 1.6f ||
                        second.width > second.height * 1.6f
                    ) continue
                    val horizontal = minOf(first.maxX, second.maxX) - maxOf(first.minX, second.minX)
                    // A gap when the boxes are apart and negative when they overlap, so
                    // overlapping groups always pass the distance test.
                    val vertical = maxOf(first.minY, second.minY) - minOf(first.maxY, second.maxY)
                    if (horizontal < minOf(first.width, second.width) * 0.5f ||
                        vertical > maxOf(first.width, second.width) * 1.1f
                    ) continue
                    val rootA = findGroup(groupParent, a)
                    val rootB = findGroup(groupParent, b)
                    if (rootA != rootB) {
                        groupParent[rootA] = rootB
                        changed = true
                    }
                }
            }
            // Every pass that changes something lowers the group count, so the loop ends.
            if (!changed) break
            val joined = mutableMapOf<Int, MutableList<Int>>()
            for (index in 0 until count) {
                joined.getOrPut(findGroup(groupParent, index)) { mutableListOf() }
                    .addAll(groups[index].members)
            }
            groups = joined.values.map { Group(it, union(bounds, it)) }
        }

        // Cut every vertical column into its letters and build the run.
        val currentStrokes = strokes.toMutableList()
        val placed = mutableListOf<Column>()
        val reference = InkBox.unionOf(bounds)
            ?: return Result(strokes, emptyList())
        /**
         * Runs start four typical sizes below the lowest original stroke.
         */
        var measure = reference.maxY + typical * 4f
        /**
         * Top to bottom, and right to left among groups with the same top.
         */
        for (group in groups.sortedWith(compareBy<Group> { it.box.minY }.thenByDescending { it.box.minX })) {
            val box = group.box
            if (box.height < box.width * parameters.minAspect) continue
            if (box.height < typical * 2f) continue
            val cells = segment(group.members, bounds, box)
            if (cells.size < 2) continue
            val cellWidth = box.width * parameters.minCellWidth
            var originX = box.minX
            for (cell in cells) {
                val target = union(bounds, cell.members)
                val shiftX = originX - target.minX
                // Every cell of one column gets the same top, so the letters line up on one line.
                val shiftY = measure - cell.top
                for (index in cell.members) {
                    currentStrokes[index] = currentStrokes[index].translated(shiftX, shiftY)
                }
                // Width 20, letter width 8 and the default parameters advance the origin by max(8,
                // 11) + 2.4 = 13.4.
                originX += maxOf(target.width, cellWidth) + box.width * parameters.letterSpacing
            }
            placed.add(Column(box, group.members.sorted(), cells.size))
            // Each further run sits two column widths below the previous one.
            measure += box.width * 2f
        }
        return Result(if (placed.isEmpty()) strokes else currentStrokes, placed)
    }

    /**
     * Cuts a column into letter cells about one column width tall. Each cut is placed in the
     * middle of the best vertical gap between strokes near the expected position, or at the
     * expected position when there is no such gap.
     */
    fun segment(members: List<Int>, bounds: List<InkBox>, column: InkBox): List<Cell> {
        val dist = column.width
        val ends = members
            .map { bounds[it].minY to bounds[it].maxY }
            .sortedBy { it.first }
        val gaps = mutableListOf<Pair<Float, Float>>()
        var previousBottom = ends.firstOrNull()?.second ?: column.minY
        for (interval in ends.drop(1)) {
            if (interval.first > previousBottom) gaps.add(previousBottom to interval.first)
            // Keeping the lowest bottom so far means overlapping strokes never leave a gap between
            // them.
            previousBottom = maxOf(previousBottom, interval.second)
        }
        val inner = mutableListOf<Float>()
        var top = column.minY
        // Cuts stop once less than one and a half widths remain, so the last cell takes the rest.
        while (top + dist * 1.5f < column.maxY) {
            var chosen = top + dist
            val low = top + dist * 0.55f
            val high = top + dist * 1.45f
            val best = gaps
                .filter { (it.first + it.second) / 2f in low..high }
                .maxByOrNull { score(it, chosen, dist) }
            if (best != null) chosen = (best.first + best.second) / 2f
            top = chosen
            inner.add(top)
        }
        val tops = listOf(column.minY) + inner
        val cells = tops.map { Cell(it, mutableListOf()) }
        for (index in members) {
            val centre = bounds[index].midY
            // A stroke goes by its vertical centre to the first cut below it; centres below every
            // cut go to the last cell.
            val cell = inner.indexOfFirst { centre < it }.let { if (it < 0) inner.size else it }
            cells[cell].members.add(index)
        }
        // Empty cells are dropped, so there may be fewer cells than cuts plus one.
        return cells.filter { it.members.isNotEmpty() }
    }

    /** Prefers wide gaps that lie close to the expected cut. */
    private fun score(gap: Pair<Float, Float>, expected: Float, pitch: Float): Float {
        val size = gap.second - gap.first
        // Pitch 20, a gap 4 wide whose centre lies 3 from the expected cut: 0.2 - 0.12 = 0.08.
        return size / pitch - abs((gap.first + gap.second) / 2f - expected) / pitch * 0.8f
    }

    /**
     * Groups columns into blocks. Columns join a block transitively when they overlap it
     * vertically and lie within one and a half column widths of it horizontally.
     */
    fun blocks(columns: List<Column>): List<List<Column>> {
        val remaining = columns.sortedBy { it.bounds.minX }.toMutableList()
        val blocks = mutableListOf<List<Column>>()
        while (remaining.isNotEmpty()) {
            // Each block starts from the leftmost column not yet taken.
            val block = mutableListOf(remaining.removeAt(0))
            var grown = true
            while (grown) {
                grown = false
                val match = remaining.indexOfFirst { candidate ->
                    block.any { adjacent(it.bounds, candidate.bounds) }
                }
                if (match >= 0) {
                    block.add(remaining.removeAt(match))
                    grown = true
                }
            }
            blocks.add(block.sortedBy { it.bounds.minX })
        }
        return blocks
    }

    private fun adjacent(a: InkBox, b: InkBox): Boolean {
        val letter = maxOf(a.width, b.width)
        val horizontal = maxOf(a.minX, b.minX) - minOf(a.maxX, b.maxX)
        val vertical = minOf(a.maxY, b.maxY) - maxOf(a.minY, b.minY)
        // horizontal is negative when the boxes overlap; boxes that only touch vertically are not
        // adjacent.
        return horizontal <= letter * 1.5f && vertical > 0f
    }

    /**
     * Joins the non-empty parts in both orders. With fewer than two such parts there is no
     * order to propose.
     */
    fun joinedOrders(parts: List<String>): List<String> {
        val filled = parts.filter { it.isNotEmpty() }
        if (filled.size < 2) return emptyList()
        return listOf(filled.joinToString(""), filled.reversed().joinToString(""))
    }

    private class Group(val members: List<Int>, val box: InkBox)

    private fun union(bounds: List<InkBox>, members: List<Int>): InkBox {
        var result: InkBox? = null
        for (index in members) {
            result = result?.union(bounds[index]) ?: bounds[index]
        }
        /**
         * Without members the result is an empty box at the origin.
         */
        return result ?: InkBox(0f, 0f, 0f, 0f)
    }
}
