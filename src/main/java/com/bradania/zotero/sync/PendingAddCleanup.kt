package com.bradania.zotero.sync

import android.content.Context
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.zotero.ZoteroClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Deletes a pending PDF add's partially-created item (the stored
 * `documentId`), discards its uploaded file and, for a WebDAV add, removes
 * its uploaded WebDAV file, then clears the pending record.
 */
object PendingAddCleanup {
    enum class Trigger(val wire: String) {
        /** Cleanup at app launch. */
        LAUNCH("launch"),
        /** Cleanup after a failed add. */
        FAILURE("failure"),
    }

    /**
     * No-op if nothing is pending. Cancellation-safe: the cleanup runs under
     * NonCancellable. Failures are reported to analytics, not thrown.
     */
    suspend fun run(client: ZoteroClient, context: Context, trigger: Trigger, pending: PendingAddStore.Pending? = PendingAddStore(context, client.userId).pending) {
        // A null argument means nothing is pending, so there is nothing to delete or report.
        val slot = pending ?: return
        // Runs NonCancellable so a cancelled caller cannot stop midway and leave the item deleted
        // but the record still set.
        withContext(NonCancellable) {
            val store = PendingAddStore(context, client.userId)
            try {
                client.deleteItemPermanently(slot.id, slot.groupId)
                slot.fileId?.let { PdfDownloads.discardUploaded(client, context, it) }
                if (slot.isWebDav) {
                    slot.attachmentKey?.let { WebDavAccounts.removeUploaded(context, client.userId, it) }
                }
                // Reached only if every step succeeded, so a failure keeps the record for a later
                // run to retry. clear() leaves a record that now names a different item.
                store.clear(slot.id)
                Analytics.pdfAddOrphanCleanup(trigger.wire, "deleted")
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not reported as a failed cleanup.
                throw e
            } catch (e: Exception) {
                Analytics.pdfAddOrphanCleanup(trigger.wire, "failed")
            }
        }
    }
}
