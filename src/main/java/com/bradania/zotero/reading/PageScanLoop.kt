package com.bradania.zotero.reading

import com.bradania.zotero.core.CorePdfDocument
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PageScan
import com.bradania.zotero.pdf.fillsThePage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The overlapped page-scan loop of [AstExtractor.buildAstJson]. [scanPage]
 * reads one page ahead: page _i+1_'s scan ([core]'s glyph extraction and
 * [stamps]' read included) runs in its own `async` while page _i_ is
 * measured and added to [corpus] on this coroutine.
 */
internal suspend fun CoroutineScope.scanPages(
    corpus: AstExtractor.Corpus,
    pageCount: Int,
    throughCore: Ref.IntRef,
    document: OpenPdfDocument,
    onPreview: (suspend (ByteArray) -> Unit)?,
    preview: Ref.ObjectRef<Job>,
    core: CorePdfDocument?,
    stamps: AstExtractor.StampPageReader?,
    fileId: String,
    facts: ProfileFacts,
) {
    val anchorsByPage = sectionAnchorsByPage(corpus.embedded)
    suspend fun scanPage(page: Int): PageScan {
        val sink = ReadingDebug.sink
        val coreGlyphs = core?.let { coreDocument ->
            AstExtractor.pageGlyphs(coreDocument, page)
        }
        return document.pageScan(
            page,
            sink,
            coreGlyphs,
            anchorsByPage[page].orEmpty(),
        ).also {
            // The stamp read follows the page scan inside the same async.
            stamps?.read(page)
        }
    }
    // Page 0's scan starts before the loop, so every iteration begins with an await.
    var next = async { scanPage(0) }
    for (page in 0 until pageCount) {
        val scan = next.await()
        if (page + 1 < pageCount) {
            // Started only after the previous await, so at most one scan runs ahead; it overlaps
            // this page's measuring and adding below.
            next = async { scanPage(page + 1) }
        }
        if (scan.throughCoreGlyphs) throughCore.element++
        val pageHeight = document.pageSizePoints(page).height.toFloat()
        // The raw per-char boxes are read only when a line already fills the
        // page's height; a healthy page reads none.
        val charBoxes = pageHeight.takeIf { height -> scan.lines.any { it.fillsThePage(height) } }
            ?.let { document.charBoxes(page) }
        corpus.add(page, pageHeight, scan, charBoxes)
        // After the fourth page is added, documents of at least eight pages
        // get a preview AST built from a snapshot of the corpus so far.
        if (onPreview != null && page == 3 && pageCount >= 8) {
            // The snapshot is taken before launching, so the preview sees only pages 0–3 while
            // later pages keep being added to corpus.
            val prefix = corpus.snapshot()
            preview.element = launch {
                AstExtractor.previewAst(document, fileId, prefix, facts)
                    ?.let { onPreview(it) }
            }
        }
    }
}
