package com.bradania.zotero.reader

import android.graphics.RectF
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.text.CjkText

class ReaderController : NotesFolderSync.Source {

    // Resolves the spans between start and end, extracts their text and shows the
    // selection overlay. Character counts are only needed when the selection
    // crosses pages; stamp masks are read for every page in the range.
    private suspend fun applySelection(doc: OpenPdfDocument, start: TextPoint, end: TextPoint) {
        clearPassageTint()
        val charCounts = if (start.page == end.page) emptyMap()
            else (start.page..end.page).associateWith { doc.charCount(it) }
        val stampMasks = (start.page..end.page).associateWith { doc.stampMask(it) }
        val spans = CrossPageSelection.spans(start, end,
            { p -> stampMasks[p] },
            { p -> charCounts[p] ?: 0 })
        // With no spans, nothing is stored or drawn, but the passage tint cleared above stays
        // cleared.
        if (spans.isEmpty()) return
        val text = CjkText.collapseSpaces(spans.map { spanText(doc, it) }.joinToString("\n"))
        val sel = ActiveSelection(start, end, spans, text)
        setSelection(sel)
        showSelectionOverlay(doc, sel)
    }

    // Each span's text is the text of its runs, one run per line.
    private suspend fun spanText(doc: OpenPdfDocument, span: SelectionSpan): String {
        return span.runs.map { doc.selectedText(span.pageIndex, it) }.joinToString("\n")
    }

    /**
     * Collects the rects of every run in the span, kept in run order, into one list.
     */
    private suspend fun spanRects(doc: OpenPdfDocument, span: SelectionSpan): List<RectF> {
        val out = mutableListOf<RectF>()
        for (piece in span.runs) {
            val rects = doc.selectionRects(span.pageIndex, piece)
            out += HighlightPen.selectionLineRects(rects, piece) { doc.pageLines(span.pageIndex) }
        }
        return out
    }
}
