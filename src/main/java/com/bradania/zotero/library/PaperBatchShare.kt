package com.bradania.zotero.library

import android.content.Context
import androidx.compose.runtime.MutableState
import com.bradania.zotero.export.PaperBatch
import com.bradania.zotero.ui.PaperBatchLaunch
import com.bradania.zotero.util.shareFiles

/** Zip the batch result, clear the sharing flag and hand the zip to the share sheet. */
internal suspend fun paperBatchShare(
    result: PaperBatch.Outcome<*>,
    sharing: MutableState<Boolean>,
    context: Context,
) {
    val zip = PaperBatchLaunch.zip(result)
    // Cleared only after zipping, so the flag stays on while the zip is built, and cleared even
    // when no zip comes back.
    sharing.value = false
    if (zip != null) {
        // A share sheet that fails to open is ignored.
        runCatching { shareFiles(context, listOf(zip), "application/zip") }
    }
}
