package com.bradania.zotero.ai

import android.content.Context
import com.bradania.zotero.ink.InkItemTable
import com.bradania.zotero.ink.InkSidecarRoundFailed
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.ink.InkSyncRound
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.CrashReporting
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.pdf.PdfPageHeights
import com.bradania.zotero.sync.PaperSyncGate
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.sync.syncContext
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.text.removeSuffix

/**
 * The process-wide [PaperCardSidecar.Push]: one queue for the process, one ink-sync round
 * behind it.
 *
 * An application-lifetime scope: a push runs whether or not whoever wrote the card is still
 * on screen.
 */
object AndroidPaperCardPush {

    /**
     * SupervisorJob keeps one failed push from cancelling the scope, so later pushes still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var queue: PaperCardPushQueue? = null

    @Synchronized
    fun queue(context: Context): PaperCardSidecar.Push {
        val app = context.applicationContext
        // Built once and reused for the process. It captures only the application context, so no
        // screen is kept alive by the queue.
        return queue ?: PaperCardPushQueue(scope) { target -> round(app, target) }.also { queue = it }
    }

    /** One ink-sync round for one paper. Round failures are logged and reported, not thrown. */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun round(app: Context, target: PaperCardSidecar.Target) {
        if (!AppPrefs.inkSyncEnabled) return
        val accountKey = AccountStore.activeId ?: return
        val client = ZoteroClient(app, accountKey)
        if (!client.isSignedIn) return
        // The catalog key is the file name minus a trailing ".pdf", e.g. "abc.pdf" becomes "abc".
        // The strip is case-sensitive, so "abc.PDF" is looked up unchanged.
        val entry = SyncCatalog(app, accountKey).entry(target.pdf.name.removeSuffix(".pdf")) ?: return
        val syncContext = entry.syncContext(client)

        // Holds the paper's sync gate across the whole round.
        PaperSyncGate.whileClosed(target.pdf, false) {
            val store = InkSidecarStore(target.pdf)
            val base = store.load()
            var doc: ByteArray? = null
            var table: InkItemTable? = null
            try {
                val outcome = PdfPageHeights.of(target.pdf).use { heights ->
                    InkSyncRound.run(
                        client, app, accountKey, syncContext, base,
                        readingShare = null, pageHeights = heights,
                    )
                }
                Analytics.syncSucceeded(Analytics.SyncScope.INK, Analytics.SyncTrigger.EDIT)
                table = outcome.itemTable
                doc = outcome.doc
            } catch (e: CancellationException) {
                // Rethrown so cancellation is neither logged nor reported as a sync failure.
                throw e
            } catch (e: Exception) {
                // A failed round still advances the doc for what it did upload.
                val partial = e as? InkSidecarRoundFailed
                // Unwraps the round wrapper so logs and analytics name the underlying exception
                // type.
                val real = partial?.cause ?: e
                val type = real.javaClass.simpleName
                DiagnosticLog.recordFailure("ink-sidecar", "card push failed", type)
                Analytics.syncFailed(real, Analytics.SyncScope.INK, Analytics.SyncTrigger.EDIT)
                if (Analytics.warrantsCrashReport(real)) {
                    CrashReporting.capture(real, tags = mapOf("area" to "ink_sync"))
                }
                table = partial?.itemTable
                doc = partial?.doc
            }
            val advanced = doc
            // Skips the commit when nothing came back or the bytes equal what was loaded.
            if (advanced != null && !advanced.contentEquals(base)) {
                store.commitRound(base, advanced)
            }
            // Commits the item table this round learned, only once a doc came back.
            if (advanced != null) {
                table?.commit()
            }
            true
        }
    }
}
