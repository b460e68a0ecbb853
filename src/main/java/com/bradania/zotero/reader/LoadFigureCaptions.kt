package com.bradania.zotero.reader

import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.ocr.OcrFigureCaptions
import com.bradania.zotero.pdf.ocr.OcrTextLayer

/**
 * Loads the per-document figure-caption geometry index for [key] and [layer], using the
 * PDF file length as fingerprint and reading page geometry lazily through [doc]. Pages
 * without a display frame yield no geometry.
 */
internal suspend fun ReaderStructure.loadFigureCaptions(
    key: String,
    layer: OcrTextLayer,
    doc: OpenPdfDocument,
): OcrFigureCaptions.Found = OcrFigureCaptions.load(
    key = key,
    layer = layer,
    documentSize = pdfFile?.length() ?: 0L,
) { i -> doc.displayFrame(i)?.let { OcrFigureCaptions.PageGeometry.of(it) } }
