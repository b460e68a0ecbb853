/*
 * Reads an inclusive character range from a text page and passes the raw text, its start, its
 * count and the stored boxes to SelectionText.quoted, which yields the returned string.
 */
package com.bradania.zotero.pdf

import io.legere.pdfiumandroid.suspend.PdfPageKt
import io.legere.pdfiumandroid.suspend.PdfTextPageKt

import kotlin.ranges.IntRange

internal class SelectedText(private val range: IntRange, private val boxes: FloatArray) {
    suspend operator fun invoke(page: PdfPageKt, textPage: PdfTextPageKt): String =
        SelectionText.quoted(
            raw = textPage.textPageGetText(range.first, range.last - range.first + 1).orEmpty(),
            start = range.first,
            count = range.last - range.first + 1,
            pageBoxes = boxes,
        )
}
