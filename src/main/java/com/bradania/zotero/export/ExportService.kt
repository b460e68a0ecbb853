/*
 * Turns a PDF's stored highlights, plus an optional section structure, into a notes bundle and
 * exports it as JSON, HTML or Markdown, or as a flattened PDF with highlights and ink drawn onto
 * each page. The text exports all go through notes(), which builds the bundle once and caches it.
 * burnInPdf renders each page at RENDER_SCALE, draws it back at point size, then overlays
 * annotations through drawAnnotations and the shared painter. Building and rendering run on
 * Dispatchers.Default, and the file writes for the notes exports run on Dispatchers.IO.
 */
package com.bradania.zotero.export

import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.util.Log
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.ink.StoredStroke
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PdfViewport
import com.bradania.zotero.reader.AnnotationPainter
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ExportService(
    private val pdf: OpenPdfDocument,
    private val readingFileId: String,
    private val highlights: List<StoredHighlight>,
    private val paper: Paper = Paper(id = readingFileId, title = readingFileId),
    private val sections: (suspend () -> NotesStructure?)? = null,
    private val inkForPage: (pageIndex: Int) -> List<StoredStroke>,
) {
    data class Paper(
        val id: String,
        val title: String,
        val authors: List<String> = emptyList(),
        val year: Int? = null,
        val doi: String? = null,
        val zoteroItemKey: String? = null,
        val zoteroGroupId: String? = null,
        val arxiv: String? = null,
    ) {
        internal fun builderPaper() = NotesBundleBuilder.Paper(
            fileId = id,
            title = title,
            authors = authors,
            year = year,
            doi = doi,
            arxiv = arxiv,
            zoteroItemKey = zoteroItemKey,
            zoteroGroupId = zoteroGroupId,
        )

        /**
         * The getter builds a full CSL item on every access just to read its select URI.
         */
        val zoteroSelectUri: String?
            get() = NotesBundleBuilder.cslItem(builderPaper()).zoteroSelectUri
    }

    /**
     * This is set only after a build succeeds, so a failed or cancelled build leaves it null and
     * the next call retries. There is no lock, so two concurrent first calls may each build.
     */
    private var bundleCache: NotesBundle? = null

    suspend fun notes(): NotesBundle {
        bundleCache?.let { return it }
        // Cancellation is rethrown so coroutine cancellation still propagates. Any other failure
        // from the supplier is logged, and the bundle is then built without structure instead of
        // failing.
        val structure = sections?.let {
            try {
                it()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("ExportService", "structure unavailable: ${e.message}")
                null
            }
        }
        // Stored highlights that share an id merge into one annotation. Rects come from every
        // entry, and the other fields come from the first entry in list order.
        val groups = highlights.groupBy { it.id }
        val annotations = groups.values.map { group ->
            val first = group.first()
            NotesBundleBuilder.Annotation(
                id = first.id,
                kind = first.kind,
                rects = group.flatMap { h ->
                    h.pageRects.map {
                        // Pages become 1-based, and each rect is normalised to min/max corners, so
                        // a rect with left 50 and right 10 yields the x range 10..50.
                        NotesStructure.Rect(h.pageIndex + 1, minOf(it.left, it.right), minOf(it.top, it.bottom), maxOf(it.left, it.right), maxOf(it.top, it.bottom))
                    }
                },
                text = first.text,
                comment = first.comment,
                colorArgb = first.colorArgb,
                createdAt = first.createdAt,
            )
        }
        val bundle = withContext(Dispatchers.Default) {
            NotesBundleBuilder.build(
                paper = paper.builderPaper(),
                annotations = annotations,
                structure = structure,
                source = "Android (${Build.MODEL})",
            )
        }
        bundleCache = bundle
        return bundle
    }

    suspend fun notesBundle(outDir: File): File {
        val bundle = notes()
        return withContext(Dispatchers.IO) {
            outDir.mkdirs()
            // The name depends only on readingFileId, so each repeat export overwrites the same
            // file.
            val out = File(outDir, "$readingFileId-notes-bundle.json")
            out.writeText(bundle.toJson().toString(2))
            out
        }
    }

    suspend fun notesHtml(): String {
        val bundle = notes()
        // Only the first bundle item is rendered, and an empty items list makes first() throw.
        return ZoteroNoteHtmlRenderer.render(bundle.items.first(), bundle)
    }

    suspend fun burnInPdf(outDir: File): File = withContext(Dispatchers.Default) {
        val target = PdfDocument()
        try {
            val bitmapScale = RENDER_SCALE
            for (pageIndex in 0 until pdf.pageCount()) {
                val pageSize = pdf.pageSizePoints(pageIndex)
                // The viewport fits a bitmap RENDER_SCALE times the point size, so a 612×792 page
                // renders at 1224×1584 pixels.
                val viewport = PdfViewport.fit(
                    pageIndex,
                    pageSize,
                    (pageSize.width * bitmapScale).toInt(),
                    (pageSize.height * bitmapScale).toInt(),
                )
                // A page that fails to render is left out entirely, while the pages kept still
                // number themselves from their source index.
                val bitmap = pdf.render(viewport) ?: continue
                val pageWidth = pageSize.width
                val pageHeight = pageSize.height
                val page = target.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageIndex + 1).create())
                val canvas = page.canvas
                canvas.save()
                // The bitmap is rendered at twice the page size; draw it back at PDF point size.
                canvas.scale(0.5f, 0.5f)
                canvas.drawBitmap(bitmap, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
                // Annotations are drawn inside the same scaled canvas state as the bitmap, so
                // their viewport-pixel coordinates land on the matching spots of the page.
                drawAnnotations(canvas, pageIndex, viewport)
                canvas.restore()
                target.finishPage(page)
                bitmap.recycle()
            }
            outDir.mkdirs()
            val out = File(outDir, "$readingFileId-annotated.pdf")
            // use closes the stream even when writeTo throws.
            out.outputStream().use { target.writeTo(it) }
            out
        } finally {
            // Runs on success and failure alike, releasing the native pdf.
            target.close()
        }
    }

    private suspend fun drawAnnotations(canvas: android.graphics.Canvas, pageIndex: Int, viewport: PdfViewport) {
        // The highlight list is filtered again for every page, so the work grows with pages times
        // highlights.
        for (highlight in highlights.filter { it.pageIndex == pageIndex }) {
            for (rect in highlight.pageRects) {
                val view = pdf.pageRectToView(viewport, rect) ?: continue
                painter.draw(canvas, AnnotationPainter.box(highlight, view, viewport.scale))
            }
        }
        val strokes = inkForPage(pageIndex)
        if (strokes.isEmpty()) return
        // Without a page-to-view matrix, all of this page's ink is skipped, while the highlights
        // already drawn remain.
        val matrix = pdf.pageToViewMatrix(viewport) ?: return
        for (stroke in strokes) {
            val path = AnnotationPainter.strokePath(AnnotationPainter.mappedPoints(stroke.points, matrix)) ?: continue
            // The stored stroke width is multiplied by viewport.scale, which carries it into
            // bitmap pixels.
            canvas.drawPath(path, AnnotationPainter.inkPaint(stroke.colorArgb, stroke.width * viewport.scale))
        }
    }

    /**
     * This initialiser runs at construction, before any method can be called, even though it is
     * declared after the methods that use it.
     */
    private val painter = AnnotationPainter(1f * RENDER_SCALE)

    suspend fun notesMarkdown(outDir: File): File {
        val bundle = notes()
        // The Markdown is rendered in the caller's context, and only the file write moves to IO.
        val markdown = MarkdownNotesRenderer(MarkdownNotesRenderer.Flavor.OBSIDIAN).render(bundle.items.first(), bundle)
        return withContext(Dispatchers.IO) {
            outDir.mkdirs()
            val out = File(outDir, "$readingFileId-notes.md")
            out.writeText(markdown)
            out
        }
    }

    private companion object {
        const val RENDER_SCALE = 2f
    }
}
