/*
 * Innermost unit under RawElement: one symbol's text and its rectangle.
 */
package com.bradania.zotero.pdf.ocr

data class RawSymbol(
    val text: String,
    val box: PxRect,
)
