package com.bradania.zotero.reader

import android.content.Context
import com.bradania.zotero.export.FigureTableExtractor
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reading.ReadingItem

// Extracts the item's figure or table, using the app's cache directory.
internal suspend fun ReaderFigureExport.extractWithCache(
    doc: OpenPdfDocument,
    item: ReadingItem,
    isTable: Boolean,
    context: Context,
): FigureTableExtractor.Extract? =
    extractFor(doc, item, isTable, context.cacheDir)
