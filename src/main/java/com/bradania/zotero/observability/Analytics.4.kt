package com.bradania.zotero.observability

import com.bradania.zotero.ai.OwnKeyMessage
import com.bradania.zotero.billing.StudentUpgradeEligibility
import com.bradania.zotero.filesync.WebDavHint
import com.bradania.zotero.handoff.StudentHandoffCenter
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Analytics events. Counters are reported through [UsageMeter.Band] or the
 * local banding helpers, never as exact values.
 */
object Analytics {

    /**
     * Each wire string is the value that is reported; renaming a constant leaves the events
     * unchanged, while changing its string changes what is reported.
     */
    enum class AccountAction(val wire: String) {
        ADDED("added"),
        SWITCHED("switched"),
        REMOVED("removed"),
        PURCHASE_SHARED("purchase_shared"),
    }

    /** Which shortcut, through which doorway. */
    enum class CommandVia(val wire: String) {
        KEY("key"),
        MOUSE_BUTTON("mouse_button"),
        CONTEXT_MENU("context_menu"),
        MENU_BAR("menu_bar"),
    }

    enum class RelatedSource(val wire: String) {
        ANNOTATION("annotation"),
        SELECTION("selection"),
        KEY("key"),
    }

    enum class RemapKind(val wire: String) {
        SET("set"),
        CLEARED("cleared"),
        RESET("reset"),
        RESET_ALL("reset_all"),
    }

    /**
     * The action name is sent as given, while the repeat count is banded.
     */
    fun commandUsed(action: String, via: CommandVia, count: Int, remapped: Boolean) {
        signal("Command.used", mapOf(
            "action" to action,
            "via" to via.wire,
            "count" to UsageMeter.Band.count(count),
            "remapped" to flag(remapped),
        ))
    }

    /** [action] may be null; it is then left out of the event. */
    fun keysRemapped(action: String?, kind: RemapKind) {
        val parameters = buildMap {
            // A null action leaves the key out entirely instead of sending a null value.
            action?.let { put("action", it) }
            put("kind", kind.wire)
        }
        signal("Keys.remapped", parameters)
    }

    /**
     * Reports which preference changed and its value. The `Boolean` overload
     * sends `on` or `off`.
     */
    fun settingChanged(setting: Setting, value: String) {
        signal("Settings.changed", mapOf("key" to setting.wire, "value" to value))
    }

    /**
     * Delegates to the String overload, so booleans always report as `on` or `off`.
     */
    fun settingChanged(setting: Setting, on: Boolean) = settingChanged(setting, if (on) "on" else "off")

    /** Bands a font scale into `s`, `m`, `l` or `xl`. */
    fun fontSizeBand(scale: Float): String = when {
        // Boundaries fall into the larger band only past them: 0.9 and 1.1 both give `m`, 1.4
        // gives `l`, and 1.41 gives `xl`.
        scale < 0.9f -> "s"
        scale <= 1.1f -> "m"
        scale <= 1.4f -> "l"
        else -> "xl"
    }

    /** [accounts] is banded. */
    fun accountChanged(action: AccountAction, accounts: Int) {
        signal("Account.changed", mapOf(
            "action" to action.wire,
            "accounts" to UsageMeter.Band.accounts(accounts),
        ))
    }

    enum class EmailSignInOrigin(val wire: String) {
        TRIAL("trial"),
        PURCHASE("purchase"),
        CARRY("carry"),
    }

    /** Which of the two steps was reached. */
    enum class EmailSignInStep(val wire: String) {
        EMAIL("email"),
        CODE("code"),
    }

    enum class EmailSignInFailure(val wire: String) {
        INVALID("invalid"),
        CODE_INVALID("code_invalid"),
        RATE_LIMITED("rate_limited"),
        MAIL_UNAVAILABLE("mail_unavailable"),
        NETWORK("network"),
        UNKNOWN("unknown"),
    }

    enum class EmailCarried(val wire: String) {
        PURCHASE("purchase"),
        TRIAL("trial"),
    }

    fun emailSignInPrompted(from: EmailSignInOrigin) {
        signal("EmailSignIn.prompted", mapOf("from" to from.wire))
    }

    /** A resend is named apart from the first send. */
    fun emailSignInCodeRequested(from: EmailSignInOrigin, resend: Boolean) {
        signal("EmailSignIn.codeRequested", mapOf("from" to from.wire, "resend" to flag(resend)))
    }

    fun emailSignInVerified(from: EmailSignInOrigin) {
        signal("EmailSignIn.verified", mapOf("from" to from.wire))
    }

    fun emailSignInFailed(from: EmailSignInOrigin, step: EmailSignInStep, reason: EmailSignInFailure) {
        signal("EmailSignIn.failed", mapOf(
            "from" to from.wire,
            "step" to step.wire,
            "reason" to reason.wire,
        ))
    }

    /** Backing out is reported apart from failing. */
    fun emailSignInCancelled(from: EmailSignInOrigin, step: EmailSignInStep) {
        signal("EmailSignIn.cancelled", mapOf("from" to from.wire, "step" to step.wire))
    }

    fun emailAccountSignedOut() {
        signal("EmailSignIn.signedOut")
    }

    fun emailAccountDeleted() {
        signal("EmailSignIn.deleted")
    }

    fun emailAccountCarried(what: EmailCarried) {
        signal("EmailSignIn.carried", mapOf("what" to what.wire))
    }

    enum class ImportKind(val wire: String) {
        ARCHIVE("archive"),
        PACKAGE("package"),
    }

    enum class ImportOutcome(val wire: String) {
        OK("ok"),
        PARTIAL("partial"),
        FAILED("failed"),
        CANCELLED("cancelled"),
    }

    fun importCompleted(kind: ImportKind, outcome: ImportOutcome, papers: Int) {
        signal("Import.completed", mapOf(
            "kind" to kind.wire,
            "outcome" to outcome.wire,
            "papers" to UsageMeter.Band.count(papers),
        ))
    }

    /** Exact count below 10, `10+` above; negative counts read as zero. */
    fun handoffCount(count: Int): String = if (count >= 10) "10+" else maxOf(0, count).toString()

    fun handoffExported(papers: Int) {
        signal("Handoff.exported", mapOf("papers" to handoffCount(papers)))
    }

    fun handoffOffered(papers: Int) {
        signal("Handoff.offered", mapOf("papers" to handoffCount(papers)))
    }

    fun handoffDeclined() {
        signal("Handoff.declined")
    }

    /**
     * Annotations use their own wider bands, since they can run far past the 10+ cap the other
     * counts share.
     */
    fun handoffImported(via: StudentHandoffCenter.Via, papers: Int, failed: Int, annotations: Int, notes: Int) {
        signal("Handoff.imported", mapOf(
            "via" to via.wire,
            "papers" to handoffCount(papers),
            "failed" to handoffCount(failed),
            "annotations" to handoffAnnotations(annotations),
            "notes" to handoffCount(notes),
        ))
    }

    fun handoffImportedFile(papers: Int, failed: Int) {
        signal("Handoff.importedFile", mapOf(
            "papers" to handoffCount(papers),
            "failed" to handoffCount(failed),
        ))
    }

    /** Bands an annotation count into `0`, `1_9`, `10_49` or `50+`. */
    fun handoffAnnotations(count: Int): String = when {
        // Negative counts land in `0`; 9 gives `1_9`, 49 gives `10_49` and 50 gives `50+`.
        count < 1 -> "0"
        count <= 9 -> "1_9"
        count <= 49 -> "10_49"
        else -> "50+"
    }

    fun upgradeShown(source: StudentUpgradeEligibility.Source, context: String) {
        signal("Upgrade.shown", mapOf("source" to source.wire, "context" to context))
    }

    /** Reports the qualifying source, or `none` without one. */
    fun upgradePurchased(source: StudentUpgradeEligibility.Source?) {
        // A null source still yields an event, so purchases without a qualifying source are
        // counted as `none`.
        signal("Upgrade.purchased", mapOf("source" to (source?.wire ?: "none")))
    }

    /**
     * @param paperKey the paper that failed to open. Reported once per paper
     *   per run; a null key always reports.
     */
    fun paperOpenFailed(
        reason: String,
        via: OpenVia? = null,
        paperKey: String? = null,
        cause: OpenFailureCause? = null,
    ) {
        // A paper key is reported only on its first failure in this run: `add` returns false for a
        // key already in the set, so later failures are dropped even when their reason or cause
        // differs. A null key skips the check and always reports.
        if (paperKey != null && !failedToOpen.add(paperKey)) return
        // Derived from the reason when not supplied.
        val finalCause = cause ?: when (reason) {
            "unreadable" -> OpenFailureCause.LOCAL
            else -> OpenFailureCause.OTHER
        }
        // The cause is always present, falling back to OTHER for any reason other than
        // `unreadable`.
        signal("Paper.openFailed", buildMap {
            put("reason", reason)
            put("cause", finalCause.wire)
            // Without a doorway the `via` key is left out, so events with and without it share one
            // name.
            via?.let { put("via", it.wire) }
        })
    }

    /** One download failure, bulk or single. */
    fun downloadFailed(reason: String, bulk: Boolean) {
        signal("Download.failed", mapOf("reason" to reason, "bulk" to flag(bulk)))
    }

    /**
     * The unavailability guide was shown for [cause].
     *
     * [countsWebDavHint] also ticks the [WebDavHint] counter.
     */
    fun openGuideShown(cause: OpenFailureCause, countsWebDavHint: Boolean = false) {
        signal("OpenGuide.shown", mapOf("cause" to cause.wire))
        // The hint counter ticks only after the guide event is sent, and only when the caller asks
        // for it.
        if (countsWebDavHint) WebDavHint.shown()
    }

    fun openGuideChosen(cause: OpenFailureCause, choice: OpenGuideChoice) {
        signal("OpenGuide.chosen", mapOf("cause" to cause.wire, "choice" to choice.wire))
    }

    /** The step, the provider and, on failure, the reason; never the key itself. */
    fun ownKeySetup(step: OwnKeySetupStep, provider: String?, reason: OwnKeyMessage? = null) {
        signal("OwnKey.setup", buildMap {
            put("step", step.wire)
            provider?.let { put("provider", it) }
            // A reason passed with any step other than FAILED is dropped, so only failures carry
            // one.
            if (step == OwnKeySetupStep.FAILED) reason?.let { put("reason", it.wire) }
        })
    }

    fun relatedSearched(hits: Int, ready: Boolean, source: RelatedSource) {
        signal("Related.searched", mapOf(
            "hits" to UsageMeter.Band.count(hits),
            "ready" to flag(ready),
            "source" to source.wire,
        ))
    }

    fun relatedUnavailable(reason: RelatedUnavailable) {
        signal("Related.unavailable", mapOf("reason" to reason.wire))
    }

    fun relatedOpened(beside: Boolean) {
        signal("Related.opened", mapOf("beside" to flag(beside)))
    }

    fun handwritingUnavailable(reason: HandwritingUnavailable) {
        signal("Handwriting.unavailable", mapOf("reason" to reason.wire))
    }

    fun updatePrompted(level: UpdateLevel, action: UpdateAction) {
        signal("Update.prompted", mapOf("level" to level.wire, "action" to action.wire))
    }

    /** [seconds] rides as the value, exact and unbanded. */
    internal fun updateDownloaded(outcome: String, reason: String, seconds: Long) {
        // The band is built from milliseconds while the float value stays in whole seconds; 90
        // seconds bands as 90_000 ms and rides as 90.0.
        signal("Update.download", mapOf(
            "outcome" to outcome,
            "reason" to reason,
            "duration" to UsageMeter.Band.millis(seconds * 1000L),
        ), floatValue = seconds.toDouble())
    }

    /** Only durations above zero and up to a minute are reported. */
    fun coldStart(millis: Long) {
        // The range is inclusive, so 1 and 60_000 report while 0, negatives and 60_001 are dropped
        // without an event.
        if (millis in 1..60_000) {
            signal("Perf.coldStart", mapOf("duration" to UsageMeter.Band.millis(millis)), floatValue = millis.toDouble())
        }
    }

    /** A paper opened; also counts the paper through [paperCounted]. */
    fun paperOpen(millis: Long, pages: Int, via: OpenVia? = null, inGroup: Boolean = false) {
        // Counted before the event is built, on every call, so each open is counted whatever the
        // duration or page count.
        paperCounted()
        signal("Perf.paperOpen", buildMap {
            put("duration", UsageMeter.Band.millis(millis))
            put("pages", UsageMeter.Band.pages(pages))
            put("group", flag(inGroup))
            via?.let { put("via", it.wire) }
        }, floatValue = millis.toDouble())
    }

    /**
     * Maps a purchase error to a failure reason. The error's class name rides
     * as the detail, except on cancellation.
     */
    fun classifyPurchase(error: Throwable): PurchaseFailure = when (error) {
        is CancellationException -> PurchaseFailure(PurchaseFailureReason.CANCELLED)
        is IOException -> PurchaseFailure(PurchaseFailureReason.NETWORK, error.javaClass.simpleName)
        else -> PurchaseFailure(PurchaseFailureReason.UNKNOWN, error.javaClass.simpleName)
    }

    /**
     * Lives as long as the object and is never cleared here, so it holds every distinct failing
     * key for the whole run.
     */
    private val failedToOpen = mutableSetOf<String>()
}
