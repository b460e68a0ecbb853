package com.bradania.zotero.pdf

import com.bradania.zotero.core.CorePageGlyphs
import com.bradania.zotero.reading.SectionAnchor

import io.legere.pdfiumandroid.suspend.PdfPageKt
import io.legere.pdfiumandroid.suspend.PdfTextPageKt

/**
 * One page, scanned: its text, its assembled reading lines, its paint ops and
 * its bounding box.
 */
internal suspend fun scanPage(
    page: PdfPageKt,
    textPage: PdfTextPageKt,
    extracted: CorePageGlyphs?,
    probe: OpenPdfDocument,
    pageIndex: Int,
    sectionAnchors: List<SectionAnchor>,
    debug: (String) -> Unit,
): PageScan {
    val charCount = textPage.textPageCountChars()
    // A page with no characters returns the empty scan before the probe runs, so it gets no lines
    // or box.
    if (charCount <= 0) return PageScan.EMPTY
    val text = textPage.textPageGetText(0, charCount).orEmpty()
    // When the core glyphs are not usable, the probe has to supply what the
    // line engine reads from the page.
    val needsFallback = CoreLineAssembly.usable(extracted) == null
    val fallback = probe.probePage(page, textPage, needsFallback)
    // The lambdas run only if the line engine invokes them, so objects, glyphs and word boxes cost
    // nothing when unused.
    val assembled = CoreLineAssembly.pageLines(
        pageIndex,
        extracted,
        fallback?.styles,
        fallback?.lineRects,
        { readPageRotation(probe, page) ?: 0 },
        sectionAnchors,
        debug,
        { readGlyphClip(needsFallback, fallback, probe, textPage, page) },
        { readLines(textPage, debug, pageIndex) },
    )
    // A failure reading the bounding box is not fatal; the scan keeps a null box.
    val box = try {
        page.getPageBoundingBox()
    } catch (throwable: Throwable) {
        null
    }
    val pageBox = box?.let {
        PageBox.of(it.left, it.top, it.right, it.bottom)
    }
    return PageScan(
        lines = assembled.lines,
        rawText = text,
        paintedRects = fallback?.painted?.let { PaintOps.of(it) },
        pageBox = pageBox,
        throughCoreGlyphs = assembled.throughCoreGlyphs,
        characterGlyphs = assembled.characterGlyphs,
    )
}
