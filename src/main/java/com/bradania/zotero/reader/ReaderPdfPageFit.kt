package com.bradania.zotero.reader

import kotlin.math.max
import kotlin.math.min

/**
 * How the PDF view lays pages out: [pagesAcross] pages side by side, each with [sideMargin] on
 * both sides. When [fitsHeight], a page's width is capped so that a page of [aspect]
 * (height / width) fits the height less [verticalMargins]. [textMargin] is where the text starts,
 * as a fraction of the page width.
 */
data class ReaderPdfPageFit(
    val pagesAcross: Int,
    val fitsHeight: Boolean,
    val sideMargin: Float,
    val verticalMargins: Float,
    val textMargin: Float,
    val aspect: Float,
) {

    /**
     * The left edge of the text in a @p width x @p height view.
     * When the page width is capped to the height, the pages are centered horizontally.
     */
    fun textStart(width: Float, height: Float): Float {
        // At least one column, so zero or negative pagesAcross can't divide by zero.
        val across = max(1, pagesAcross).toFloat()
        val columnWidth = (width - across * 2f * sideMargin) / across
        val fitted = if (fitsHeight && aspect > 0f) {
            // Example: view 1000 x 800, one page, sideMargin 20, verticalMargins 40, aspect 1.3:
            // column 960, height cap 760 / 1.3 ≈ 584.6.
            min(columnWidth, (height - verticalMargins) / aspect)
        } else columnWidth
        val pageWidth = max(0f, fitted)
        // The width left over is split evenly on both sides. Continuing the example with
        // textMargin 0.1: (1000 − 624.6) / 2 + 20 + 58.5 ≈ 266.2.
        return (max(0f, width - across * (2f * sideMargin + pageWidth)) / 2f) +
            sideMargin + textMargin * pageWidth
    }
}
