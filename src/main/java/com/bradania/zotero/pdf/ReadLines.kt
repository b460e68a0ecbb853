package com.bradania.zotero.pdf

import io.legere.pdfiumandroid.suspend.PdfTextPageKt

/**
 * Reading-order line text of a page, produced by [ReadingLineMerger] over the
 * text page's lines.
 */
internal suspend fun readLines(tp: PdfTextPageKt, debug: (String) -> Unit, pageIndex: Int): List<ReadingLine> =
    ReadingLineMerger(WrapperLineSource(tp), debug).lines(pageIndex)
