package com.bradania.zotero.reader

import com.bradania.zotero.annotations.HighlightFamily

/**
 * The selectable annotation palette.
 *
 * Indices are used as color references (pen/highlighter `colorIndex`), so the order
 * below must not change. Family order and the swatch values are owned by
 * [HighlightFamily]; this object only *presents* that palette to the reader.
 */
object ReaderPalette {

    /** RGB triple per palette index. */
    val COLORS: List<Triple<Int, Int, Int>> = HighlightFamily.entries.map { it.triple }

    /** Pen width options in points, thin -> thick. */
    val PEN_WIDTHS_PT = listOf(1.5f, 2.5f, 4f)

    /** Fallback for an invalid or missing pen color. */
    private val BLACK = Triple(0, 0, 0)

    /** RGB for [index], or null if out of range. */
    fun rgb(index: Int?): Triple<Int, Int, Int>? = index?.let { COLORS.getOrNull(it) }

    /** RGB for [index], falling back to black. */
    fun penRgb(index: Int?): Triple<Int, Int, Int> = rgb(index) ?: BLACK

    /** RGB for [index], falling back to the first palette color. */
    fun markerRgb(index: Int?): Triple<Int, Int, Int> = rgb(index) ?: COLORS[0]

    /** ARGB int (opaque) for an RGB triple. */
    fun argbOf(rgb: Triple<Int, Int, Int>): Int =
        (0xFF shl 24) or (rgb.first shl 16) or (rgb.second shl 8) or rgb.third

    /**
     * Nearest palette index for an ARGB color by Manhattan RGB distance; the first
     * index wins on ties.
     */
    fun closestIndex(argb: Int): Int {
        // Alpha is discarded, so colors differing only in transparency map to the same index.
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        // minBy keeps the first minimum, which gives the tie rule. It throws if COLORS is empty.
        return COLORS.indices.minBy { i ->
            val (cr, cg, cb) = COLORS[i]
            // For example, (255, 0, 0) against swatch (250, 10, 0) gives a distance of 5 + 10 + 0
            // = 15.
            kotlin.math.abs(cr - r) + kotlin.math.abs(cg - g) + kotlin.math.abs(cb - b)
        }
    }
}
