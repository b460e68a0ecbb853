package com.bradania.zotero.pdf

/**
 * Fill colours for highlight annotations on light and dark pages.
 */
object SoftDarkAnnotationPalette {
    /** The alpha highlight fills are drawn at, per theme. */
    const val LIGHT_HIGHLIGHT_ALPHA = 0.35f
    const val DARK_HIGHLIGHT_ALPHA = 0.40f

    /**
     * The ARGB fill a highlight of [color] is drawn with. The same colour in
     * both themes, so switching theme never changes the hue - only how opaque
     * it sits on the paper.
     */
    fun highlightFill(color: Int, dark: Boolean): Int {
        // Rounds to the nearest whole alpha: 255×0.40 gives 102 and 255×0.35 gives 89.
        val alpha = (255f * (if (dark) DARK_HIGHLIGHT_ALPHA else LIGHT_HIGHLIGHT_ALPHA) +
            0.5f).toInt()
        // Any alpha already in color is dropped and only its RGB bits are kept.
        return (alpha shl 24) or (color and 0xffffff)
    }

}
