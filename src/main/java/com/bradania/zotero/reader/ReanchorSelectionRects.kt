package com.bradania.zotero.reader

import com.bradania.zotero.annotations.AnchorReanchoring
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.pdf.OpenPdfDocument

/** Supplies a page's selection rects from the open PDF as annotation positions. */
internal class ReanchorSelectionRects(
    private val pdf: OpenPdfDocument,
) : AnchorReanchoring.SelectionRects {
    /**
     * Every returned position carries the requested page, and an empty selection from the PDF
     * yields an empty list.
     */
    override suspend fun rects(
        page: Int,
        utf16Range: IntRange,
    ): List<AnnotationPosition> = pdf.selectionRects(page, utf16Range).map { AnnotationPosition.fromPageRect(it, page) }
}
