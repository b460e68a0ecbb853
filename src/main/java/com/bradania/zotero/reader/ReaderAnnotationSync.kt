package com.bradania.zotero.reader

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.R
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationSyncEngine
import com.bradania.zotero.annotations.MarginStampCleanup
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.InkDeviceRecord
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.InkSidecarRoundFailed
import com.bradania.zotero.ink.InkSyncEngine
import com.bradania.zotero.ink.NoteInkRound
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.CrashReporting
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.sync.PaperGone
import com.bradania.zotero.sync.SyncFailureKind
import com.bradania.zotero.sync.SyncSummary
import com.bradania.zotero.sync.UnsentWork
import com.bradania.zotero.zotero.ZoteroSyncContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the reader's annotation round and tablet-ink round, coalesces sync
 * requests that arrive while a round is running into one follow-up, schedules
 * retries, and exposes the outcome as [status].
 *
 * Everything that touches reader state is reported back through the callbacks
 * rather than reached for from here.
 */
internal class ReaderAnnotationSync(
    private val scope: CoroutineScope,

    /** null = no Zotero sync for this document (rounds are no-ops). */
    private val syncContext: ZoteroSyncContext?,

    /** Used for localized status lines; null falls back to plain text. */
    private val appContext: Context?,

    /** A mirrored reader never runs anchor work or [syncAndWait]. */
    private val mirror: Boolean,

    /** The open document's annotations. */
    internal val annotations: AnnotationDocModel,

    /** The tablet-ink sidecar for this document. */
    private val ink: InkDocModel,

    private val anchoring: ReaderAnchoring,

    /** Pushes the view's highlights into the document model. */
    private val onAnnotationsChanged: suspend () -> Unit,

    /** Runs after anchor or margin-stamp work changed the document. */
    private val onHistoryChanged: () -> Unit,

    /** Runs when the ink document changed and the view must redraw it. */
    private val onInkChanged: () -> Unit,

    /** Runs right after every successful ink round. */
    private val onInkRoundDone: () -> Unit,

    /**
     * Adopts an annotation round's outcome; the second argument performs the
     * adoption itself.
     */
    private val adoptPass: suspend (
        AnnotationSyncEngine.Outcome,
        suspend () -> Unit,
    ) -> Unit = defaultAdoptPass(),

    /** The annotation round against the open item. */
    internal val annotationPass: suspend (
        ZoteroSyncContext,
        ByteArray,
        Boolean,
    ) -> AnnotationSyncEngine.Outcome = defaultAnnotationPass(appContext),

    /** The ink round against the open item; null means no ink round. */
    private val inkRound: (
        suspend (
            ZoteroSyncContext,
            ByteArray,
            Boolean,
        ) -> InkSyncEngine.Outcome
    )? = if (appContext != null) defaultInkRound(appContext) else null,
) {
    /** Sync is possible when there is a Zotero context and the annotations persist. */
    val enabled: Boolean
        get() = syncContext != null && annotations.persistent

    /** The status line of the last or running round. */
    var status by mutableStateOf<SyncStatus?>(null)
        private set

    // Dispatcher the rounds run on.
    private val work = Dispatchers.Default

    /** True while a round is running. */
    private var syncing = false

    /** A sync was requested mid-round: run ONE follow-up after it finishes. */
    private var syncQueued = false

    /** Whether any request queued mid-round asked for a refused-retry round. */
    private var queuedRetryRefused = false

    /** Re-runs the sync after failed or incomplete rounds. */
    internal val retry = SyncRetryScheduler(scope, appContext) {
        sync(triggeredByRetry = true, trigger = Analytics.SyncTrigger.RETRY)
    }

    /** Reanchoring summary, prepended to the next clean round's detail. */
    private var reanchorLine: String? = null
    private var anchorJob: Job? = null

    /** Work from the last round that did not reach the server, or null. */
    var leftUnsent: Analytics.SyncFailure? = null
        private set

    /** The last round (or its ink round) threw. */
    var passThrew = false
        private set

    /** Lets the next ink round go past the erasure breaker once. */
    private var bypassErasureBreaker = false

    /** The ink erasure hold waiting for the user's decision, if any. */
    var inkErasureHold by mutableStateOf<InkSyncEngine.ErasureHold?>(null)
        private set

    /** The user chose to keep local ink: no more ink rounds. */
    var inkSuspended = false
        private set

    fun post(status: SyncStatus) {
        this.status = status
    }

    /**
     * Starts a sync round. A request arriving while a round runs is queued and
     * runs once as a follow-up after it.
     */
    fun sync(
        triggeredByRetry: Boolean = false,
        trigger: Analytics.SyncTrigger = if (triggeredByRetry) Analytics.SyncTrigger.RETRY else Analytics.SyncTrigger.EDIT,
        retryRefused: Boolean = trigger == Analytics.SyncTrigger.MANUAL,
    ) {
        // With no sync context or no loaded document the request is dropped, and status is left as
        // it was.
        val ctx = syncContext ?: return
        if (annotations.doc == null) return
        // A request arriving mid-round only sets flags. Any number of such requests collapse into
        // one follow-up, and if any of them asked for a refused-retry round, the follow-up does
        // too.
        if (syncing) {
            syncQueued = true
            queuedRetryRefused = queuedRetryRefused || retryRefused
            return
        }
        // Any request not made by the scheduler restarts its retry sequence.
        if (!triggeredByRetry) retry.reset()
        syncing = true
        // The in-progress status is posted before launch, so it shows even when the coroutine
        // starts later.
        status = SyncStatus(running = true)
        scope.launch {
            val tally = PassTally()
            try {
                runPasses(ctx, trigger, retryRefused, tally)
            } catch (c: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope is not recorded as a failed
                // round. The finally block still clears syncing.
                throw c
            } catch (e: Throwable) {
                // The round threw as a whole: its outcome is unknown, so treat
                // it as failed with work still owed.
                tally.failed = true
                tally.leaveUnsent(Analytics.SyncFailure(Analytics.FailureReason.UNKNOWN))
                tally.failureKind = SyncFailureKind.OTHER
                // Without a Context, the detail is the exception message cut to 80 characters, or
                // null when there is no message.
                tally.detail = appContext?.let { ctx2 ->
                    SyncSummary.failed(ctx2, e, SyncFailureKind.OTHER, pending = true)
                } ?: e.message?.take(80)
                DiagnosticLog.recordFailure(
                    "sync", "pass outcome not taken on", e.javaClass.simpleName,
                )
                CrashReporting.capture(e, mapOf("area" to "annotation_sync", "step" to "adopt"))
            } finally {
                publishStatus(tally)
            }
            // A paper gone from Zotero is not retried.
            if (tally.gone) retry.noteOutcome(
                threw = false,
                pushFailures = 0,
                hasPendingWork = false,
                permanentFailures = 1,
            )
            else retry.noteOutcome(
                threw = tally.failed,
                pushFailures = tally.unsentWrites,
                hasPendingWork = annotations.pendingPushCount > 0,
                permanentFailures = tally.refusedWrites,
                failure = tally.failureKind,
                linePushFailures = tally.linePushFailures,
                inkOwed = tally.inkOwed,
            )
            // The follow-up runs after publishStatus has cleared syncing, so this sync() call
            // starts straight away rather than queueing again.
            if (syncQueued) {
                syncQueued = false
                // Copied to a local before the field is reset, because the follow-up call reads
                // the value after the reset.
                val queuedRetryRefused = queuedRetryRefused
                this@ReaderAnnotationSync.queuedRetryRefused = false
                // triggeredByRetry = true keeps the follow-up from resetting the retry scheduler
                // state that was just recorded.
                sync(
                    triggeredByRetry = true,
                    trigger = Analytics.SyncTrigger.EDIT,
                    retryRefused = queuedRetryRefused,
                )
            } else if (!tally.failed) {
                // Anchor backfill runs only after a clean round that has no follow-up waiting.
                backfillAnchors(build = false)
            }
        }
    }

    private class PassTally {
        var detail: String? = null
        var failed = false
        var gone = false
        var unsentWrites = 0
            private set
        var refusedWrites = 0
            private set
        var linePushFailures = 0
            private set
        var failureKind: SyncFailureKind? = null
        var inkOwed = false
        var inkThrew = false
        var thrown: Throwable? = null
        var unsent: Analytics.SyncFailure? = null
            private set

        fun countWrites(report: AnnotationSyncEngine.Report) {
            unsentWrites = report.unsentWrites
            refusedWrites = report.refusedWrites
            linePushFailures = report.linePushFailures
        }

        /** Keeps the first unsent reason of the round. */
        fun leaveUnsent(what: Analytics.SyncFailure?) {
            // Later calls in the same round are ignored.
            if (unsent == null) unsent = what
        }
    }

    private fun publishStatus(tally: PassTally) {
        // A paper gone from Zotero leaves nothing unsent. Its round still counts as failed in
        // status.
        leftUnsent = if (tally.gone) null else tally.unsent
        passThrew = tally.failed || tally.inkThrew
        // Only a classified failure, meaning any kind but OTHER, is shown as a condition.
        val condition = tally.failed &&
            tally.failureKind != null && tally.failureKind != SyncFailureKind.OTHER
        status = SyncStatus(
            running = false,
            failed = tally.failed,
            detail = tally.detail,
            calm = condition,
        )
        // syncing is cleared last, after status and leftUnsent are set. awaitSyncIdle and
        // syncAndWait poll this flag, so they always read the finished round's values.
        syncing = false
    }

    private suspend fun runPasses(
        ctx: ZoteroSyncContext,
        trigger: Analytics.SyncTrigger,
        retryRefused: Boolean,
        tally: PassTally,
    ) {
        // ── Annotation round.
        val annotationCapture = annotations.beginSync()
        try {
            val result = try {
                // A null capture throws here, so it takes the same failure path as a failed round.
                val booted = annotationCapture
                    ?: error("annotations not loaded")
                // The round itself runs on [work]. Adoption and callbacks afterwards run on the
                // scope's dispatcher.
                Result.success(withContext(work) { annotationPass(ctx, booted, retryRefused) })
            } catch (c: CancellationException) {
                throw c
            } catch (t: Throwable) {
                Result.failure(t)
            }
            val annotationFailure = result.exceptionOrNull()
            if (annotationFailure == null) {
                val outcome = result.getOrThrow()
                adoptPass(outcome, FinishSyncStep(this@ReaderAnnotationSync, outcome)::invoke)
                onAnnotationsChanged()
                val rep = outcome.report
                tally.detail = appContext?.let {
                    SyncSummary.annotations(
                        it,
                        rep,
                        ctx.groupId,
                        pendingAfter = annotations.pendingPushCount > 0,
                    )
                } ?: rep.debugLine
                tally.countWrites(rep)
                Analytics.syncCompleted(
                    rep.pushFailures,
                    rep.permanentPushFailures,
                    Analytics.SyncScope.ANNOTATIONS,
                    trigger,
                    Analytics.SyncCounts(
                        pulled = rep.pulled,
                        pushed = rep.created + rep.updated + rep.deleted,
                        conflicts = rep.conflicts,
                        pending = annotations.pendingPushCount,
                    ),
                    rep.linePushFailures,
                    rep.firstPushStatus,
                )
                // leaveUnsent keeps the first reason, so an annotation reason recorded here wins
                // over any later ink reason.
                tally.leaveUnsent(UnsentWork.annotations(annotations.pendingPushCount, rep))
            } else {
                tally.failed = true
                val e = annotationFailure
                val failureKind = SyncFailureKind.of(e)
                tally.failureKind = failureKind
                tally.thrown = e
                tally.detail = if (appContext != null) {
                    SyncSummary.failed(
                        appContext,
                        e,
                        failureKind,
                        pending = annotations.pendingPushCount > 0,
                    )
                } else {
                    e.message?.take(80)
                }
                Analytics.syncFailed(e, Analytics.SyncScope.ANNOTATIONS, trigger)
                // Whether the failure means the paper was removed from Zotero.
                tally.gone =
                    if (appContext != null) PaperGone.confirmedAndForgotten(
                        appContext,
                        ctx.client,
                        userId = ctx.client.userId,
                        attachmentKey = ctx.attachmentKey,
                        groupId = ctx.groupId,
                        e,
                    )
                    else PaperGone.confirmed(e, ctx.client, ctx.attachmentKey, ctx.groupId)
                // A paper confirmed gone is expected, so it is not sent to crash reporting.
                if (!tally.gone && com.bradania.zotero.observability.Analytics.warrantsCrashReport(e)) {
                    CrashReporting.capture(e, mapOf("area" to "annotation_sync"))
                }
                if (!tally.gone) tally.leaveUnsent(UnsentWork.thrown(e))
            }
        } finally {
            // The capture is released whether or not the pass adopted.
            annotations.abortSync()
        }

        // ── Note ink: best-effort, a failure here does not stop the ink round.
        if (!tally.gone && inkRound != null) {
            // Note-ink preparation swallows every error except cancellation, so it never blocks
            // the ink round below.
            NoteInkRound.of(annotations.doc)?.let { round ->
                try {
                    if (ink.prepareNotes(round)) onInkChanged()
                } catch (c: CancellationException) {
                    throw c
                } catch (_: Throwable) {
                }
            }
        }

        // ── Ink round.
        val inkDoc = ink.doc
        val inkRound = inkRound
        if (inkDoc != null && inkRound != null) {
            // Ink kept local by the user is reported as work not sent.
            if (inkSuspended && !tally.gone) {
                // Suspended ink still counts as work not sent on every round until something
                // resets inkSuspended.
                tally.leaveUnsent(Analytics.SyncFailure(Analytics.FailureReason.UNKNOWN))
            }
            if (!inkSuspended && !tally.gone) {
                // The bypass is read before the round and cleared only when the round succeeds, so
                // a failed ink round keeps it for the next attempt.
                val breakErasure = bypassErasureBreaker
                val inkResult: Result<InkSyncEngine.Outcome> =
                    try {
                        Result.success(withContext(work) { inkRound(ctx, inkDoc, breakErasure) })
                    } catch (c: CancellationException) {
                        throw c
                    } catch (t: Throwable) {
                        Result.failure(t)
                    }
                inkResult.getOrNull()?.let { outcome: InkSyncEngine.Outcome ->
                    bypassErasureBreaker = false
                    onInkRoundDone()
                    // An existing hold is only replaced by a new one; a round without a hold
                    // leaves it in place.
                    outcome.erasureHold?.let { inkErasureHold = it }
                    adoptInkRound(inkDoc, outcome.doc, InkDeviceRecord.Round(outcome.remote))
                    // The item table is committed only for a persistent ink document.
                    if (ink.persistent) outcome.itemTable?.commit()
                    tally.detail = listOfNotNull(
                        tally.detail,
                        appContext?.let { SyncSummary.ink(it, outcome) } ?: outcome.message,
                    ).joinToString(" · ").ifBlank { null }
                    Analytics.syncSucceeded(Analytics.SyncScope.INK, trigger)
                    tally.leaveUnsent(UnsentWork.ink(outcome))
                } ?: run {
                    // A failed Result always carries an exception, so the !! cannot hit null.
                    val cause = inkResult.exceptionOrNull()!!
                    // A failed sidecar round still carries a document to adopt.
                    val failed = cause as? InkSidecarRoundFailed
                    if (failed != null) {
                        // A failed sidecar round is adopted without a device-record round.
                        adoptInkRound(inkDoc, failed.doc)
                        if (ink.persistent) failed.itemTable?.commit()
                    }
                    // The sidecar wrapper is unwrapped so that classification, analytics and crash
                    // reports see the underlying cause.
                    val inkCause: Throwable = failed?.cause ?: cause
                    val inkKind = SyncFailureKind.of(inkCause)
                    // Ink is owed only when the failure kind clears on its own.
                    tally.inkOwed = inkKind.clearsOnItsOwn
                    // With ink owed, restate a self-clearing annotation failure as queued.
                    val deferredAnnotation = tally.thrown
                    if (tally.inkOwed && deferredAnnotation != null) {
                        val roundFailure = tally.failureKind
                        // The annotation failure is restated only when its own kind also clears on
                        // its own and a Context is available for the localized line.
                        if (roundFailure != null && roundFailure.clearsOnItsOwn && appContext != null) {
                            tally.detail = SyncSummary.failed(
                                appContext,
                                deferredAnnotation,
                                tally.failureKind ?: SyncFailureKind.UNREACHABLE,
                                pending = true,
                            )
                        }
                    }
                    val line = if (appContext != null) {
                        SyncSummary.inkFailed(
                            appContext,
                            inkCause,
                            inkKind,
                            tally.failureKind?.clearsOnItsOwn == true,
                        )
                    } else {
                        "ink fail: ${inkCause.message?.take(40)}"
                    }
                    tally.detail = listOfNotNull(tally.detail, line).joinToString(" · ").ifBlank { null }
                    Analytics.syncFailed(inkCause, Analytics.SyncScope.INK, trigger)
                    if (com.bradania.zotero.observability.Analytics.warrantsCrashReport(inkCause)) {
                        CrashReporting.capture(inkCause, mapOf("area" to "ink_sync"))
                    }
                    tally.leaveUnsent(UnsentWork.thrown(inkCause))
                    tally.inkThrew = true
                }
            }
        }

        // The reanchor line only joins a clean round's detail.
        if (!tally.failed) {
            // After a failed round the reanchor line stays pending for a later clean round.
            reanchorLine?.let { prefix ->
                tally.detail = listOfNotNull(prefix, tally.detail).joinToString(" · ")
                reanchorLine = null
            }
        }
    }

    /**
     * Adopts an ink round's document. When the local ink changed since [sent],
     * the local changes are merged into [merged]; nothing is adopted when the
     * result equals the current document.
     */
    private suspend fun adoptInkRound(
        sent: ByteArray,
        merged: ByteArray,
        round: InkDeviceRecord.Round? = null,
    ) {
        val changed = ink.adoptFrom(round) { current: ByteArray? ->
            var adopted = merged
            // The identity check skips the byte comparison when the document was not touched. The
            // merge happens only when local ink changed after [sent] was captured; if the merge
            // throws, the round's merged bytes are used alone.
            if (current != null && current !== sent && !current.contentEquals(sent)) {
                adopted = runCatching { BradaniaCore.mergeInk(merged, current) }.getOrDefault(merged)
            }
            // Returning null tells adoptFrom there is nothing to adopt, so an unchanged result
            // triggers no redraw.
            if (current != null && adopted.contentEquals(current)) null else adopted
        }
        if (changed) onInkChanged()
    }

    /** Settles annotation anchors in the background and reports the result. */
    fun settleAnchors() {
        if (!mirror && annotations.persistent) {
            anchorJob = scope.launch {
                val settled = try {
                    Result.success(anchoring.settle { onAnnotationsChanged() })
                } catch (c: CancellationException) {
                    throw c
                } catch (t: Throwable) {
                    Result.failure(t)
                }
                val summary = settled
                    .onFailure {
                        Log.w("BradaniaAnchors", "settle failed", it)
                        DiagnosticLog.recordFailure("anchors", "settle failed", it.javaClass.simpleName)
                    }
                    .getOrNull() ?: return@launch
                onAnnotationsChanged()
                onHistoryChanged()
                val line = appContext?.getString(
                    R.string.reader_status_reanchored,
                    summary.moved,
                    summary.unresolved,
                ) ?: "reanchored ${summary.moved} · unresolved ${summary.unresolved}"
                // With sync on, the line rides the next round; moved anchors start one.
                if (enabled && (summary.moved > 0 || syncing)) {
                    reanchorLine = line
                    if (summary.moved > 0) sync()
                } else {
                    status = SyncStatus(
                        running = false,
                        detail = line,
                    )
                }
            }
        }
    }

    /**
     * Takes margin stamps out of highlighted words once no round is running,
     * and syncs when something changed.
     */
    fun takeOutMarginStamps(
        stamps: suspend (Set<Int>) -> Map<Int, List<String>>,
    ) {
        if (mirror || !annotations.persistent) return
        scope.launch {
            val result = try {
                // Candidate pages are read only once no round is running.
                awaitSyncIdle()
                val pages = annotations.doc?.let { MarginStampCleanup.candidatePages(it) } ?: emptySet()
                Result.success(
                    if (pages.isEmpty()) {
                        false
                    } else {
                        val snapshots = stamps(pages)
                        // Waits again because stamps() suspends, and a round may have started in
                        // the meantime.
                        awaitSyncIdle()
                        annotations.takeOutMarginStamps(snapshots, markPending = true)
                    }
                )
            } catch (c: CancellationException) {
                throw c
            } catch (t: Throwable) {
                Result.failure(t)
            }
            val changed = result.onFailure {
                Log.w("BradaniaStamps", "take out failed", it)
                DiagnosticLog.recordFailure("annotations", "margin stamps failed", it.javaClass.simpleName)
            }.getOrDefault(false)
            if (!changed) return@launch
            DiagnosticLog.record("annotations", "margin stamp taken out of a highlight's words")
            onAnnotationsChanged()
            onHistoryChanged()
            if (enabled) sync()
        }
    }

    /** Runs the anchor backfill unless anchor work is already running. */
    fun backfillAnchors(build: Boolean) {
        if (mirror || !annotations.persistent) return
        val current = anchorJob
        // Backfill is skipped while any anchor job is active. settleAnchors, by contrast, always
        // replaces anchorJob.
        if (current != null && current.isActive) return
        anchorJob = scope.launch {
            val result = try {
                anchoring.backfill(build) { onAnnotationsChanged() }
                Result.success(Unit)
            } catch (c: CancellationException) {
                throw c
            } catch (t: Throwable) {
                Result.failure(t)
            }
            result.onFailure {
                Log.w("BradaniaAnchors", "backfill failed", it)
                DiagnosticLog.recordFailure("anchors", "backfill failed", it.javaClass.simpleName)
            }
        }
    }

    /** Suspends until no sync round is running. */
    internal suspend fun awaitSyncIdle() {
        // Polls instead of waiting for a signal, since syncing is a plain field.
        while (syncing) {
            delay(SYNC_IDLE_POLL_MS)
        }
    }

    /**
     * Runs a sync round on Main and waits for it. Returns true when it neither
     * failed nor left work unsent, null when sync does not apply.
     */
    suspend fun syncAndWait(): Boolean? {
        if (mirror || !enabled) return null
        // The round is started and polled on Main, the same place the other callers set and clear
        // these plain fields.
        return withContext(Dispatchers.Main) {
            sync(trigger = Analytics.SyncTrigger.BACKGROUND, retryRefused = true)
            while (syncing && scope.isActive) delay(SYNC_WAIT_POLL_MS)
            val terminal = status
            // A null status counts as not failed; the result also requires that no work was left
            // unsent.
            terminal?.failed != true && leftUnsent == null
        }
    }

    fun applyInkErasure() {
        inkErasureHold = null
        // The flag lets the next ink round pass the erasure breaker. A MANUAL trigger also makes
        // that round retry refused writes.
        bypassErasureBreaker = true
        sync(triggeredByRetry = false, trigger = Analytics.SyncTrigger.MANUAL)
    }

    fun keepLocalInk() {
        inkErasureHold = null
        // This clears the hold without syncing. Later rounds skip ink and report it as unsent.
        inkSuspended = true
    }

    fun close() {
        retry.close()
    }

    private companion object {
        /**
         * Poll interval for background work waiting to start, such as margin-stamp cleanup.
         */
        const val SYNC_IDLE_POLL_MS = 250L

        /**
         * A shorter interval for syncAndWait, whose caller blocks on the result.
         */
        const val SYNC_WAIT_POLL_MS = 50L
    }
}

/** Adopts a round's outcome as it stands, with no undo history to rebase. */
private fun defaultAdoptPass(): suspend (AnnotationSyncEngine.Outcome, suspend () -> Unit) -> Unit =
    { _, adopt -> adopt() }

/** The annotation round against the open item, through [PaperAnnotationSync]. */
private fun defaultAnnotationPass(
    appContext: Context?,
): suspend (ZoteroSyncContext, ByteArray, Boolean) -> AnnotationSyncEngine.Outcome =
    { context, bytes, skipProveDead ->
        PaperAnnotationSync(requireNotNull(appContext) { "no context for the annotation round" })
            .invoke(context, bytes, skipProveDead)
    }

/** The ink round against the open item, through [InkAnnotationSync]. */
private fun defaultInkRound(
    appContext: Context,
): suspend (ZoteroSyncContext, ByteArray, Boolean) -> InkSyncEngine.Outcome =
    InkAnnotationSync(appContext)::invoke
