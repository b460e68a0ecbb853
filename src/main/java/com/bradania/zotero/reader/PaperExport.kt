/*
 * Exports the open paper's files into the app's cache directory on the given coroutine scope, then
 * hands them to the share sheet. The busy flag is set while the export runs, and run returns early
 * while it is true. A failure shows a toast and shares nothing.
 */
package com.bradania.zotero.reader

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.util.shareFiles
import kotlinx.coroutines.CancellationException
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
     * Compose state, so any UI reading it recomposes when it changes; only this class can write
     * it.
     */
    var busy by mutableStateOf(false)
        private set

    fun run() {
        if (busy) return
        scope.launch {
            busy = true
            // A failure is logged and reported, and becomes an empty list so nothing is shared.
            // Cancellation clears busy and propagates.
            val files = try {
                controller.export.exportFiles(context.cacheDir)
            } catch (e: CancellationException) {
                busy = false
                throw e
            } catch (e: Exception) {
                Log.w("PaperExport", "Export failed", e)
                Toast.makeText(context, context.getString(R.string.archive_export_failed, e.javaClass.simpleName), Toast.LENGTH_SHORT).show()
                emptyList()
            }
            // Cleared before sharing, so the busy state ends on both success and failure.
            busy = false
            // An empty list, whether from a failure or an export with no files, skips both
            // analytics and sharing.
            if (files.isNotEmpty()) {
                Analytics.exportCompleted(Analytics.ExportKind.PACKAGE)
                Analytics.notesExported(controller.annotationCount, false)
                shareFiles(context, files)
            }
        }
    }
}
