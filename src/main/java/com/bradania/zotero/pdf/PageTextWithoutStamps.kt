package com.bradania.zotero.pdf

import io.legere.pdfiumandroid.suspend.PdfTextPageKt

import java.util.BitSet

/**
 * The page's text with the part stamped into the page margin removed. The kept
 * runs are joined with CRLF.
 */
internal suspend fun pageTextWithoutStamps(
    textPage: PdfTextPageKt,
    mask: BitSet,
): String {
    val count = textPage.textPageCountChars()
    if (count <= 0) return ""
    val runs = MarginStamps.keptRuns(0 until count, mask)
    val out = StringBuilder()
    for (run in runs) {
        // CRLF goes only between runs, never before the first or after the last.
        if (out.isNotEmpty()) out.append("\r\n")
        // Run bounds are inclusive: a run from 3 to 7 reads 5 characters.
        out.append(textPage.textPageGetText(run.first, run.last - run.first + 1).orEmpty())
    }
    return out.toString()
}
