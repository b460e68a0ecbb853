package com.bradania.zotero.pdf.ocr

/**
 * A highlight the user made over recognised text: the recognised boxes it covers (in page space)
 * and their concatenated text.
 */
data class OcrHighlight(val rects: List<OcrRect>, val text: String)
