package com.bradania.zotero.sync

import com.bradania.zotero.annotations.AnnotationSyncEngine
import com.bradania.zotero.annotations.pendingPushCount
import com.bradania.zotero.ink.InkSyncEngine
import com.bradania.zotero.observability.Analytics
import org.json.JSONObject

/** Why a sync round left work on this device; null when it left nothing unsent. */
object UnsentWork {

    /** An annotation pass whose document still owes [pending] rows after [report]. */
    fun annotations(pending: Int, report: AnnotationSyncEngine.Report): Analytics.SyncFailure? {
        if (pending <= 0 && report.unsentWrites <= 0) return null
        report.firstRejection?.let { return Analytics.SyncFailure.of(it) }
        return when {
            report.heldRefusal != null -> Analytics.SyncFailure(Analytics.FailureReason.REJECTED, SyncFailureStatus.REFUSED)
            report.lineOffline -> Analytics.SyncFailure(Analytics.FailureReason.NETWORK, SyncFailureStatus.OFFLINE)
            report.linePushFailures > 0 -> Analytics.SyncFailure(Analytics.FailureReason.NETWORK, report.firstPushStatus)
            else -> Analytics.SyncFailure(Analytics.FailureReason.UNKNOWN, report.firstPushStatus)
        }
    }

    /** An annotation pass as a whole: what its converged document still owes. */
    fun annotations(outcome: AnnotationSyncEngine.Outcome): Analytics.SyncFailure? = annotations(
        runCatching { pendingPushCount(JSONObject(String(outcome.doc, Charsets.UTF_8))) }.getOrDefault(0),
        outcome.report,
    )

    /** An ink round that kept local strokes on this device. */
    fun ink(outcome: InkSyncEngine.Outcome): Analytics.SyncFailure? = when {
        !outcome.leftUnsent -> null
        outcome.itemsUnsent != null -> Analytics.SyncFailure.of(outcome.itemsUnsent)
        else -> Analytics.SyncFailure(Analytics.FailureReason.REJECTED)
    }

    /** A round that threw [error]. */
    fun thrown(error: Throwable): Analytics.SyncFailure = Analytics.SyncFailure.of(error)
}
