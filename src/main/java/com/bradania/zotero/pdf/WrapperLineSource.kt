package com.bradania.zotero.pdf

import android.graphics.RectF
import io.legere.pdfiumandroid.suspend.PdfTextPageKt

/**
 * A [ReadingLineSource] built on PDFium's text-page rects and bounded-text reads. Line assembly
 * is inherited from [ReadingLineSource]; only the span extraction is done here.
 */
class WrapperLineSource(private val tp: PdfTextPageKt) : ReadingLineSource {

    override suspend fun rects(): List<RectF> {
        val n = tp.textPageCountChars()
        if (n <= 0) return emptyList()
        val spans = tp.textPageCountRects(0, n)
        return (0 until spans).mapNotNull { tp.textPageGetRect(it) }
    }

    override suspend fun fragment(rect: RectF): LineFragment? {
        // Hyphen markers are checked on the raw text, before clean() removes them. trimEnd lets a
        // marker followed by trailing whitespace still count.
        val raw = tp.textPageGetBoundedText(rect, BOUNDED_TEXT_LIMIT) ?: return null
        val endedWithHyphen = raw.trimEnd().run {
            endsWith(PdfiumHyphen.PAGE_TEXT_CHAR) || endsWith(PdfiumHyphen.CHAR_LIST_CHAR)
        }
        val text = clean(raw)
        if (text.isEmpty()) return null
        return LineFragment(rect, nominalSize(rect), text, endedWithHyphen)
    }

    override suspend fun line(rect: RectF, size: Float, parts: List<LineFragment>): ReadingLine? {
        // If the bounded read returns null, the fragments' texts are joined with single spaces
        // instead.
        val text = clean(
            tp.textPageGetBoundedText(rect, BOUNDED_TEXT_LIMIT) ?: parts.joinToString(" ") { it.text }
        )
        if (text.isEmpty()) return null
        val midY = ((rect.top + rect.bottom) / 2f).toDouble()
        val midX = ((rect.left + rect.right) / 2f).toDouble()
        val center = tp.textPageGetCharIndexAtPos(midX, midY, 6.0, 6.0)
        // The size falls back to 10.0 when no character lies within the 6.0 tolerance of the
        // line's center.
        val fontSize = if (center < 0) 10.0 else tp.getFontSize(center).toDouble()
        // Probe a few points in from the left edge for the line's first character.
        var index = -1
        for (dx in listOf(1.5, 4.0, 8.0)) {
            index = tp.textPageGetCharIndexAtPos(rect.left + dx, midY, 4.0, 4.0)
            if (index >= 0) break
        }
        // parts must be non-empty, since last() throws on an empty list. index stays -1 when none
        // of the three probes hits a character.
        return ReadingLine(rect, text, fontSize, parts.last().joinsNext, index)
    }

    /** Strips the PDFium hyphen markers, collapses whitespace runs and trims. */
    private fun clean(raw: String): String =
        raw.replace(PdfiumHyphen.PAGE_TEXT_CHAR.toString(), "")
            .replace(PdfiumHyphen.CHAR_LIST_CHAR.toString(), "")
            .replace(ReadingLineSource.WHITESPACE, " ")
            .trim()

    private companion object {
        // Upper bound on the characters read per bounded-text call.
        const val BOUNDED_TEXT_LIMIT = 8_192
    }
}
