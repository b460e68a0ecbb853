/*
 * Searches one PDF text page for a query and builds a hit for each match, holding its character
 * range, highlight rectangles and a nearby snippet. The search handle is always closed before the
 * method returns.
 */
package com.bradania.zotero.pdf

import android.graphics.RectF

import io.legere.pdfiumandroid.suspend.PdfPageKt
import io.legere.pdfiumandroid.suspend.PdfTextPageKt

internal class SearchPage(
    private val query: String,
    private val pageIndex: Int,
) {
    suspend operator fun invoke(page: PdfPageKt, textPage: PdfTextPageKt): List<OpenPdfDocument.SearchHit> {
        if (query.isBlank()) return emptyList()
        val hits = ArrayList<OpenPdfDocument.SearchHit>()
        // A null search handle leaves nothing to search, so the empty list is returned.
        val find = textPage.findStart(query, emptySet(), 0) ?: return hits
        try {
            val totalCharCount = textPage.textPageCountChars()
            // Stops after 200 hits, even if more matches remain.
            while (hits.size < 200 && find.findNext()) {
                val startIndex = find.getSchResultIndex()
                val matchedCharCount = find.getSchCount()
                if (startIndex < 0 || matchedCharCount <= 0) continue
                // Counting the rectangles for the match range sets them up, so textPageGetRect
                // indexes into that set.
                val rectCount = textPage.textPageCountRects(startIndex, matchedCharCount)
                val rects = ArrayList<RectF>()
                for (rectIndex in 0 until rectCount) {
                    textPage.textPageGetRect(rectIndex)?.let(rects::add)
                }
                // Surrounding text for the snippet, clamped to the page's text
                val snippetStart = (startIndex - 40).coerceAtLeast(0)
                // The window runs from 40 characters before the match to 40 after it. For example,
                // start 100, count 5 and total 130 give start 60 and length min(85, 70) = 70.
                val snippetLength = (matchedCharCount + 80).coerceAtMost(totalCharCount - snippetStart)
                val snippet = textPage.textPageGetText(snippetStart, snippetLength)
                    ?.replace("\uFFFE", " ")
                    ?.replace(Regex("\\s+"), " ")
                    ?.trim()
                    .orEmpty()
                hits += OpenPdfDocument.SearchHit(
                    pageIndex = pageIndex,
                    charIndex = startIndex,
                    charCount = matchedCharCount,
                    snippet = snippet,
                    rects = rects,
                )
            }
        } finally {
            // This sits in finally so the handle also closes when a call throws.
            find.closeFind()
        }
        return hits
    }
}
