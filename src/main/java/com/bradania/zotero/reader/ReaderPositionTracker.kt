package com.bradania.zotero.reader

import android.content.Context

import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.ink.InkSyncEngine
import com.bradania.zotero.ink.InkSyncRound
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.sync.ClosingInkRound
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.ZoteroSyncContext

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One document's reading-position concerns: the on-device last page,
 * recent-documents + progress, and the Zotero remote reading-position sync
 * (follow / push).
 *
 * Page-position hooks (page count, current page, jump) come in as lambdas so
 * the tracker holds no reference to the pdfium-owning viewmodel class. The two
 * app-wide sync-toggle reads stay inline ([AppPrefs]). A mirror tab keeps no
 * doc-prefs key and no remote position sync.
 */
internal class ReaderPositionTracker(
    private val scope: CoroutineScope,
    private val syncContext: ZoteroSyncContext?,
    private val appContext: Context?,
    // Source file for the closing ink round that carries the reading position.
    private val pdfFile: File?,
    mirror: Boolean,
    private val ink: InkDocModel,
    private val pageCount: () -> Int,
    private val currentPage: () -> Int,
    private val jumpToPage: (Int) -> Unit,
    /** True while ink sync is suspended for this doc; the closing round is
     *  then skipped. Read inside flushReadingPosition. */
    private val inkSyncSuspended: () -> Boolean,
) {
    private companion object {
        /**
         * Swiping 3→4→5 within 4 s pushes only page 5, and only if the user is still on it.
         */
        const val POSITION_PUSH_DEBOUNCE_MS = 4_000L
        // Outlives the reader scope so close-time rounds and pushes still complete.
        val closeScope =
            CoroutineScope(SupervisorJob() + Dispatchers.Main)
    }
    // Per-doc prefs key: the file name, or null for a mirror tab.
    private val docPrefsKey = if (mirror) null else pdfFile?.name

    // Remote reading-position sync through the Zotero client; null for a
    // mirror tab or without a sync context.
    private val readingPosition: ReadingPositionSync? =
        if (!mirror && appContext != null && syncContext != null) {
            ReadingPositionSync(appContext, syncContext.client)
        } else null
    private var positionPushJob: Job? = null
    // Set when the page moves; the closing ink round carries the position
    // and clears it, as does any sidecar round that already carried it.
    private var readingPositionDirty = false
    // Last page known to agree with the server, from a pull or a push; a push
    // of this page is skipped.
    private var agreedRemotePage: Int? = null
    // Debounce a dwell (not every swipe) so pages passed in transit don't
    // register as read.
    private var dwellJob: Job? = null
    private val visitDwellMs = 1500L

    fun noteOpened() {
        syncContext?.let { ReadingStateStore.recordOpen(it.documentId) }
    }

    /** The on-device last page for this document (0 if none). The Zotero
     *  server position is followed separately by [pullRemote]. */
    fun resumePageIndex(): Int =
        syncContext?.let { ReadingStateStore.resumePageIndex(it.documentId) }
            ?: docPrefsKey?.let(AppPrefs::lastPage)
            ?: 0

    fun pageChanged(index: Int) {
        val count = pageCount()
        docPrefsKey?.let { AppPrefs.updateLastPage(it, index) }
        // recordPosition needs a positive count; before the page count is known, only the prefs
        // key is updated.
        if (syncContext != null && count > 0) {
            ReadingStateStore.recordPosition(syncContext.documentId, index, count)
            // Mark dirty at the swipe, flush at the next closing round.
            readingPositionDirty = true
        }
        restartVisitDwell(index)
        // No push is scheduled while the page count is unknown.
        if (count > 0) schedulePositionPush(index)
    }

    /** Dwell-debounce a page VISIT (not the swipe) for this document: a page
     *  still on-screen after [visitDwellMs] counts as read; a fling past it
     *  doesn't. Nothing is recorded without a sync context. */
    private fun restartVisitDwell(index: Int) {
        // Cancelled before the context check, so only the latest page's dwell can ever fire.
        dwellJob?.cancel()
        val context = syncContext ?: return
        dwellJob = scope.launch {
            delay(visitDwellMs)
            recordVisit(context, index)
        }
    }

    private fun recordVisit(context: ZoteroSyncContext, index: Int) {
        val count = pageCount()
        // Without a page count no visit is recorded.
        if (count <= 0) return
        ReadingStateStore.recordVisit(context.documentId, index, count)
    }

    // --- Ink closing round ----------------------------------------------------

    /** A sync round already carried the reading position, so the closing
     *  round need not. */
    fun sidecarRoundCarriedPosition() {
        readingPositionDirty = false
    }

    /** Runs a closing ink round that carries the reading position, when the
     *  position is dirty, ink sync is on and not suspended, and the doc is not
     *  in a group library. */
    private fun flushReadingPosition() {
        val context = syncContext ?: return
        val appCtx = appContext ?: return
        // Ink sync off or suspended leaves the dirty flag set.
        if (!readingPositionDirty || !AppPrefs.inkSyncEnabled || inkSyncSuspended()) return
        // Group-library documents never get a closing round.
        if (context.groupId != null) return
        val file = pdfFile ?: return
        val inkDoc = ink.doc ?: return
        val store = InkSidecarStore(file)
        // Cleared before the launch, so a second close or a later sidecar round finds nothing to
        // flush; a failed round is not retried.
        readingPositionDirty = false
        closeScope.launch {
            try {
                // The ink round runs on Default because closeScope dispatches on Main.
                withContext(Dispatchers.Default) {
                    ClosingInkRound.run(file, inkDoc, ClosingInkRound.Sidecar.of(store)) { readBack ->
                        // Reading-share round; its doc is kept only when no
                        // erasure hold is reported.
                        val round = InkSyncRound.run(
                            client = context.client,
                            appContext = appCtx,
                            accountId = context.client.userId,
                            context = context,
                            local = readBack,
                            readingShare = InkSyncEngine.readingShare(context.documentId, null),
                        )
                        round.doc.takeIf { round.erasureHold == null }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation still propagates; the catch-all below would otherwise
                // swallow it.
                throw e
            } catch (e: Throwable) {
                // Best-effort: failures of the closing round are ignored.
            }
        }
    }

    // --- Reading-position sync --------------------------------------------------

    /** Pulls the remote position and jumps to it only when the user is still
     *  on the page shown at the call and the remote page is in range. */
    fun pullRemote() {
        val context = syncContext ?: return
        val sync = readingPosition ?: return
        // Captured before the launch, so a swipe during the network pull suppresses the jump.
        val pageAtOpen = currentPage()
        scope.launch {
            val remotePage = sync.pull(context)
            // Without a remote page, fall back to the last page seen for this doc.
            agreedRemotePage = remotePage ?: sync.lastSeenPage(context)
            if (remotePage == null) return@launch
            val count = pageCount()
            // The jump needs a valid index: with 10 pages only 0..9 qualify, and a count of 0
            // never jumps.
            if (currentPage() == pageAtOpen && remotePage != pageAtOpen &&
                remotePage in 0 until count
            ) {
                jumpToPage(remotePage)
                ReadingStateStore.recordPosition(context.documentId, remotePage, count)
            }
        }
    }

    /** Debounced push after a dwell on [index]; the agreed page is never
     *  pushed again. */
    private fun schedulePositionPush(index: Int) {
        val sync = readingPosition ?: return
        val context = syncContext ?: return
        positionPushJob?.cancel()
        // The pending push is cancelled first, so returning to the agreed page also drops a push
        // queued for another page.
        if (index == agreedRemotePage) return // moved off then back to the agreed
        positionPushJob = scope.launch {
            delay(POSITION_PUSH_DEBOUNCE_MS)
            // Re-check at fire time — the user may have settled back on the
            // agreed page during the debounce (else we'd push a no-op PUT).
            if (index == agreedRemotePage) return@launch
            // Guard against a stale job (or rapid flush-then-push): only push if
            // this page is still where the user is.
            if (index != currentPage()) return@launch
            pushReadingPosition(sync, context, index)
        }
    }

    /**
     * With no page from the push, agreedRemotePage keeps its value, so a later push of the same
     * page is not skipped.
     */
    private suspend fun pushReadingPosition(sync: ReadingPositionSync, context: ZoteroSyncContext, index: Int) {
        sync.push(context, index)?.let {
            agreedRemotePage = it
            // The server kept a different page; record it locally.
            val count = pageCount()
            if (it != index && count > 0) ReadingStateStore.recordPosition(context.documentId, it, count)
        }
    }

    /** Flush a pending dwell position on close so the last page of a session
     *  isn't lost to the debounce. */
    private fun flushRemoteReadingPosition() {
        // Cancelled first so the debounced job and this flush never both push the same page.
        positionPushJob?.cancel()
        val sync = readingPosition ?: return
        val context = syncContext ?: return
        val index = currentPage()
        if (pageCount() > 0 && index != agreedRemotePage) {
            // Own scope: the reader's scope is cancelled on close.
            closeScope.launch { pushReadingPosition(sync, context, index) }
        }
    }

    /** Fires on back-out / dismissal — record the current page and cut any
     *  pending dwell debounce before the runtime tears down (a leave inside
     *  [visitDwellMs] must not drop its visit). */
    fun close() {
        // Only a dwell still pending is recorded; it is cancelled before recording so the visit is
        // counted once. The page recorded is the current one, not the index the dwell was started
        // for.
        if (dwellJob?.isActive == true) {
            dwellJob?.cancel()
            syncContext?.let { context ->
                val count = pageCount()
                if (count > 0) {
                    ReadingStateStore.recordVisit(context.documentId, currentPage(), count)
                }
            }
        }
        // Carry the final reading position on a closing round.
        flushReadingPosition()
        // Flush a pending dwell position — the one the debounce owns.
        flushRemoteReadingPosition()
    }

}
