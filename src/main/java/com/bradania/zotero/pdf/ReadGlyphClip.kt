package com.bradania.zotero.pdf

import io.legere.pdfiumandroid.suspend.PdfPageKt
import io.legere.pdfiumandroid.suspend.PdfTextPageKt

/**
 * The union glyph clip. With [withClip], the clip already built by the probe
 * is reused (null without a probe); otherwise it is scanned here through
 * pdfium.
 */
suspend fun readGlyphClip(withClip: Boolean, probed: OpenPdfDocument.ProbedPage?, document: OpenPdfDocument, tp: PdfTextPageKt, page: PdfPageKt): IntArray? =
    if (withClip) {
        // The probe's clip is reused; a missing probe gives null, not a scan.
        probed?.glyphClip
    } else {
        document.pdfium {
            // Without the probe, the clip is scanned from raw pointers inside document.pdfium.
            PdfiumProbe.glyphClip(PdfiumPointers.textPage(tp), PdfiumPointers.page(page))
        }
    }
