/*
 * Holds per-character geometry and font data for a page in one flat array of eleven doubles per
 * character. Each accessor reads offset i * STRIDE + column and converts the value to Float, Int
 * or Boolean. Font name and flags are looked up through the font id column.
 */
package com.bradania.zotero.pdf

/** The page's character table: one flat `DoubleArray`, one slice per character; each
 *  character's font id points into [fontNames]/[fontFlags]. */
class CharStyles(
    val values: DoubleArray,
    val fontNames: Array<String>,
    val fontFlags: IntArray,
) {
    /** Number of characters described. */
    val count: Int get() = values.size / STRIDE

    /**
     * The index must be below count. For example, character 2's left edge is values[22].
     */
    fun left(i: Int): Float = values[i * STRIDE + COL_LEFT].toFloat()
    fun right(i: Int): Float = values[i * STRIDE + COL_RIGHT].toFloat()
    fun bottom(i: Int): Float = values[i * STRIDE + COL_BOTTOM].toFloat()
    fun top(i: Int): Float = values[i * STRIDE + COL_TOP].toFloat()

    fun size(i: Int): Float = values[i * STRIDE + COL_SIZE].toFloat()

    /** The slot in [fontNames]/[fontFlags]. */
    fun fontId(i: Int): Int = values[i * STRIDE + COL_FONT_ID].toInt()

    fun unicode(i: Int): Int = values[i * STRIDE + COL_UNICODE].toInt()

    fun isStandIn(i: Int): Boolean = values[i * STRIDE + COL_STAND_IN] != 0.0

    /** The character's origin point. */
    fun originX(i: Int): Float = values[i * STRIDE + COL_ORIGIN_X].toFloat()
    fun originY(i: Int): Float = values[i * STRIDE + COL_ORIGIN_Y].toFloat()

    /**
     * Flags are stored as doubles, and any nonzero value reads as true.
     */
    fun isGenerated(i: Int): Boolean = values[i * STRIDE + COL_GENERATED] != 0.0

    fun fontName(i: Int): String {
        val id = fontId(i)
        // A font id outside the table gives an empty name instead of throwing.
        return if (id in fontNames.indices) fontNames[id] else ""
    }

    fun flags(i: Int): Int {
        val id = fontId(i)
        // An out-of-range font id yields no flags (0).
        return if (id in fontFlags.indices) fontFlags[id] else 0
    }

    companion object {
        /**
         * The stride must match the eleven columns below. Because count divides with integers, a
         * trailing partial slice is not counted.
         */
        const val STRIDE = 11
        const val COL_LEFT = 0
        const val COL_RIGHT = 1
        const val COL_BOTTOM = 2
        const val COL_TOP = 3
        const val COL_SIZE = 4
        const val COL_FONT_ID = 5
        const val COL_UNICODE = 6
        const val COL_STAND_IN = 7
        const val COL_ORIGIN_X = 8
        const val COL_ORIGIN_Y = 9
        const val COL_GENERATED = 10
    }
}
