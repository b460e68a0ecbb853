package com.bradania.zotero.reader

import android.graphics.Rect
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.pdf.OpenPdfDocument

class ReaderController : NotesFolderSync.Source {
    private var view: PdfPageView? = null

    // Maps every span of the selection to view rects; spans whose page has no viewport are skipped.
    private suspend fun showSelectionOverlay(
        doc: OpenPdfDocument,
        sel: ActiveSelection,
    ) {
        val rects = mutableListOf<Rect>()
        for (span in sel.spans) {
            val viewport = viewportFor(span.pageIndex) ?: continue
            for (f in spanRects(doc, span)) {
                // A rect that pageRectToView cannot map is dropped by itself, so one unmappable
                // rect does not cancel the rest of the overlay.
                doc.pageRectToView(viewport, f)?.let(rects::add)
            }
        }
        view?.showSelection(rects)
    }

    /** Clears the selection and its on-page overlay. */
    fun clearSelection() {
        setSelection(null)
        // Passing an empty list removes the drawn rects. With no view set, there is nothing to
        // clear.
        view?.showSelection(emptyList())
    }

    /** Annotates the selection as a highlight. */
    fun highlightSelection() {
        annotateSelection("highlight")
    }

    /** Annotates the selection as an underline. */
    fun underlineSelection() {
        annotateSelection("underline")
    }
}
