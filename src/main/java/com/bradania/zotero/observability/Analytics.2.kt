package com.bradania.zotero.observability

import com.bradania.zotero.billing.OpenRepairFirst
import com.bradania.zotero.sync.SyncFailureStatus
import com.bradania.zotero.webdav.ServerKind
import com.bradania.zotero.webdav.ServerUrl
import com.bradania.zotero.zotero.ZoteroApiException
import java.io.IOException
import java.util.concurrent.CancellationException

object Analytics {
    enum class ExportKind(val wire: String) {
        PACKAGE("package"),
        ARCHIVE("archive"),
        FIGURES("figures"),
        SECTIONS("sections"),
        THEME_MARKDOWN("theme_markdown"),
        THEME_DOCX("theme_docx"),
        THEME_ZOTERO("theme_zotero");
    }

    enum class ExportScope(val wire: String) {
        PAPER("paper"),
        CARD("card"),
        BATCH("batch"),
        LIBRARY("library");
    }

    enum class FailureReason(val wire: String) {
        NOT_CONFIGURED("not_configured"),
        UNSIGNED("unsigned"),
        UNBOUND("unbound"),
        NETWORK("network"),
        AUTH("auth"),
        CANCELLED("cancelled"),
        REJECTED("rejected"),
        UNKNOWN("unknown");

        // Network, cancelled and rejected failures alone don't warrant a crash report.
        internal val reasonAloneWarrantsCrashReport: Boolean
            get() = when (this) {
                // This when has no else branch, so adding a reason fails to compile until it is
                // placed on one side here.
                NETWORK, CANCELLED, REJECTED -> false
                NOT_CONFIGURED, UNSIGNED, UNBOUND, AUTH, UNKNOWN -> true
            }
    }

    enum class NotificationAsk(val wire: String) {
        TRIAL_START("trial_start"),
        DOWNLOAD("download"),
        REMINDERS("reminders"),
        READING_PLAN("reading_plan");
    }

    enum class PermissionAnswer(val wire: String) {
        ALLOWED("allowed"),
        DENIED("denied"),
        PROVISIONAL("provisional");

        companion object {
            /**
             * PROVISIONAL is never produced here; a Boolean answer maps only to ALLOWED or DENIED.
             */
            fun of(granted: Boolean): PermissionAnswer = if (granted) ALLOWED else DENIED
        }
    }

    enum class RestoreOutcome(val wire: String) {
        RESTORED("restored"),
        NOTHING("nothing"),
        FAILED("failed");
    }

    enum class Store(val wire: String) {
        APP_STORE("app_store"),
        PLAY("play"),
        PADDLE("paddle");
    }

    enum class TrialExpirySeen(val wire: String) {
        OPEN("open"),
        LATER("later");
    }

    /** Maps a sync outcome to its failure; null when [syncOutcome] reports none. */
    fun syncOutcomeFailure(
        pushFailures: Int,
        permanentPushFailures: Int,
        linePushFailures: Int,
        firstPushStatus: SyncFailureStatus?,
    ): SyncFailure? {
        // Transient failures are pushFailures minus permanentPushFailures. With 5 failures, 2 of
        // them permanent, 3 remain; if linePushFailures is 3 or more the cause is NETWORK,
        // otherwise UNKNOWN. A null firstPushStatus is reported as PARTIAL. A REJECTED outcome
        // carries no status.
        val failure = when (syncOutcome(pushFailures, permanentPushFailures)) {
            null -> null
            FailureReason.REJECTED -> SyncFailure(FailureReason.REJECTED)
            else -> SyncFailure(
                if (linePushFailures >= pushFailures - permanentPushFailures) FailureReason.NETWORK else FailureReason.UNKNOWN,
                firstPushStatus ?: SyncFailureStatus.PARTIAL,
            )
        }
        return failure
    }

    fun sortIndexSwept(fixed: Int, completed: Boolean) {
        signal(
            "SortIndex.swept",
            mapOf(
                "fixed" to UsageMeter.Band.count(fixed),
                "outcome" to if (completed) "completed" else "stopped_early",
            ),
        )
    }

    fun exportCompleted(
        kind: ExportKind,
        scope: ExportScope? = null,
        papers: Int? = null,
        items: Int? = null,
        empty: Boolean? = null,
        copied: Boolean? = null,
    ) {
        // Optional dimensions left null are omitted from the event, not sent as empty values.
        val params = mutableMapOf<String, String>()
        params["kind"] = kind.wire
        scope?.let { params["scope"] = it.wire }
        papers?.let { params["papers"] = UsageMeter.Band.count(it) }
        items?.let { params["items"] = UsageMeter.Band.count(it) }
        empty?.let { params["empty"] = flag(it) }
        copied?.let { params["copied"] = flag(it) }
        signal("Export.completed", params)
        // Every completed export reaches FIRST_EXPORT, not just the first one.
        Milestones.reach(Milestones.Step.FIRST_EXPORT)
    }

    fun themeZoteroExported(outcome: String, tag: Boolean, collection: Boolean) {
        // Shares the "Export.completed" event name with exportCompleted, told apart by kind
        // "theme_zotero".
        signal(
            "Export.completed",
            mapOf(
                "kind" to ExportKind.THEME_ZOTERO.wire,
                "outcome" to outcome,
                "tag" to flag(tag),
                "collection" to flag(collection),
            ),
        )
        // A Zotero theme export counts towards the same first-export milestone.
        Milestones.reach(Milestones.Step.FIRST_EXPORT)
    }

    fun themeZoteroChecked(outcome: String) {
        signal("Theme.zoteroChecked", mapOf("outcome" to outcome))
    }

    fun trialStarted() {
        purchase("Purchase.trialStarted")
    }

    fun trialExpired(seen: TrialExpirySeen) {
        purchase("Purchase.trialExpired", mapOf("seen" to seen.wire))
    }

    fun paywallShown(context: String, gate: PaywallGate? = null) {
        val params = mutableMapOf<String, String>()
        params["context"] = context
        gate?.let { params["gate"] = it.wire }
        // These entries are merged last, so a "context" or "gate" key from paywallCameUp replaces
        // the value set above.
        params += paywallCameUp(context, gate)
        purchase("Purchase.paywallShown", params)
    }

    fun paywallDismissed(context: String, gate: PaywallGate? = null) {
        val params = mutableMapOf<String, String>()
        params["context"] = context
        gate?.let { params["gate"] = it.wire }
        purchase("Purchase.paywallDismissed", params)
    }

    /**
     * Without a source, the event carries only the store parameter.
     */
    fun purchaseCompleted(source: Store? = null, trialStartedAt: Long? = null) =
        purchase("Purchase.completed", source?.completedFacts(trialStartedAt) ?: emptyMap())

    fun purchaseFailed(
        kind: String,
        failure: PurchaseFailure,
        product: String? = null,
        gate: PaywallGate? = null,
    ) = purchase(
        "Purchase.failed",
        buildMap {
            put("kind", kind)
            put("reason", failure.reason.wire)
            failure.detail?.let { put("detail", it) }
            product?.let { put("product", it) }
            gate?.let { put("gate", it.wire) }
        },
    )

    fun purchaseRestored(outcome: RestoreOutcome) = purchase("Purchase.restored", mapOf("outcome" to outcome.wire))

    fun purchaseRepairFirst(gate: PaywallGate, cause: OpenRepairFirst.Cause) = purchase(
        "Purchase.repairFirst",
        mapOf("gate" to gate.wire, "cause" to cause.wire),
    )

    /** Every purchase event also carries the store it went through. */
    private fun purchase(name: String, parameters: Map<String, String> = emptyMap()) = signal(name, parameters + ("store" to store.wire))

    fun notificationPermission(at: NotificationAsk, answer: PermissionAnswer) = signal(
        "Notification.permission",
        mapOf("at" to at.wire, "answer" to answer.wire),
    )

    fun reminderScheduled(kind: ReminderKind, link: Boolean) = signal(
        "Reminder.scheduled",
        mapOf("kind" to kind.wire, "link" to yesNo(link)),
    )

    fun reminderDelivered(kind: ReminderKind) = signal("Reminder.delivered", mapOf("kind" to kind.wire))

    fun reminderOpened(kind: ReminderKind, link: Boolean) = signal(
        "Reminder.opened",
        mapOf("kind" to kind.wire, "link" to yesNo(link)),
    )

    /**
     * Reminder and transfer events encode booleans as "yes"/"no", not through flag.
     */
    private fun yesNo(value: Boolean) = if (value) "yes" else "no"

    fun milestoneReached(step: Milestones.Step, installAge: String) = signal(
        "Milestone.reached",
        mapOf("step" to step.wire, "install_age" to installAge),
    )

    /**
     * A named app feature used. `null` means the dimension is not applicable.
     */
    fun featureUsed(feature: Feature, via: Via? = null, surface: Surface? = null) = signal(
        "Feature.used",
        buildMap {
            put("feature", feature.wire)
            via?.let { put("via", it.wire) }
            surface?.let { put("surface", it.wire) }
        },
    )

    fun themeSent(surface: ThemeSurface) {
        signal("Theme.sent", mapOf("surface" to surface.wire))
        Milestones.reach(Milestones.Step.FIRST_THEME_SEND)
    }

    fun themeSourceOpened(found: Boolean) = signal("Theme.sourceOpened", mapOf("found" to flag(found)))

    fun pdfAddSucceeded(
        itemType: String,
        source: String,
        seconds: Double,
        bytes: Long,
        state: String,
        via: AddVia? = null,
    ) {
        val params = mutableMapOf<String, String>()
        params["item_type"] = itemType
        params["source"] = source
        // Duration and size are sent as bands, never as raw values.
        params["seconds"] = UsageMeter.Band.seconds(seconds)
        params["size"] = bytesBand(bytes)
        params["state"] = state
        via?.let { params["via"] = it.wire }
        signal("PDFAdd.succeeded", params)
    }

    fun pdfAddFailed(stage: String, reason: FailureReason, itemType: String, state: String, via: AddVia? = null) {
        val params = mutableMapOf<String, String>()
        params["stage"] = stage
        params["reason"] = reason.wire
        params["item_type"] = itemType
        params["state"] = state
        via?.let { params["via"] = it.wire }
        signal("PDFAdd.failed", params)
    }

    fun pdfAddItemTypeFallback(rejected: String, outcome: String) =
        signal("PDFAdd.itemTypeFallback", mapOf("rejected" to rejected, "outcome" to outcome))

    fun pdfAddOrphanCleanup(trigger: String, outcome: String) =
        signal("PDFAdd.orphanCleanup", mapOf("trigger" to trigger, "outcome" to outcome))

    fun transferFinished(kind: String, outcome: String, process: String, state: String) = signal(
        "Transfer.finished",
        mapOf("kind" to kind, "outcome" to outcome, "process" to process, "state" to state),
    )

    fun transferNotified(kind: String, succeeded: Boolean, result: String) = signal(
        "Transfer.notified",
        mapOf("kind" to kind, "succeeded" to if (succeeded) "yes" else "no", "result" to result),
    )

    /**
     * Branch order matters: CancellationException is tested first so it reads "cancelled", and the
     * API status is tested before the general IOException branch.
     */
    fun transferOutcome(error: Throwable?): String = when {
        error == null -> "ok"
        error is CancellationException -> "cancelled"
        // HTTP statuses are reported by class only, e.g. "http_4xx".
        error is ZoteroApiException && error.code in 100..599 -> "http_${error.code / 100}xx"
        error is IOException -> "network"
        else -> "no_response"
    }

    /**
     * Bands use decimal megabytes (1_000_000 bytes), and each lower bound is inclusive, so exactly
     * 10_000_000 bytes gives "10-50MB". Zero or negative sizes land in "<1MB".
     */
    fun bytesBand(bytes: Long): String = when {
        bytes < 1_000_000L -> "<1MB"
        bytes < 10_000_000L -> "1-10MB"
        bytes < 50_000_000L -> "10-50MB"
        else -> "50MB+"
    }

    fun watchFolderScanned(found: Int, added: Int, renamed: Int, failed: Int, mode: String) =
        signal(
            "WatchFolder.scanned",
            mapOf(
                "found" to UsageMeter.Band.count(found),
                "added" to UsageMeter.Band.count(added),
                "renamed" to UsageMeter.Band.count(renamed),
                "failed" to UsageMeter.Band.count(failed),
                "mode" to mode,
            ),
        )

    fun webDavConfigured(serverKind: ServerKind, scheme: ServerUrl.Scheme) = signal(
        "WebDAV.configured",
        mapOf("serverKind" to serverKind.wire, "scheme" to scheme.wire),
    )

}
