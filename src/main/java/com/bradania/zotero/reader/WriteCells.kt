package com.bradania.zotero.reader

import com.bradania.zotero.export.Csv
import com.bradania.zotero.pdf.TableGrid
import java.io.File

/** Writes the table's rows to [file] as CSV. */
internal fun writeCells(file: File, grid: TableGrid) {
    // writeBytes replaces any existing content of the file rather than appending.
    file.writeBytes(Csv.bytes(grid.rows))
}
