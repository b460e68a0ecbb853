package com.bradania.zotero.reader

import android.graphics.RectF
import com.bradania.zotero.pdf.MarginStamps
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.text.CjkText

/**
 * Resolves the text under highlight pen strokes directly from the open document's character
 * boxes, leaving out margin stamps, and falls back to [fallback] when no text is found.
 */
internal class PdfiumTextUnderStroke(
    private val document: () -> OpenPdfDocument?,
    private val fallback: TextUnderStroke? = null,
) : TextUnderStroke {
    override suspend fun capture(pageIndex: Int, strokes: List<HighlightPenStroke>): CapturedText? {
        // Without an open document this returns null at once and the fallback is never asked.
        val doc = document() ?: return null
        val boxes = doc.charBoxes(pageIndex)
        // Marks from every stroke are pooled before working out covered runs, and margin stamps
        // are dropped afterwards.
        val runs = strokes.flatMap { stroke -> marks(doc, pageIndex, stroke, boxes) }
            .let { HighlightPen.coveredRuns(boxes, it) }
            .let { MarginStamps.selectedRuns(it, doc.stampMask(pageIndex)) }
        val quads = mutableListOf<RectF>()
        val parts = mutableListOf<String>()
        runs.forEach { run ->
            val snippet = doc.selectedText(pageIndex, run).trim()
            // A run whose text trims to nothing adds neither text nor rects.
            if (snippet.isNotEmpty()) {
                parts += snippet
                quads += HighlightPen.lineRects(doc.selectionRects(pageIndex, run), run, boxes)
            }
        }
        val selected = CjkText.collapseSpaces(parts.joinToString(" ")).trim()
        // Both text and rects are required; otherwise the fallback decides, and with no fallback
        // the result is null.
        if (selected.isNotEmpty() && quads.isNotEmpty()) return CapturedText(quads, selected)
        return fallback?.capture(pageIndex, strokes)
    }

    companion object {
        /**
         * The pen's marks: the line boxes of the character runs inside the stroke's search rect,
         * grouped into pen lines (vertical when the search rect is taller than wide).
         */
        suspend fun marks(
            doc: OpenPdfDocument, pageIndex: Int, stroke: HighlightPenStroke, boxes: FloatArray
        ): List<PageBox> {
            val search = stroke.searchRect ?: return emptyList()
            val marks = HighlightPen.runsIn(boxes, search).flatMap { run ->
                HighlightPen.lineRects(doc.selectionRects(pageIndex, run), run, boxes)
                    .map { PageBox.of(it) to run }
            }
            // Height is top minus bottom, so top lies above bottom here; a square search rect
            // counts as horizontal.
            val vertical = search.top - search.bottom > search.right - search.left
            return HighlightPen.marks(stroke, HighlightPen.penLines(marks, boxes, vertical))
        }
    }
}
