package com.bradania.zotero.pdf.ocr

/**
 * One search hit: the matched rect plus a preview of the enclosing line.
 */
data class OcrMatch(
    val pageIndex: Int,
    val lineIndex: Int,
    val start: Int,
    val end: Int,
    val rect: OcrRect,
    val preview: String,
    val matchedText: String,
)
