/*
 * Gathers the text-page rectangles that cover an inclusive character range, skipping null ones,
 * and merges them through LineRects.joined.
 */
package com.bradania.zotero.pdf

import android.graphics.RectF

import io.legere.pdfiumandroid.suspend.PdfPageKt
import io.legere.pdfiumandroid.suspend.PdfTextPageKt

import kotlin.ranges.IntRange

internal class SelectionRects(private val range: IntRange) {
    suspend operator fun invoke(page: PdfPageKt, textPage: PdfTextPageKt): List<RectF> {
        // Because the range is inclusive, 3..7 gives 5 characters.
        val rectCount = textPage.textPageCountRects(range.first, range.last - range.first + 1)
        return LineRects.joined((0 until rectCount).mapNotNull { textPage.textPageGetRect(it) })
    }
}
