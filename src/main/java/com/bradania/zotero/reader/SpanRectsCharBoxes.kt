package com.bradania.zotero.reader

import com.bradania.zotero.pdf.OpenPdfDocument

// Fetches the per-character boxes of the page a selection span lies on.
internal class SpanRectsCharBoxes(
    private val doc: OpenPdfDocument,
    private val span: SelectionSpan,
) {
    /**
     * Returns boxes for the span's whole page, not just the selected characters.
     */
    suspend operator fun invoke(): FloatArray = doc.charBoxes(span.pageIndex)
}
