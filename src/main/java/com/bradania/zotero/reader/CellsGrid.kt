package com.bradania.zotero.reader

import com.bradania.zotero.export.FigureTableExtractor
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.TableGrid

/** Reads the table's cells for the given extract. */
internal suspend fun cellsGrid(doc: OpenPdfDocument, extract: FigureTableExtractor.Extract): TableGrid =
    FigureTableExtractor.tableGrid(doc, extract)
