package com.bradania.zotero.pdf

import android.graphics.RectF

/** Provider used to build one reading row. */
interface ReadingLineSource {
    /** Text boxes on the page. */
    suspend fun rects(): List<RectF>

    /** Text fragment found in [rect]. */
    suspend fun fragment(rect: RectF): LineFragment?

    /**
     * Hook for one geometric row split into layers. The default does nothing;
     * a source may override this.
     */
    fun bands(
        parts: List<List<LineFragment>>,
        layerOf: IntArray,
    ) = Unit

    /** Prose line, or null when no text belongs to the band. */
    suspend fun line(
        rect: RectF,
        size: Float,
        parts: List<LineFragment>,
    ): ReadingLine?

    /**
     * A geometric row plus the fragment data already collected for it. The
     * default keeps one ordinary line; a page may override when a geometric
     * row contains several layers of text.
     */
    suspend fun lines(
        rect: RectF,
        size: Float,
        parts: List<LineFragment>,
    ): List<ReadingLine> = listOfNotNull(line(rect, size, parts))

    /**
     * Same set as the default \s of java.util.regex, so a split on it keeps NBSP inside a token.
     */
    companion object {
        /**
         * Runs of ASCII whitespace. Non-ASCII spaces such as NBSP are not
         * matched.
         */
        val WHITESPACE = Regex("[ \\t\\n\\x0B\\f\\r]+")
    }
}
