package com.bradania.zotero.reader

import android.content.Context
import com.bradania.zotero.export.BatchPaper
import com.bradania.zotero.export.FigureTableExtractor
import java.io.File

/** Writes the paper's figures and tables at [dpi] and returns the result with its file. */
internal suspend fun ReaderFigureExport.paperResult(
    context: Context,
    paper: BatchPaper,
    dpi: Int,
    labels: FigureTableExtractor.IndexLabels,
): Pair<FigureTableExtractor.Result, File> =
    writePaper(context, paper, dpi, labels)
