package com.bradania.zotero.reader

import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.pdf.OpenPdfDocument

class ReaderController : NotesFolderSync.Source {

    private var document: OpenPdfDocument? = null
    private var view: PdfPageView? = null
    val annotations: AnnotationDocModel

    /** Re-applies highlights to the visible page views. Never wipes annotations. */
    private suspend fun refreshHighlightOverlay() {
        val doc = document ?: return
        // Used only as a gate: nothing is drawn until some viewport exists, and the returned value
        // is ignored.
        getLastViewport() ?: return
        val boxes = mutableListOf<PdfPageView.HighlightBox>()
        for (i in visiblePages()) {
            // A visible page with no viewport yet is skipped; the other pages still get their
            // highlights.
            val pvp = viewportFor(i) ?: continue
            // Rects that don't map into view coordinates are dropped without being drawn.
            boxes += annotations.highlights
                .filter { it.pageIndex == i && !isHidden(it.kind) }
                .flatMap { h -> h.pageRects.mapNotNull { rectF -> doc.pageRectToView(pvp, rectF)?.let { AnnotationPainter.box(h, it, pvp.scale) } } }
        }
        view?.showHighlights(boxes)
        // Drop a selection whose highlight no longer exists.
        if (annotations.highlights.none { it.id == getSelectedHighlightId() }) clearHighlightSelection()
    }

    companion object
}
