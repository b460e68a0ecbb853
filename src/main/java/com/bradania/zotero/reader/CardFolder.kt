package com.bradania.zotero.reader

import android.content.Context
import com.bradania.zotero.export.ExportZip
import com.bradania.zotero.export.freshDirectory
import java.io.File

/**
 * A fresh folder under the cache's "export" directory for a single figure. The export directory is
 * pruned before the new folder is created.
 */
internal fun cardFolder(context: Context): File =
    freshDirectory(
        File(context.cacheDir, "export").also { cache ->
            ExportZip.prune(cache, ReaderFigureExport.PRUNED_PREFIXES)
        },
        "BradaniaFigure",
    ).apply { mkdirs() }
