package com.bradania.zotero.pdf

/**
 * One character from the PDFium text layer: its bounds ([left], [bottom], [right], [top], with y growing
 * upward so [top] is above [bottom]), its font [size], whether it [isBold], and its [unicode] code point.
 *
 * [index] is the character's position in its page's text.
 */
data class PdfChar(
    val index: Int,
    val left: Float,
    val bottom: Float,
    val right: Float,
    val top: Float,
    val size: Float,
    val isBold: Boolean,
    val unicode: Int,
) {
    /**
     * Midpoints of the bounds; left 100 and right 110 give centerX 105.
     */
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f
    val width: Float get() = right - left
    /**
     * Positive because y grows upward; top 710 and bottom 700 give height 10.
     */
    val height: Float get() = top - bottom
}
