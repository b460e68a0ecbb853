package com.bradania.zotero.pdf

import io.legere.pdfiumandroid.suspend.PdfPageKt

/**
 * The page's intrinsic rotation, or null when it can't be read.
 */
suspend fun readPageRotation(document: OpenPdfDocument, page: PdfPageKt): Int? {
    @Suppress("TooGenericExceptionCaught")
    return try {
        page.getPageRotation()
    } catch (_: Throwable) {
        // Any Throwable from the read is caught and reported as null.
        null
    }
}
