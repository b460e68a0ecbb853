package com.bradania.zotero.pdf

import io.legere.pdfiumandroid.suspend.PdfPageKt
import io.legere.pdfiumandroid.suspend.PdfTextPageKt

/**
 * Number of characters on a page, read from the text page.
 */
suspend fun charCount(page: PdfPageKt, textPage: PdfTextPageKt): Int =
    textPage.textPageCountChars()
