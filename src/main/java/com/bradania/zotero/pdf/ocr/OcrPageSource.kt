package com.bradania.zotero.pdf.ocr

/**
 * Supplies pages and their text to the OCR pipeline.
 */
interface OcrPageSource {
    /** Languages the source recognizes. */
    val languages: List<String>

    /** SHA-1 of the open document's bytes. */
    suspend fun contentSha1(): String?

    /** Number of pages in the open document. */
    suspend fun pageCount(): Int

    /** Approximate count of visible-text characters on [pageIndex]. */
    suspend fun visibleTextCharacters(pageIndex: Int): Int

    /** Render + recognize one page. */
    suspend fun recognize(pageIndex: Int): OcrPage

    /** Suspends until the source is idle; the default returns immediately. */
    suspend fun awaitIdle() {}

    /** Release any page-view bindings before the document closes. */
    fun close() {}
}
