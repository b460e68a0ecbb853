package com.bradania.zotero.reading

import com.bradania.zotero.reader.HighlightPenTrace
import kotlin.math.max
import kotlin.math.min

/**
 * Maps highlight pen strokes onto text lines: the marked boxes under a stroke, the lines a vertical band
 * covers, and the character or text ranges those resolve to.
 */
object ReadingHighlightPen {

    /** Opacity of the highlight marker. */
    const val MARKER_ALPHA = 0.35f

    /**
     * The marked boxes for a pen trace, or none: the trace's tip points are matched against the [lines]
     * whose boxes lie within [reach] of the points' bounds.
     */
    fun marks(tip: FloatArray, lines: List<HighlightPenTrace.Box>, reach: Float, step: Float): List<HighlightPenTrace.Box> {
        val pinned = HighlightPenTrace.tip(tip, step)
        if (pinned.isEmpty()) return emptyList()
        var minX = Float.MAX_VALUE
        // Float.MIN_VALUE is the smallest positive float, so the negated maximum is the starting
        // point for a running maximum.
        var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        // Points are stored as interleaved x, y pairs.
        for (point in 0 until pinned.size / 2) {
            val x = point * 2
            minX = min(minX, pinned[x])
            maxX = max(maxX, pinned[x])
            minY = min(minY, pinned[x + 1])
            maxY = max(maxY, pinned[x + 1])
        }
        // Only lines within reach of the stroke's bounding box are passed on, and reach widens
        // that box on every side.
        val under = lines.filter {
            it.maxX >= minX - reach && it.minX <= maxX + reach &&
                it.maxY >= minY - reach && it.minY <= maxY + reach
        }
        return HighlightPenTrace.marks(pinned, null, under, 0f)
    }

    /** The character range covered by [marks] on the given [lines], or null when it covers nothing. */
    fun characterRange(
        marks: List<HighlightPenTrace.Box>,
        lines: List<HighlightPenTrace.Box>,
        caretAt: (Int, Float) -> Int?,
    ): IntRange? {
        var start: Int? = null
        var end: Int? = null
        for (mark in marks) for ((index, span) in lines.withIndex()) {
            // A line counts for a mark only when its vertical midpoint falls within the mark's
            // vertical extent.
            if (span.midY < mark.minY || span.midY > mark.maxY) continue
            val first = caretAt(index, mark.minX) ?: continue
            val last = caretAt(index, mark.maxX) ?: continue
            // Carets are not assumed to rise with x, so both ends are ordered before the range is
            // widened.
            start = minOf(start ?: Int.MAX_VALUE, minOf(first, last))
            end = maxOf(end ?: Int.MIN_VALUE, maxOf(first, last))
        }
        val from = start ?: return null
        val until = end ?: return null
        // The end is exclusive, so equal ends mean nothing was covered.
        return if (until > from) from until until else null
    }

    /** A text line: its 1-based page, its box, its offset into the block's text and its length. */
    data class Line(val page: Int, val box: ReadingPdfBox, val blockTextOffset: Int, val length: Int)

    /**
     * Indices of the lines on [page] whose boxes overlap the band from [yBottom] up to [yTop] (capped at
     * [clampTop] when given), ordered by descending top edge, then by left edge.
     */
    fun linesUnder(lines: List<Line>, page: Int, yTop: Double, yBottom: Double, clampTop: Double? = null): List<Int> {
        /**
         * clampTop can only lower the band's top, never raise it.
         */
        val top = minOf(yTop, clampTop ?: yTop)
        val rows = lines.indices
            .sortedWith(compareByDescending<Int> { lines[it].box.maxY }.thenBy { lines[it].box.minX })
        return rows.filter {
            lines[it].page == page && lines[it].box.maxY >= yBottom && lines[it].box.minY <= top
        }
    }

    /**
     * The text range spanned by the [matched] lines, clipped to [textLength], or null when nothing is
     * matched or the range is empty.
     */
    fun textRange(lines: List<Line>, matched: List<Int>, textLength: Int): IntRange? {
        if (matched.isEmpty()) return null
        val from = matched.minOf { lines[it].blockTextOffset }
        // Example: a line at offset 40 with length 20 and textLength 50 gives 40 until 50.
        val to = matched.maxOf { lines[it].blockTextOffset + lines[it].length }.coerceAtMost(textLength)
        return if (to > from) from until to else null
    }

}
