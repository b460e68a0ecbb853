package com.bradania.zotero.sync

import android.content.Context
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.annotations.pendingPushCount
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import java.io.File
import org.json.JSONObject

/** What this device holds that the library has not received yet, read from the sidecars on disk. */
object UnsentOnDevice {

    /** Whether the annotation sidecar [sidecar] still owes rows; a missing or unreadable one owes none. */
    fun annotationsOwed(sidecar: File): Boolean =
        sidecar.isFile && runCatching { pendingPushCount(JSONObject(sidecar.readText())) > 0 }.getOrDefault(false)

    /** How many cached papers of [accountId] still owe annotations or, under the ink setting, ink. */
    fun papers(context: Context, accountId: String): Int {
        val files = AccountStore.filesDir(context, accountId)
        return SyncCatalog(context, accountId).entries().count { entry ->
            val pdf = File(files, "${entry.fileId}.pdf")
            pdf.exists() && (annotationsOwed(AnnotationSidecarStore.sidecarFor(pdf)) || inkOwed(pdf))
        }
    }

    /** Whether the ink sidecar beside [pdf] holds handwriting to send; unreadable counts as none. */
    private fun inkOwed(pdf: File): Boolean = InkSidecarStore.sidecarFor(pdf).let { file ->
        file.exists() && runCatching {
            InkSidecarStore.holdsHandwriting(JSONObject(file.readText()), AppPrefs.inkSyncEnabled)
        }.getOrDefault(false)
    }
}
