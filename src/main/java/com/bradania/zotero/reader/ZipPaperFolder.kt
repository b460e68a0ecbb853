package com.bradania.zotero.reader

import com.bradania.zotero.export.ExportZip
import com.bradania.zotero.export.FigureTableExtractor
import java.io.File

internal fun zipPaperFolder(result: FigureTableExtractor.Result, root: File): File {
    // The zip takes the folder's name, e.g. folder "paper" becomes root/paper.zip.
    val zip = ExportZip.zipFolder(result.dir, File(root, "${result.dir.name}.zip"))
    // Only the .zip is kept; the folder it was built from is removed.
    result.dir.deleteRecursively()
    return zip
}
