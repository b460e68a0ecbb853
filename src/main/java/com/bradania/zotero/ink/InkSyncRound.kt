package com.bradania.zotero.ink

import android.content.Context
import com.bradania.zotero.annotations.ZoteroSortIndex
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.sync.SyncFailureKind
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroSyncContext
import java.util.concurrent.CancellationException

/**
 * One file-level Ink sync round: the child item sync and the parent sidecar sync,
 * run together.
 */
object InkSyncRound {
    /**
     * [pageHeights] is only passed to the child item sync.
     * Cancellation propagates. If the sidecar sync throws, the error is rethrown as is
     * when the document came back unchanged, and otherwise wrapped in
     * [InkSidecarRoundFailed] together with the folded document and the unsent table.
     *
     * [bypassErasureBreaker] is passed through to the parent
     * [com.bradania.zotero.ink.InkSyncEngine] only; the child-item sync does not receive it.
     */
    suspend fun run(
        client: ZoteroClient,
        appContext: Context,
        accountId: String,
        context: ZoteroSyncContext,
        local: ByteArray,
        readingShare: InkSyncEngine.ReadingStateShare?,
        bypassErasureBreaker: Boolean = false,
        syncItems: Boolean = true,
        pageHeights: ZoteroSortIndex.PageHeights = ZoteroSortIndex.PageHeights.NONE,
    ): InkSyncEngine.Outcome {
        val stateStore = InkSyncStateStore(appContext, accountId)
        // Stays the local bytes when items are skipped or their sync throws; otherwise the sidecar
        // syncs the item sync's output.
        var doc = local
        var unsentTable: InkItemTable? = null
        var firstItemError: Throwable? = null
        val itemsNote =
            if (syncItems) {
                try {
                    val result = ZoteroInkItemSync(
                        client, context.attachmentKey, context.groupId, stateStore, pageHeights
                    ).sync(local)
                    doc = result.doc
                    // An unchanged document commits the item table right away; a changed
                    // one hands the table on uncommitted.
                    if (doc.contentEquals(local)) result.table.commit() else unsentTable = result.table
                    DiagnosticLog.record(
                        "ink-items",
                        "${context.attachmentKey} ${result.report.debugLine}"
                    )
                    // Set even when the item sync returns normally, so a partial item failure
                    // still reaches the outcome.
                    firstItemError = result.report.firstError
                    result.report.debugLine
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    DiagnosticLog.recordFailure(
                        "ink-items",
                        "sync failed",
                        e.javaClass.simpleName
                    )
                    firstItemError = e
                    "ink items ✗ ${e.message?.take(40) ?: e.javaClass.simpleName}"
                }
            } else {
                null
            }
        // With the setting off the sidecar is skipped, but the round is still recorded.
        if (!AppPrefs.inkSyncEnabled) {
            DiagnosticLog.record("ink-sidecar", "skip: setting off")
            val outcome =
                InkSyncEngine.Outcome(doc, false, listOfNotNull(itemsNote, "sidecar off").joinToString(" · "),
                    itemTable = unsentTable, itemsUnsent = firstItemError)
            noteStanding(stateStore, context.attachmentKey, local, outcome, syncItems)
            return outcome
        }
        // No parent when itemKey is null, blank or equal to the attachment key; the transport then
        // gets null.
        val parentKey = context.itemKey?.takeIf { it.isNotBlank() && it != context.attachmentKey }
        DiagnosticLog.record(
            "ink-sidecar",
            "start ${context.attachmentKey} parent=${if (parentKey == null) "none" else "child"} group=${context.groupId ?: "user"}"
        )
        val outcome = try {
            InkSyncEngine(
                ZoteroInkTransport(client, context.attachmentKey, parentKey, context.groupId, state = stateStore),
                context.attachmentKey, stateStore, readingShare,
            ).sync(InkSyncEngine.Input(doc, bypassErasureBreaker = bypassErasureBreaker))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DiagnosticLog.recordFailure("ink-sidecar", "sync failed", e.javaClass.simpleName)
            // Marks the round broken before rethrowing, keyed to the original local bytes, so the
            // failure is on record whichever exception leaves.
            stateStore.noteBrokenRound(context.attachmentKey, local)
            // An unchanged document has nothing to hand back; otherwise the folded
            // document and the unsent table travel with the failure.
            if (doc.contentEquals(local)) throw e
            throw InkSidecarRoundFailed(doc, e, unsentTable)
        }
        if (outcome.readOnly) {
            DiagnosticLog.recordFailure("ink-sidecar", "push refused: read-only", context.attachmentKey)
        } else {
            DiagnosticLog.record("ink-sidecar", "done pushed=${outcome.pushed} ${outcome.message}")
        }
        // The engine's outcome takes the item table and item error, and its message is prefixed by
        // the items note, e.g. "<items note> · <sidecar message>", or just the sidecar message
        // when items were skipped.
        val merged = outcome.copy(
            message = listOfNotNull(itemsNote, outcome.message).joinToString(" · "),
            itemTable = unsentTable, itemsUnsent = firstItemError,
        )
        noteStanding(stateStore, context.attachmentKey, local, merged, syncItems)
        return merged
    }

    /**
     * Records the round in [store]. When the item sync failed with an error that clears
     * on its own and the sidecar was not held back, the round is recorded as broken.
     */
    private fun noteStanding(store: InkSyncStateStore, key: String, local: ByteArray,
            outcome: InkSyncEngine.Outcome, ranItems: Boolean) {
        val itemsDown = outcome.itemsUnsent?.let { SyncFailureKind.of(it).clearsOnItsOwn } == true
        val unanswered = outcome.readOnly || outcome.erasureHold != null ||
            outcome.remoteDeleted || outcome.heldForNewerSchema
        // Item failures that clear on their own mark the round broken only when the sidecar gave a
        // real answer; a read-only, erasure-held, remotely deleted or newer-schema outcome is
        // recorded as a normal round.
        if (itemsDown && !unanswered) store.noteBrokenRound(key, local)
        else store.noteRound(key, local, outcome.doc, outcome.leftUnsent, ranItems)
    }
}
