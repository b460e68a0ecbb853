/*
 * Holds one element's text and rectangle plus its symbols' text and rectangles.
 */
package com.bradania.zotero.pdf.ocr

data class RawElement(
    val text: String,
    val box: PxRect,
    val symbols: List<RawSymbol>,
)
