package com.bradania.zotero.reader

/**
 * One highlight-pen stroke in page space: its resampled [tip], the [ink] box the marker's width
 * covers, and the [searchRect] in which glyph runs are looked for.
 */
internal class HighlightPenStroke private constructor(
    /** The stroke's points (x0, y0, x1, y1, ...) resampled by [HighlightPenTrace.tip]. */
    val tip: FloatArray,
    /** The box the marker's ink covers: the tip's bounds widened by half the marker width. */
    val ink: PageBox?,
    /** The box glyph runs are searched in: the tip's bounds widened by [HighlightPenTrace.SEARCH_REACH]. */
    val searchRect: PageBox?,
) {
    companion object {
        /** The stroke through page-space [points] (x0, y0, x1, y1, ...); null without a finite point. */
        fun of(points: FloatArray): HighlightPenStroke? {
            val tip = HighlightPenTrace.tip(points)
            if (tip.size < 2) return null
            var left = Float.MAX_VALUE
            var bottom = Float.MAX_VALUE
            var right = -Float.MAX_VALUE
            var top = -Float.MAX_VALUE
            for (index in 0 until tip.size / 2) {
                left = minOf(left, tip[index * 2])
                right = maxOf(right, tip[index * 2])
                bottom = minOf(bottom, tip[index * 2 + 1])
                top = maxOf(top, tip[index * 2 + 1])
            }
            fun grown(by: Float) = PageBox(left - by, bottom - by, right + by, top + by)
            return HighlightPenStroke(
                tip,
                grown(HighlightPen.MARKER_WIDTH_PT / 2f),
                grown(HighlightPenTrace.SEARCH_REACH),
            )
        }
    }
}
