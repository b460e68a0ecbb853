package com.bradania.zotero.reader

import com.bradania.zotero.export.FigureTableExtractor
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.ui.AppPrefs
import java.io.File

/**
 * Writes the extract as a PNG: at 200 dpi for a copy, otherwise at the figure resolution from
 * Settings.
 */
internal suspend fun writePicture(
    doc: OpenPdfDocument,
    extract: FigureTableExtractor.Extract,
    copy: Boolean,
    file: File,
): File? =
    FigureTableExtractor.writePng(doc, extract, if (copy) 200 else AppPrefs.figureDpi, file)
