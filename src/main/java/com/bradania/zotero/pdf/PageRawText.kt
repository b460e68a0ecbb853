package com.bradania.zotero.pdf

import io.legere.pdfiumandroid.suspend.PdfPageKt
import io.legere.pdfiumandroid.suspend.PdfTextPageKt

/**
 * Whole-page raw text (no reading-order merge). Empty when the page has no
 * characters or the text can't be read.
 */
suspend fun pageRawText(page: PdfPageKt, textPage: PdfTextPageKt): String {
    val total = textPage.textPageCountChars()
    // Zero or negative counts return early, so the text read always gets a positive length.
    if (total <= 0) return ""
    return textPage.textPageGetText(0, total).orEmpty()
}
