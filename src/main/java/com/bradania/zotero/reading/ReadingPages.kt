package com.bradania.zotero.reading

import com.bradania.zotero.reader.PageMark
import com.bradania.zotero.reader.PageMarks
import kotlin.math.ceil

/** Virtual pagination over the continuous scroll. */
object ReadingPages {

    /** For each source page, the first virtual reading page any of its rows falls on in [bands]. */
    fun sourceToReadingPage(
        sourcePages: List<Int>,
        bands: Bands,
    ): Map<Int, Int> = HashMap<Int, Int>().apply {
        sourcePages.forEachIndexed { index, source ->
            val page = bands.pageOfRow(index)
            val current = get(source)
            // A source page spanning several rows keeps the lowest page any of its rows falls on,
            // whatever order the rows come in.
            if (current == null || page < current) put(source, page)
        }
    }

    /**
     * Annotation marks moved onto the reading pages given by [page].
     * Marks without a page are dropped.
     */
    fun readingMarks(
        marks: List<PageMark>,
        page: (PageMark) -> Int?,
    ): List<PageMark> = marks
        .mapNotNull { mark -> page(mark)?.let { mark.copy(pageIndex = it - 1) } }
        .fold(emptyList()) { acc, mark -> PageMarks.merging(acc, listOf(mark)) }

    /**
     * Height per row: measured rows as measured; others estimated from the measured
     * average of their type, then from the overall text density, then from the fallbacks.
     */
    fun heights(
        shapes: List<Shape>,
        measured: Map<Int, Int>,
        fallbackPxPerChar: Float,
        fallbackCardPx: Int,
    ): IntArray {
        val textPx = HashMap<String, Pair<Long, Long>>()
        val cardPx = HashMap<String, Pair<Long, Int>>()
        var allPx = 0L
        var allChars = 0L
        for ((index, px) in measured) {
            // Measured indices outside shapes are ignored.
            val shape = shapes.getOrNull(index) ?: continue
            if (shape.type.isCard()) {
                val (sum, count) = cardPx[shape.type] ?: (0L to 0)
                cardPx[shape.type] = (sum + px) to (count + 1)
            } else if (shape.textLength > 0) {
                val (sum, chars) = textPx[shape.type] ?: (0L to 0L)
                textPx[shape.type] = (sum + px) to (chars + shape.textLength)
                allPx += px.toLong()
                allChars += shape.textLength.toLong()
            }
        }
        // Density comes only from measured text rows with text. Cards never feed it.
        val defaultPxPerChar =
            if (allChars > 0) allPx.toFloat() / allChars else fallbackPxPerChar
        return IntArray(shapes.size) { index ->
            measured[index] ?: run {
                val shape = shapes[index]
                if (shape.type.isCard()) {
                    // Integer average of the measured heights of this card type.
                    cardPx[shape.type]?.let { (sum, count) -> (sum / count).toInt() }
                        ?: fallbackCardPx
                } else {
                    val pxPerChar =
                        textPx[shape.type]?.let { (sum, chars) -> sum.toFloat() / chars } ?: defaultPxPerChar
                    (pxPerChar * shape.textLength.coerceAtLeast(1))
                        .toInt()
                        .coerceAtLeast(1)
                }
            }
        }
    }

    private fun String.isCard(): Boolean =
        this == "figure" || this == "table" || this == "equation" || this == "pageImage"

    /**
     * One column's reading rows sliced into fixed-height virtual pages.
     */
    class Bands(heights: IntArray, val viewport: Int) {
        /**
         * One more entry than rows: tops[i] is the top of row i and the last entry is the total
         * height, e.g. heights [100, 50] give [0, 100, 150].
         */
        private val tops = LongArray(heights.size + 1)

        init {
            for (i in heights.indices) tops[i + 1] = tops[i] + heights[i]
        }

        val contentHeight: Long get() = tops.last()
        /**
         * Example: content 2100 over viewport 800 gives 3 pages. Never below 1, even with no
         * content.
         */
        val pageCount: Int
            get() = if (viewport <= 0 || contentHeight <= 0) 1
            else ceil(contentHeight / viewport.toDouble()).toInt().coerceAtLeast(1)

        /** Absolute offset of a scroll inside row [index]. */
        fun offset(index: Int, scrolled: Int): Long =
            tops[index.coerceIn(0, tops.size - 1)] + scrolled

        /**
         * The 1-based page the reader occupies at [offset]. A scroll parked at
         * the very end reads as the last page even when the tail doesn't fill
         * a whole page.
         */
        fun currentPage(offset: Long, atEnd: Boolean): Int = when {
            // atEnd is checked first so the final scroll reports the last page even when the
            // offset divides below it.
            atEnd -> pageCount
            viewport <= 0 -> 1
            else -> (offset / viewport + 1).toInt().coerceIn(1, pageCount)
        }

        /** The row and in-row scroll where virtual page [page] starts. */
        fun position(page: Int): Pair<Int, Int> {
            if (tops.size - 1 <= 0) return 0 to 0
            // Example: page 3 at viewport 800 starts at offset 1600.
            val start = (page - 1).coerceAtLeast(0).toLong() * viewport
            // Last row whose top is at or before start, past any zero-height rows.
            var idx = 0
            var last = tops.size - 2
            while (idx < last) {
                // The +1 biases the probe upward so idx always advances. The search ends on the
                // last row whose top is at or before start, so a zero-height row sharing that top
                // yields to the row after it.
                val probe = (idx + last + 1) / 2
                if (tops[probe] <= start) idx = probe else last = probe - 1
            }
            // A start past the content leaves scrolled beyond the last row's height. The clamp
            // only keeps it within Int.
            val scrolled = (start - tops[idx]).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
            return idx to scrolled
        }

        /** Which virtual page the top of row [index] falls on, 1-based. */
        fun pageOfRow(index: Int): Int {
            if (viewport <= 0) return 1
            // A row whose top sits exactly on a boundary belongs to the next page, e.g. top 1600
            // with viewport 800 gives page 3.
            return (tops[index.coerceIn(0, tops.size - 1)] / viewport + 1).toInt()
        }
    }

    class Shape(val type: String, val textLength: Int)
}
