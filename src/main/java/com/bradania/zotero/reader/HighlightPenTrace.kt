/*
 * Turns a freehand stroke, given as a flat array of x,y pairs, into highlight boxes that follow
 * the page's text rows. tip resamples the stroke evenly. marks drops non-finite points and, for
 * vertical text, swaps axes before and after the row work. marksAlongRows groups text boxes into
 * rows, assigns each sample to its nearest row and picks the row with the most horizontal travel
 * plus any row crossed near its middle for long enough. Each picked row yields one box spanning
 * the stroke's x-range there, widened by padding.
 */
package com.bradania.zotero.reader

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

object HighlightPenTrace {
    /**
     * A sample may lie up to this many row heights outside a row and still be assigned to it.
     */
    const val REACH = 1.0f
    /**
     * A sample counts as near the middle when it is within this fraction of the row height from
     * the row's mid.
     */
    const val MIDDLE = 0.25f
    const val SEARCH_REACH = 24f
    /**
     * Boxes at least this many times the usual height are left out of rows.
     */
    const val TALL_BOX = 2f
    /**
     * A non-primary row needs middle travel of at least this many row heights to be kept.
     */
    const val SECOND_LINE_RUN = 1.5f
    const val TIP_STEP = 1f
    const val TIP_PAD = 0.3f
    private const val MAX_TIP_POINTS = 20_000

    data class Row(val minY: Float, val maxY: Float) {
        val height: Float get() = maxY - minY
        val mid: Float get() = (minY + maxY) / 2f
        /**
         * Negative when the row and box do not meet vertically.
         */
        fun overlap(box: Box): Float = min(maxY, box.maxY) - max(minY, box.minY)
    }

    data class Box(val minX: Float, val minY: Float, val maxX: Float, val maxY: Float) {
        val width: Float get() = maxX - minX
        val height: Float get() = maxY - minY
        val midX: Float get() = (minX + maxX) / 2f
        val midY: Float get() = (minY + maxY) / 2f
        internal fun transposed() = Box(minY, minX, maxY, maxX)
        /**
         * NaN fails every comparison, so NaN and infinite edges both give false.
         */
        internal fun isFinite() =
            abs(minX) <= Float.MAX_VALUE &&
                abs(minY) <= Float.MAX_VALUE &&
                abs(maxX) <= Float.MAX_VALUE &&
                abs(maxY) <= Float.MAX_VALUE
    }

    /** Resamples the stroke so consecutive points are at most [step] apart (capped at [MAX_TIP_POINTS] spans). */
    fun tip(
        points: FloatArray,
        step: Float = TIP_STEP,
    ): FloatArray {
        val finite = finite(points)
        if (finite.size < 4) return finite
        // Total polyline length of the stroke.
        val firstDistance = (1 until finite.size / 2).fold(0f) { sum, index ->
            sum + hypot(finite[index * 2] - finite[(index - 1) * 2], finite[index * 2 + 1] - finite[(index - 1) * 2 + 1])
        }
        // Widens the spacing on long strokes: a length of 40,000 with step 1 gives spacing 2,
        // keeping spans near the cap.
        val spacing = maxOf(step, firstDistance / MAX_TIP_POINTS)
        val result = ArrayList<Float>(finite.size + (firstDistance / spacing).toInt() * 2 + 2)
        result += finite[0]
        result += finite[1]
        for (index in 1 until finite.size / 2) {
            val previousX = finite[(index - 1) * 2]
            val previousY = finite[(index - 1) * 2 + 1]
            val currentX = finite[index * 2]
            val currentY = finite[index * 2 + 1]
            val dx = currentX - previousX
            val dy = currentY - previousY
            val distance = hypot(dx, dy)
            // Repeated points are skipped, so no zero-length spans are emitted.
            if (distance <= 0f) continue
            // A segment of length 3.5 at spacing 1 becomes 4 steps of 0.875.
            val steps = ceil(distance / spacing).toInt().coerceAtLeast(1)
            // Starting at 1 avoids repeating the previous point and ends exactly on the current
            // one.
            for (item in 1..steps) {
                val ratio = item.toFloat() / steps
                result += previousX + dx * ratio
                result += previousY + dy * ratio
            }
        }
        return result.toFloatArray()
    }

    fun marks(
        tip: FloatArray,
        ink: Box?,
        lines: List<Box>,
        pad: Float = TIP_PAD,
    ): List<Box> {
        val finite = finite(tip)
        if (finite.isEmpty()) return emptyList()
        // Vertical text: swap axes, work along rows, then swap the results back.
        if (runsDownColumns(finite, lines)) {
            return marksAlongRows(
                tip = transposed(finite),
                ink = ink?.transposed(),
                lines = lines.map(Box::transposed),
                pad = pad,
            ).map(Box::transposed)
        }
        return marksAlongRows(finite, ink, lines, pad)
    }

    /** True when the stroke is taller than wide and the page's text lines are mostly vertical. */
    fun runsDownColumns(
        tip: FloatArray,
        lines: List<Box>,
    ): Boolean {
        if (tip.size < 2) return false
        var top = Float.MAX_VALUE
        var bottom = -Float.MAX_VALUE
        var left = Float.MAX_VALUE
        var right = -Float.MAX_VALUE
        for (index in 0 until tip.size / 2) {
            left = minOf(left, tip[index * 2])
            right = maxOf(right, tip[index * 2])
            top = minOf(top, tip[index * 2 + 1])
            bottom = maxOf(bottom, tip[index * 2 + 1])
        }
        // A stroke whose height does not exceed its width, including a square one, is treated as
        // horizontal.
        if (bottom - top <= right - left) return false

        var inline = 0f
        var tall = 0f
        for (box in lines) {
            // Boxes of half a unit or less in either direction are ignored; only boxes at least
            // 2.5 times longer one way count.
            if (box.width <= 0.5f || box.height <= 0.5f) continue
            if (box.height > box.width * 2.5f) tall += box.height
            if (box.width > box.height * 2.5f) inline += box.width
        }
        return tall > inline
    }

    private fun marksAlongRows(
        tip: FloatArray,
        ink: Box?,
        lines: List<Box>,
        pad: Float,
    ): List<Box> {
        val rows = rows(lines)
        if (rows.isEmpty()) return emptyList()
        val samples = tip.size / 2
        val horizontal = rows.indices.toList()
        val run = FloatArray(rows.size)
        val center = FloatArray(rows.size)
        val count = IntArray(rows.size)
        for (index in 0 until samples) {
            val x = tip[index * 2]
            // The first pass considers every row.
            val row = nearest(tip[index * 2 + 1], rows, horizontal) ?: continue
            // Only horizontal travel is counted; the first sample adds nothing but still raises
            // the count.
            val step = if (index == 0) 0f else abs(x - tip[(index - 1) * 2])
            run[row] += step
            count[row] += 1
            if (abs(tip[index * 2 + 1] - rows[row].mid) <= rows[row].height * MIDDLE) {
                center[row] += step
            }
        }
        val active = rows.indices.filter { count[it] > 0 }
        // The row with the most horizontal travel wins, with ties broken by sample count.
        val primary = active
            .maxWithOrNull(compareBy<Int> { run[it] }.thenBy { count[it] })
            ?: return emptyList()

        // Besides the main row, keep rows the stroke ran through near their middle for long enough.
        val selected = rows.indices.filter {
            // For a row of height 10, middle travel must reach 15.
            it == primary || center[it] >= rows[it].height * SECOND_LINE_RUN
        }
        val start = arrayOfNulls<Float>(rows.size)
        val end = arrayOfNulls<Float>(rows.size)
        for (index in 0 until samples) {
            val x = tip[index * 2]
            // The second pass chooses only among selected rows, so a sample near an unselected row
            // may land on a selected one within reach, or be dropped.
            val row = nearest(tip[index * 2 + 1], rows, selected) ?: continue
            start[row] = minOf(start[row] ?: x, x)
            end[row] = maxOf(end[row] ?: x, x)
        }
        var protrusion = 0f
        if (ink != null && ink.isFinite()) {
            var inkLeft = Float.MAX_VALUE
            var inkRight = -Float.MAX_VALUE
            for (index in 0 until samples) {
                val x = tip[index * 2]
                inkLeft = minOf(inkLeft, x)
                inkRight = maxOf(inkRight, x)
            }
            // The smaller of how far the ink box sticks out past the stroke on the left and on the
            // right, never below zero: ink 10..110 with stroke 12..105 gives min(2, 5) = 2.
            protrusion = maxOf(0f, minOf(inkLeft - ink.minX, ink.maxX - inkRight))
        }

        return selected.mapNotNull { row ->
            val left = start[row] ?: return@mapNotNull null
            val right = end[row] ?: return@mapNotNull null
            // The larger of protrusion and pad times row height: height 10 with pad 0.3 gives 3
            // unless protrusion is bigger.
            val inset = maxOf(protrusion, rows[row].height * pad)
            Box(left - inset, rows[row].minY, right + inset, rows[row].maxY)
        }.sortedByDescending(Box::midY)
    }

    /** Merges vertically overlapping text boxes into rows, skipping boxes much taller than usual. */
    fun rows(lines: List<Box>): List<Row> {
        val bodies = lines.filter { it.isFinite() && it.width > 0.5f && it.height > 0.5f }
        if (bodies.isEmpty()) return emptyList()
        val height = usualHeight(bodies)
        val rows = mutableListOf<Row>()
        // Boxes are taken from the largest midY down. Each box joins the first row it overlaps by
        // at least half the smaller height. Rows grow as boxes merge, so later boxes are compared
        // with the merged extent.
        for (box in bodies.sortedByDescending(Box::midY)) {
            if (box.height >= height * TALL_BOX) continue
            val match = rows.indexOfFirst { row ->
                row.overlap(box) >= minOf(row.height, box.height) / 2f
            }
            if (match >= 0) {
                rows[match] = Row(
                    minY = minOf(rows[match].minY, box.minY),
                    maxY = maxOf(rows[match].maxY, box.maxY),
                )
            } else {
                rows += Row(box.minY, box.maxY)
            }
        }
        return rows
    }

    /** Width-weighted median height of the boxes. */
    fun usualHeight(boxes: List<Box>): Float {
        // With heights 8, 10 and 20 and widths 30, 50 and 20, the total is 100. Coverage reaches
        // 30, then 80, which is over 50, so 10 is returned.
        val sorted = boxes.sortedBy(Box::height)
        val total = sorted.sumOf { it.width.toDouble() }
        var covered = 0.0
        for (box in sorted) {
            covered += box.width
            if (covered > total / 2.0) return box.height
        }
        // Reached only if coverage never passes half the total. The list must not be empty; rows
        // checks this before calling.
        return sorted.last().height
    }

    fun nearest(
        y: Float,
        rows: List<Row>,
        candidates: Iterable<Int>,
    ): Int? {
        var best = -1
        var gap = 0f
        var distance = 0f
        for (candidate in candidates) {
            val row = rows[candidate]
            // Zero when y lies inside the row, otherwise the distance to the nearer edge.
            val current = maxOf(0f, max(row.minY - y, y - row.maxY))
            if (current > row.height * REACH) continue
            val center = abs(y - row.mid)
            // A smaller gap wins, then a smaller distance to the mid. On a full tie the earlier
            // candidate is kept.
            if (best >= 0 && (gap < current || (gap == current && distance <= center))) continue
            best = candidate
            gap = current
            distance = center
        }
        return best.takeIf { it >= 0 }
    }

    private fun finite(tip: FloatArray): FloatArray {
        // A trailing unpaired value is dropped.
        val result = FloatArray(tip.size / 2 * 2)
        var count = 0
        for (index in 0 until tip.size / 2) {
            val x = tip[index * 2]
            val y = tip[index * 2 + 1]
            // NaN and infinite coordinates fail this check, so their whole pair is removed.
            if (abs(x) <= Float.MAX_VALUE && abs(y) <= Float.MAX_VALUE) {
                result[count++] = x
                result[count++] = y
            }
        }
        return result.copyOf(count)
    }

    private fun transposed(tip: FloatArray): FloatArray {
        val result = FloatArray(tip.size)
        for (index in 0 until tip.size / 2) {
            result[index * 2] = tip[index * 2 + 1]
            result[index * 2 + 1] = tip[index * 2]
        }
        return result
    }
}
