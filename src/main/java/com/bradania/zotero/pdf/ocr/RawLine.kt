/*
 * Holds a line's text, rectangle and float confidence, plus its elements, which carry symbols.
 */
package com.bradania.zotero.pdf.ocr

data class RawLine(
    val text: String,
    val box: PxRect,
    val confidence: Float,
    val elements: List<RawElement>,
)
