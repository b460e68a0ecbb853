package com.bradania.zotero.reader

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.util.shareFiles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One-shot export of the open paper's files, then the share sheet.
 */
class PaperExport(
    private val controller: ReaderController,
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * This is Compose state so the UI can reflect progress. Only this class writes it.
     */
    var busy by mutableStateOf(false)
        private set

    fun run() {
        if (busy) return
        scope.launch {
            busy = true
            // Any failure becomes an empty list. Nothing is then logged or shared, and no error is
            // shown.
            val files = runCatching { controller.export.exportFiles(context.cacheDir) }.getOrDefault(emptyList())
            // busy is cleared before the share sheet opens, so the export can be run again
            // afterwards.
            busy = false
            if (files.isNotEmpty()) {
                Analytics.exportCompleted(Analytics.ExportKind.PACKAGE)
                Analytics.notesExported(controller.annotationCount, false)
                shareFiles(context, files)
            }
        }
    }
}
