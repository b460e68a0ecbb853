package com.bradania.zotero.sync

import android.content.Context
import com.bradania.zotero.R
import com.bradania.zotero.annotations.AnnotationSyncEngine
import com.bradania.zotero.ink.InkSyncEngine
import com.bradania.zotero.zotero.ZoteroErrorText
import com.bradania.zotero.zotero.zoteroRefusal

/**
 * The result lines the reader's Sync menu shows after each mode — the annotation total, the
 * ink outcome, and the failure wording.
 */
object SyncSummary {

    /**
     * The annotation total, in order: synced, then what this pass pushed (or that it pushed
     * nothing), then the scope marker, then — only when nothing is owed — "no pending"; the
     * failure/rejected/distrusted parts follow when they apply.
     */
    fun parts(
        report: AnnotationSyncEngine.Report,
        groupId: String?,
        pendingAfter: Boolean,
    ): List<Part> = buildList {
        // Each write this pass sent counts once: 2 created, 1 updated and 3 deleted give 6. That
        // total decides both PUSHED and NO_PENDING.
        val sent = report.created + report.updated + report.deleted
        add(Part.SYNCED)
        add(if (sent > 0) Part.PUSHED else Part.PUSH_NONE)
        // Which library the pass ran against.
        add(if (groupId.isNullOrBlank()) Part.SCOPE_PERSONAL else Part.SCOPE_GROUP)
        // Only a clean pass: nothing sent, no push failures, nothing still pending.
        if (sent == 0 && report.pushFailures == 0 && !pendingAfter) {
            add(Part.NO_PENDING)
        }
        // Transient failures only; refused writes are the PUSH_REJECTED part.
        if (report.transientFailures > 0) {
            // Offline and unreachable get the waiting wording, anything else the failure count.
            val kind = SyncRetryPlan.behindTheLine(
                false, null,
                report.pushFailures,
                report.permanentPushFailures,
                report.linePushFailures,
                report.lineOffline,
            )
            // This runs only when transientFailures > 0, so a pass with none never asks the retry
            // plan.
            add(when (kind) {
                SyncFailureKind.OFFLINE -> Part.PUSH_WAITING_OFFLINE
                SyncFailureKind.UNREACHABLE -> Part.PUSH_WAITING
                else -> Part.PUSH_FAILURES
            })
        }
        // The rejected and distrusted parts come last, in this order, and annotations() renders
        // them in that same order.
        if (report.refusedWrites > 0) add(Part.PUSH_REJECTED)
        if (report.pullDistrusted) add(Part.PULL_DISTRUSTED)
    }

    /**
     * Renders parts() in order. PUSH_REJECTED may add a second segment giving the reason. join
     * yields null only if every segment is blank, and then the line is empty.
     */
    fun annotations(
        context: Context,
        report: AnnotationSyncEngine.Report,
        groupId: String?,
        pendingAfter: Boolean,
    ): String = join(buildList {
        for (part in parts(report, groupId, pendingAfter)) when (part) {
            Part.PUSH_REJECTED -> {
                add(context.getString(Part.PUSH_REJECTED.label, report.refusedWrites))
                // Names why in plain words; the held refusal stands in when this pass
                // refused nothing itself.
                (report.firstRejection?.zoteroRefusal() ?: report.heldRefusal)
                    ?.let { add(ZoteroErrorText.sentence(context, it)) }
            }
            Part.PUSH_FAILURES -> add(context.getString(Part.PUSH_FAILURES.label, report.transientFailures))
            // Recomputes the same sum as parts(), so the count shown matches the PUSHED decision.
            Part.PUSHED -> add(context.getString(Part.PUSHED.label, report.created + report.updated + report.deleted))
            else -> add(context.getString(part.label))
        }
        addAll(debugTail(report.debugLine))
        addAll(debugTail(report.firstPushError?.take(80)))
    }) ?: ""

    /** The reader's failure wording — `REFUSED` has no fixed label: the caller shows
     *  the refusal itself, plainly worded ([ZoteroErrorText]). */
    enum class FailedLine(internal val label: Int?) {
        WAITING_OFFLINE(R.string.reader_sync_waiting_offline),
        WAITING_UNREACHABLE(R.string.reader_sync_waiting_unreachable),
        UNREACHABLE_IDLE(R.string.reader_sync_unreachable_idle),
        REFUSED(null),
        FAILED(R.string.reader_sync_failed_detail),
        /** A cancel says nothing in the result line. */
        NOTHING(null),
    }

    /** Picks the failure line: connectivity failures fold through [SyncWaitingLine],
     *  any other failure is [FailedLine.REFUSED] when the library refused the write. */
    fun failedLine(
        kind: SyncFailureKind,
        pending: Boolean,
        refusal: Boolean,
    ): FailedLine = when (kind) {
        // Ink owed is passed as false, so the line is UNREACHABLE_IDLE exactly when no annotations
        // are pending, even for an OFFLINE kind.
        SyncFailureKind.OFFLINE, SyncFailureKind.UNREACHABLE -> when (
            SyncWaitingLine.of(kind, pending, false)
        ) {
            SyncWaitingLine.Line.IDLE -> FailedLine.UNREACHABLE_IDLE
            SyncWaitingLine.Line.OFFLINE -> FailedLine.WAITING_OFFLINE
            SyncWaitingLine.Line.UNREACHABLE -> FailedLine.WAITING_UNREACHABLE
        }
        // NOTHING has no label, so failed() returns null and no line is shown.
        SyncFailureKind.CANCELLED -> FailedLine.NOTHING
        SyncFailureKind.OTHER -> if (refusal) FailedLine.REFUSED else FailedLine.FAILED
    }

    fun failed(
        context: Context,
        error: Throwable,
        kind: SyncFailureKind = SyncFailureKind.of(error),
        pending: Boolean = true,
    ): String? {
        // The refusal flag matters only for OTHER. A refusal whose kind is OFFLINE still gets the
        // waiting wording.
        val line = failedLine(kind, pending, error.zoteroRefusal() != null)
        // a REFUSED failure names the refusal itself, plainly worded
        val summary = line.label?.let { context.getString(it) }
            ?: if (line == FailedLine.REFUSED) ZoteroErrorText.describe(context, error) else return null
        return join(listOf(summary) + debugTail(error.message?.take(80)))
    }

    /** The ink's failure wording; ink has no REFUSED line. */
    enum class InkFailedLine(internal val label: Int?) {
        FAILED(R.string.reader_sync_ink_failed),
        WAITING(R.string.reader_sync_ink_waiting),
        NOTHING(null),
    }

    /**
     * readOnly wins over pushed. With neither, the list is empty and the result is null.
     */
    fun ink(context: Context, outcome: InkSyncEngine.Outcome): String? = join(buildList {
        addAll(when {
            outcome.readOnly -> listOf(context.getString(R.string.reader_sync_ink_read_only))
            outcome.pushed -> listOf(context.getString(R.string.reader_sync_ink_pushed))
            else -> emptyList()
        })
        addAll(debugTail(outcome.message))
    })

    /**
     * alreadySaid only suppresses a repeated waiting line. FAILED is said every time.
     */
    fun inkFailedLine(
        kind: SyncFailureKind,
        alreadySaid: Boolean,
    ): InkFailedLine = when {
        // a cancel says nothing
        kind == SyncFailureKind.CANCELLED -> InkFailedLine.NOTHING
        // a connectivity failure is said once
        kind.clearsOnItsOwn -> if (alreadySaid) {
            InkFailedLine.NOTHING
        } else {
            InkFailedLine.WAITING
        }
        else -> InkFailedLine.FAILED
    }

    /**
     * Null when the line is NOTHING, that is after a cancel or after a connectivity failure
     * already reported.
     */
    fun inkFailed(
        context: Context,
        error: Throwable,
        kind: SyncFailureKind = SyncFailureKind.of(error),
        alreadySaid: Boolean = false,
    ): String? = inkFailedLine(kind, alreadySaid).label?.let { summary ->
        join(listOf(context.getString(summary)) + debugTail(error.message?.take(40)))
    }

    /**
     * Blank parts drop out before joining: ["Synced", "", "3 pushed"] gives "Synced · 3 pushed".
     * An all-blank list gives null.
     */
    private fun join(parts: List<String>): String? =
        parts.filter { it.isNotBlank() }.joinToString(" · ").ifEmpty { null }

    // The result line carries no debug tail.
    private fun debugTail(line: String?): List<String> = emptyList()

    /**
     * One part of the annotations line. [label] is a string resource id, resolved where
     * the line renders.
     */
    enum class Part(internal val label: Int) {
        SYNCED(R.string.reader_sync_label),
        PUSHED(R.string.reader_sync_push_count),
        PUSH_NONE(R.string.reader_sync_push_none),
        /** Which library ran the pull. */
        SCOPE_PERSONAL(R.string.reader_sync_scope_personal),
        SCOPE_GROUP(R.string.reader_sync_scope_group),
        NO_PENDING(R.string.reader_sync_no_pending),
        PUSH_FAILURES(R.string.reader_sync_push_failures),
        PUSH_WAITING(R.string.reader_sync_waiting_unreachable),
        /** No network at all. */
        PUSH_WAITING_OFFLINE(R.string.reader_sync_waiting_offline),
        PUSH_REJECTED(R.string.reader_sync_push_rejected),
        PULL_DISTRUSTED(R.string.reader_sync_pull_distrusted),
    }
}
