package com.bradania.zotero.reader

import com.bradania.zotero.export.ExportZip
import java.io.File

/** Prunes the export directory of folders with the reader's prefixes. */
internal fun pruneExport(exportDir: File) {
    // Same prefixes as cardFolder uses, so both prune the same folders.
    ExportZip.prune(exportDir, ReaderFigureExport.PRUNED_PREFIXES)
}
