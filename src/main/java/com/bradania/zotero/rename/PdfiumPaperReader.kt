package com.bradania.zotero.rename

import android.os.ParcelFileDescriptor
import com.bradania.zotero.pdf.PdfiumEngine
import java.io.File
import kotlin.math.min

object PdfiumPaperReader {

    /** Read the PDF behind [descriptor] and run the rename analysis. */
    suspend fun outcome(
        descriptor: ParcelFileDescriptor,
        originalFilename: String,
        service: PaperRenameService,
    ): PaperRenameService.Outcome? {
        // This overload never closes descriptor, so the caller keeps ownership of it. A null read
        // is still handed to the service.
        val pdf = read(descriptor)
        return service.outcome(pdf, originalFilename)
    }

    /** Open a PDF at [file] and extract the signals the rename pipeline needs. */
    suspend fun read(file: File): PaperPdfText? {
        val pfd = runCatching {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }.getOrNull() ?: return null
        return try {
            runCatching { read(pfd) }.getOrNull()
        } finally {
            // Close errors are ignored so they cannot replace the result.
            runCatching { pfd.close() }
        }
    }

    /**
     * Open the supplied [pfd] and extract the signals the caller needs.
     * `runCatching` swallows PdfiumEngine open failures so the caller gets
     * a null no-signal result rather than a thrown exception.
     */
    suspend fun read(pfd: ParcelFileDescriptor, frontPageCount: Int = 2): PaperPdfText? {
        val doc = runCatching { PdfiumEngine.open(pfd) }.getOrNull() ?: return null
        return try {
            // A failed count becomes 0, which leaves links, text and runs empty while metadata is
            // still returned.
            val pageCount = runCatching { doc.pageCount() }.getOrDefault(0)

            // DOI link-scan window: pages [0, min(frontPageCount, pageCount)).
            val frontPages = 0 until min(frontPageCount, pageCount)
            val pageUris = frontPages.flatMap { index ->
                runCatching { doc.pageLinkUris(index) }.getOrDefault(emptyList())
            }

            // This call is not wrapped, so a failure here reaches the caller, though finally still
            // closes doc.
            val meta = doc.documentMeta()

            // Text window: the front pages plus the last page when it lies
            // outside them.
            val wanted = frontPages.toMutableList()
            // Adds the last page only when it lies past the front window. For example, 5 pages
            // with frontPageCount 2 gives pages 0, 1 and 4, while 2 pages adds nothing, so no page
            // repeats.
            if (pageCount > frontPageCount) wanted.add(pageCount - 1)

            // An unreadable page contributes an empty string but keeps its newline-separated slot.
            val combinedText = wanted
                .map { index ->
                    runCatching { doc.pageRawText(index) }.getOrDefault("").replace('\uFFFE', '-')
                }
                .joinToString("\n")

            // Scan via the bounding-box path so we get line grouping + font
            // size on the same pass.
            val heightRuns = if (pageCount <= 0) emptyList()
            else runCatching {
                // Font sizes come from page 0 only.
                doc.pageScan(0).lines.map { line -> PaperPdfText.TextRun(line.fontSize, line.text) }
            }.getOrDefault(emptyList())

            PaperPdfText(
                linkUrls = pageUris,
                title = nullIfBlank(meta?.title),
                subject = nullIfBlank(meta?.subject),
                keywords = nullIfBlank(meta?.keywords),
                searchableText = combinedText,
                firstPageRuns = heightRuns,
            )
        } finally {
            doc.close()
        }
    }
}
