package com.bradania.zotero.reader

import android.graphics.RectF

import com.bradania.zotero.pdf.ocr.OcrTextLayer

/** [TextUnderStroke] over a page's local OCR layer: the strokes are matched against the page's OCR lines with
 *  [HighlightPen.ocrMarks], then the layer hit-tests the marks to get the highlighted text and its rects. */
internal class OcrTextUnderStroke(private val layer: () -> OcrTextLayer?) : TextUnderStroke {
    /**
     * Returns null when no layer is loaded, the page has no OCR lines, or nothing is hit.
     */
    override suspend fun capture(pageIndex: Int, strokes: List<HighlightPenStroke>): CapturedText? {
        val l = layer() ?: return null
        val lines = l.page(pageIndex)?.lines ?: return null
        // Empty marks count as no hit, so the layer is never asked to hit-test nothing.
        val marks = HighlightPen.ocrMarks(lines, strokes).takeIf { it.isNotEmpty() } ?: return null
        val hit = l.highlight(marks, pageIndex) ?: return null
        return CapturedText(
            // left = min x, top = max y, right = max x, bottom = min y
            pageRects = hit.rects.map { RectF(it.minX.toFloat(), it.maxY.toFloat(), it.maxX.toFloat(), it.minY.toFloat()) },
            text = hit.text)
    }
}
