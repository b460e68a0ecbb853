package com.bradania.zotero.sync

import android.content.Context
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.util.causeChain
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroNotFoundException
import java.util.concurrent.CancellationException

/**
 * Decides whether a failed sync proves that a paper is really gone from Zotero, and if so drops
 * its row from the sync catalog.
 *
 * Both checks have to say yes. First, the failure itself has to carry a 404
 * ([ZoteroNotFoundException]) somewhere in its cause chain. Second, the item is fetched again, and
 * only another 404 confirms it. Any other answer, or an error while asking, leaves the paper alone.
 */
object PaperGone {

    /**
     * The live question: fetch the attachment again and treat only another 404 as gone.
     */
    suspend fun confirmed(
        error: Throwable?,
        client: ZoteroClient,
        attachmentKey: String,
        groupId: String?,
    ): Boolean = confirmed(error) {
        // Errors other than a 404 escape this block, and the overload below turns them into false.
        try {
            client.fetchItem(attachmentKey, groupId)
            // It answered as an item, so the key is not gone from Zotero.
            false
        } catch (_: ZoteroNotFoundException) {
            true
        }
    }

    /**
     * [confirmed], with the one external question injectable.
     */
    @Suppress("TooGenericExceptionCaught") // the swallow is the point, see below
    internal suspend fun confirmed(
        error: Throwable?,
        attachmentGone: suspend () -> Boolean,
    ): Boolean {
        // A null error or one with no 404 anywhere in its causes returns false before Zotero is
        // asked again, so the fetch is only made for a failure that already looks like a 404.
        if (notFound(error) == null) return false
        return try {
            // CancellationException is rethrown before the general catch, so a cancelled sync
            // stops instead of reading as "not gone".
            attachmentGone()
        } catch (cancelled: CancellationException) {
            // Never mask a cancellation.
            throw cancelled
        } catch (_: Exception) {
            // Unanswered is not confirmed.
            false
        }
    }

    /**
     * The full verdict, a confirmed 404 *and* forgetting it, so a file that fails for another reason
     * can never cost a catalog row, and a forgotten row can only follow from a proven one.
     */
    suspend fun confirmedAndForgotten(
        context: Context,
        client: ZoteroClient,
        userId: String,
        attachmentKey: String,
        groupId: String?,
        error: Throwable?,
    ): Boolean {
        // The catalog is touched only after both checks agree; any false leaves the row in place.
        if (!confirmed(error, client, attachmentKey, groupId)) return false
        forget(context, userId, attachmentKey)
        return true
    }

    /**
     * No check happens here, so callers must already hold a confirmed 404.
     */
    fun forget(context: Context, userId: String, fileId: String) {
        SyncCatalog(context, userId).remove(fileId)
        DiagnosticLog.record(
            "sync",
            "paper gone from Zotero, left the sync catalog file=$fileId",
        )
    }

    /** The [ZoteroNotFoundException] in any layer of the failure, however deeply it was wrapped. */
    private fun notFound(error: Throwable?): ZoteroNotFoundException? =
        error?.causeChain().orEmpty().filterIsInstance<ZoteroNotFoundException>().firstOrNull()
}
