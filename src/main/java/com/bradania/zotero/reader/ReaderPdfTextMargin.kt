package com.bradania.zotero.reader

import kotlin.math.min

/**
 * Where a paper's body text begins within the width of its pages: [fraction] of a page width,
 * together with the page [aspect] (height / width).
 */
data class ReaderPdfTextMargin(
    val fraction: Float,
    val aspect: Float,
) {

    /** A text line on a page: its left and right edges and its height, in page units. */
    class Line(val left: Float, val right: Float, val height: Float)

    class Page(val width: Float, val height: Float, val lines: List<Line>)

    companion object {

        /** Number of pages read from the start of the paper. */
        const val PAGES_READ = 3

        /**
         * Share of the smallest per-side margins skipped, so that a few stray lines don't set
         * the margin.
         */
        const val STRAY_SHARE = 0.05f

        /** The margin used when nothing could be measured. */
        val NOMINAL = ReaderPdfTextMargin(fraction = 0.11764706f, aspect = 1.2941177f)

        /**
         * Measures the margin from the text lines of the first [PAGES_READ] pages: each side's
         * trimmed low end, the smaller of the two, kept within 0 to 0.5. Lines no wider than
         * they are tall are skipped. The aspect comes from the first page.
         */
        fun measure(pages: List<Page>): ReaderPdfTextMargin {
            // With no pages, neither the aspect nor the margin can be measured.
            val first = pages.firstOrNull() ?: return NOMINAL
            val aspect = if (first.width > 0f && first.height > 0f) {
                first.height / first.width
            } else NOMINAL.aspect
            val lefts = ArrayList<Float>()
            val rights = ArrayList<Float>()
            for (page in pages.take(PAGES_READ)) {
                // Zero-width pages are skipped so that the divisions below stay finite.
                if (page.width <= 0f) continue
                for (line in page.lines) {
                    if (line.right - line.left <= line.height) continue
                    // Stored as fractions of page width, so pages of different sizes can be
                    // compared.
                    lefts.add(line.left / page.width)
                    rights.add((page.width - line.right) / page.width)
                }
            }
            // With no usable lines, the measured aspect is kept but the nominal fraction is used.
            if (lefts.isEmpty()) return ReaderPdfTextMargin(NOMINAL.fraction, aspect)
            // Lefts and rights have the same size, so both are non-empty here.
            val fraction = min(lowEnd(lefts), lowEnd(rights)).coerceIn(0f, 0.5f)
            return ReaderPdfTextMargin(fraction, aspect)
        }

        /** The value [STRAY_SHARE] of the way up the sorted @p values. */
        fun lowEnd(values: List<Float>): Float {
            val sorted = values.sorted()
            // Example: 41 values gives index (40 × 0.05) = 2, the third smallest. With 20 or fewer
            // values the index is 0, the minimum. The list must not be empty.
            return sorted[((sorted.size - 1) * STRAY_SHARE).toInt()]
        }
    }
}
