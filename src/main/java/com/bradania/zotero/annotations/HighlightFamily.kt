package com.bradania.zotero.annotations

/**
 * Zotero's eight fixed highlight colours.
 */
enum class HighlightFamily(val rgb: Int) {
    /** #ffd400 */
    YELLOW(0xFFD400),
    /** #ff6666 */
    RED(0xFF6666),
    /** #5FB236 */
    GREEN(0x5FB236),
    /** #2EA8E5 */
    BLUE(0x2EA8E5),
    /** #a28ae5 */
    PURPLE(0xa28ae5),
    /** #e56eee */
    PINK(0xE56EEE),
    /** #f19837 */
    ORANGE(0xf19837),
    /** #aaaaaa */
    GREY(0xAAAAAA);

    /**
     * Adds full alpha to the stored RGB: YELLOW gives 0xFFFFD400.
     */
    val argb: Int get() = 0xFF000000.toInt() or rgb

    /** Swatch (r, g, b) for badges/pickers. */
    val triple: Triple<Int, Int, Int> get() = rgbTriple(rgb)

    companion object {
        /** Earlier palette hex values, each paired directly with its family. */
        private val EARLIER = listOf(
            0xFFE600 to YELLOW,
            0xBFE4BB to GREEN,
            0xF44336 to RED,
            0x64B5F6 to BLUE,
            0xEC407A to PINK,
            0xCE93D8 to PURPLE,
            0xFFB74D to ORANGE,
            0xBDBDBD to GREY,
        )

        // Follows EARLIER's order (YELLOW, GREEN, RED, BLUE, ...), not the enum's declaration
        // order, so an index here is not an ordinal.
        val BEFORE_2026_11_03: List<HighlightFamily> = EARLIER.map { it.second }

        /** Verbatim match only: earlier hex value to its family. */
        val EARLIER_VALUES: Map<Int, HighlightFamily> = EARLIER.toMap()
    }
}
