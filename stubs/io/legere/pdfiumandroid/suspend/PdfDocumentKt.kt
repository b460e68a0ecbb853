/*
 * Stands in for io.legere.pdfiumandroid.suspend.PdfDocumentKt, an open document of the Android
 * PDF engine (native pdfium, not served here): page count, pages, metadata, outline and page
 * labels, read by Apache PDFBox. Only the members the app calls.
 */
package io.legere.pdfiumandroid.suspend

import io.legere.pdfiumandroid.api.Meta
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode
import org.apache.pdfbox.rendering.PDFRenderer

/** One open PDF. Every PDFBox call runs on [dispatcher], the engine's single thread. */
class PdfDocumentKt internal constructor(
    internal val pdf: PDDocument,
    private val dispatcher: CoroutineDispatcher,
) : AutoCloseable {

    /** An outline entry and the entries under it. */
    class Bookmark(val title: String, val pageIdx: Int, val children: List<Bookmark>)

    internal val renderer by lazy { PDFRenderer(pdf) }

    /** The last pages' text, since one tap reads the same page several times. */
    private val texts = object : LinkedHashMap<Int, PageText>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, PageText>?) = size > 4
    }

    internal fun text(index: Int): PageText = texts.getOrPut(index) { PageText.read(pdf, index) }

    suspend fun getPageCount(): Int = withContext(dispatcher) { pdf.numberOfPages }

    suspend fun openPage(index: Int): PdfPageKt = withContext(dispatcher) { PdfPageKt(this@PdfDocumentKt, index, dispatcher) }

    suspend fun getDocumentMeta(): Meta = withContext(dispatcher) {
        val info = pdf.documentInformation
        Meta(
            title = info.title.orEmpty(),
            subject = info.subject.orEmpty(),
            keywords = info.keywords.orEmpty(),
            creator = info.creator.orEmpty(),
            producer = info.producer.orEmpty(),
        )
    }

    /** The document outline as a tree; entries pointing nowhere get page -1. */
    suspend fun getTableOfContents(): List<Bookmark> = withContext(dispatcher) {
        pdf.documentCatalog.documentOutline?.let(::bookmarks).orEmpty()
    }

    /** The printed label of every page, empty where the document gives none. */
    suspend fun getPageLabels(): List<String> = withContext(dispatcher) {
        pdf.documentCatalog.pageLabels?.labelsByPageIndices?.map { it.orEmpty() }.orEmpty()
    }

    override fun close() = pdf.close()

    private fun bookmarks(node: PDOutlineNode): List<Bookmark> = node.children().map { item ->
        val page = item.findDestinationPage(pdf)
        Bookmark(item.title.orEmpty(), page?.let(pdf.pages::indexOf) ?: -1, bookmarks(item))
    }
}
