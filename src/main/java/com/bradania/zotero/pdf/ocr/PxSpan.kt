/*
 * Pairs a rectangle with an integer length, with data-class equality only.
 */
package com.bradania.zotero.pdf.ocr

data class PxSpan(
    val box: PxRect,
    val length: Int,
)
