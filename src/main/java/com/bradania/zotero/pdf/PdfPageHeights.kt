package com.bradania.zotero.pdf

import com.bradania.zotero.annotations.ZoteroSortIndex
import java.io.Closeable
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Per-page height in PDF points, read on demand one page at a time through [PdfiumEngine.open] and
 * [OpenPdfDocument.userSpaceHeightPoints].
 *
 * The document is opened lazily, behind [mutex], the first time [heightPoints] is called with a
 * non-negative [pageIndex], and kept open until [close].
 */
class PdfPageHeights private constructor(private val file: File) :
    ZoteroSortIndex.PageHeights, Closeable {

    // Opened on the first open() call (attempted only once), then reused until close().
    private var document: OpenPdfDocument? = null
    private var tried = false
    private val mutex = Mutex()
    private val cache = HashMap<Int, Double?>()

    /** This page's height in PDF points, or null when there is no such page, no readable height, or the PDF can't open. */
    override suspend fun heightPoints(pageIndex: Int): Double? = mutex.withLock {
        // Rejected before open(), so a negative index never opens the document.
        if (pageIndex < 0) return null
        cache[pageIndex]?.let { return@withLock it }
        val height = open()?.let { doc ->
            try {
                doc.userSpaceHeightPoints(pageIndex)
                    // Positive test: catches NaN and any non-positive height in one comparison.
                    .takeIf { it > 0 }
            } catch (e: CancellationException) {
                // Cancellation propagates.
                throw e
            } catch (e: Exception) {
                null
            }
        }
        // Stored under the mutex, so concurrent callers for one page share a single PDFium read.
        cache[pageIndex] = height
        height
    }

    private suspend fun open(): OpenPdfDocument? {
        // Set before opening, so a failed open is not retried; later calls get null.
        if (tried) return document
        tried = true
        if (!file.isFile) return null
        document = try {
            // The engine closes the descriptor itself when the open fails.
            PdfiumEngine.open(file)
        } catch (e: CancellationException) {
            // Cancellation propagates, same as above.
            throw e
        } catch (e: Exception) {
            null
        }
        return document
    }

    override fun close() {
        val doc = document ?: return
        // Cleared first, so a second close() does nothing. tried stays true, so after close, pages
        // not yet cached return null.
        document = null
        runCatching { doc.close() }
    }

    companion object {
        /** A source that reads heights on demand, holding an open PDFium document until closed and memoizing each page. */
        fun of(file: File): PdfPageHeights = PdfPageHeights(file)
    }
}
