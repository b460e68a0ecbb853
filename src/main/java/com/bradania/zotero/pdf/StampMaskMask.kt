package com.bradania.zotero.pdf

import io.legere.pdfiumandroid.suspend.PdfPageKt
import io.legere.pdfiumandroid.suspend.PdfTextPageKt
import java.util.BitSet

/**
 * Build the character mask for [rects] and [boxes] on one page, reading the
 * page's text once and handing [MarginStamps.mask] the slice each character
 * range covers.
 */
internal class StampMaskMask(
    private val rects: FloatArray,
    private val boxes: FloatArray,
) : suspend (PdfPageKt, PdfTextPageKt) -> BitSet {
    override suspend fun invoke(page: PdfPageKt, textPage: PdfTextPageKt): BitSet {
        // A negative character count is read as zero, so the text read is empty.
        val total = textPage.textPageCountChars().coerceAtLeast(0)
        val text = textPage.textPageGetText(0, total) ?: ""
        return MarginStamps.mask(rects, boxes) { it.substringOf(text) }
    }

    /**
     * Both ends are clamped to the text's length, so 8..12 on a 10-character text gives characters
     * 8 and 9 instead of throwing.
     */
    private fun IntRange.substringOf(text: String) =
        text.substring(
            first.coerceAtMost(text.length),
            (last + 1).coerceAtMost(text.length),
        )
}
