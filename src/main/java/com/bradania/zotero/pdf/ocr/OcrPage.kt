package com.bradania.zotero.pdf.ocr

/** One page's OCR output. */
data class OcrPage(val pageIndex: Int, val lines: List<OcrLine>)
