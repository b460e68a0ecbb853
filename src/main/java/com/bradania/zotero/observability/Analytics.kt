/*
 * Builds every product-analytics event the app sends: enum and count inputs become fixed wire
 * strings and bands, and each helper hands a name and a string map to signal. signal adds the tier
 * and account from the injected providers, passes the result to the optional recorder hooks, and
 * only when Observability.isAnalyticsReady adds the edition and sends through TelemetryDeck,
 * ignoring send errors. Purchase events go through purchase, which also stamps the current store.
 * Retention holds SharedPreferences counters and in-memory session and paywall state, all changed
 * under synchronized(Retention). Retention.init must run before any stored count, once-a-day gate
 * or revocation event can work; until then those paths quietly do nothing.
 */
package com.bradania.zotero.observability

import android.content.Context
import android.content.SharedPreferences
import com.bradania.zotero.ai.AIEngine
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.ai.OwnKeyMessage
import com.bradania.zotero.ai.OwnKeyProvider
import com.bradania.zotero.ai.OwnKeySettings
import com.bradania.zotero.billing.Entitlements
import com.bradania.zotero.billing.OpenRepairFirst
import com.bradania.zotero.billing.StudentUpgradeEligibility
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.filesync.LinkedFileException
import com.bradania.zotero.filesync.WebDavHint
import com.bradania.zotero.filesync.WebDavNotConfigured
import com.bradania.zotero.filesync.WebDavNotVerified
import com.bradania.zotero.handoff.StudentHandoffCenter
import com.bradania.zotero.help.DesktopLink
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.reading.LayoutFingerprint
import com.bradania.zotero.sync.SyncFailureStatus
import com.bradania.zotero.translation.TranslationOffload
import com.bradania.zotero.util.ClientPlatform
import com.bradania.zotero.webdav.ServerCheck
import com.bradania.zotero.webdav.ServerKind
import com.bradania.zotero.webdav.ServerUrl
import com.bradania.zotero.webdav.WebDavError
import com.bradania.zotero.zotero.ZoteroApiException
import com.bradania.zotero.zotero.ZoteroRateLimitedException
import com.bradania.zotero.zotero.ZoteroRefusal
import com.bradania.zotero.zotero.ZoteroServiceUnavailableException
import com.bradania.zotero.zotero.zoteroRefusal
import com.telemetrydeck.sdk.TelemetryDeck
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.time.ZoneId
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLException
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Single owner of product-analytics events: the event names, the enum wire values and the
 * typed helpers that build each event's properties before handing them to the recorder.
 */
object Analytics {
    /**
     * Wire values for the `account` parameter that withCommonParameters adds from the [account]
     * provider.
     */
    enum class Account(val wire: String) {
        ZOTERO("zotero"),
        BRADANIA("bradania"),
        NONE("none"),
    }

    /**
     * Sent by onboardingAfterCancel as the `action` parameter.
     */
    enum class AfterCancelAction(val wire: String) {
        SHOWN("shown"),
        SAMPLE("sample"),
        SIGN_IN("sign_in"),
    }

    /**
     * Sent by onboardingChecklist as the `event` parameter, next to the install age.
     */
    enum class ChecklistEvent(val wire: String) {
        SHOWN("shown"),
        DONE("done"),
        TAPPED("tapped"),
        DISMISSED("dismissed"),
        COMPLETED("completed"),
    }

    // ----- the onboarding sign-in screen -------------------------------------

    enum class OnboardingSignIn(val wire: String) {
        SUCCESS("success"),
        FAILED("failed"),
        SKIPPED("skipped"),
        ALREADY_SIGNED_IN("already_signed_in"),
        DEMO("demo"),
    }

    /**
     * Only READER also carries the open path; screen drops `via` for the other two.
     */
    enum class Screen(val wire: String) {
        LIBRARY("library"),
        READER("reader"),
        ONBOARDING("onboarding"),
    }

    /**
     * Sent by onboardingTryCard; the feature is optional and left out when null.
     */
    enum class TryCardEvent(val wire: String) {
        SHOWN("shown"),
        TAPPED("tapped"),
        DISMISSED("dismissed"),
    }

    /**
     * Which try card the event concerns; one of two features.
     */
    enum class TryCardFeature(val wire: String) {
        INK("ink"),
        SPLIT("split"),
    }

    /**
     * One minute in milliseconds, the same upper bound that coldStart accepts.
     */
    const val COLD_START_CEILING_MS: Long = 60_000L

    /**
     * The same event name that layoutFingerprint sends.
     */
    const val LAYOUT_FINGERPRINT_SIGNAL: String = "Reading.layoutFingerprint"

    /**
     * A stage value callers can pass to pdfAddFailed.
     */
    const val PDF_ADD_STAGE_BEFORE_CREATE: String = "before_create"

    /**
     * A reason value for paper-open and file events.
     */
    const val REASON_NOT_FOUND: String = "not_found"

    /**
     * Matches the reason string that paperOpenFailed maps to OpenFailureCause.LOCAL.
     */
    const val REASON_UNREADABLE: String = "unreadable"

    /**
     * Same string sortIndexSwept sends when the sweep completed.
     */
    const val SWEEP_COMPLETED: String = "completed"

    /**
     * Same string sortIndexSwept sends when the sweep did not complete.
     */
    const val SWEEP_STOPPED_EARLY: String = "stopped_early"

    /**
     * Read on every signal by withCommonParameters; null, a null result or a thrown exception all
     * leave the `tier` key out.
     */
    @Volatile
    var tier: (() -> Tier)? = null

    /**
     * Read on every signal like [tier]; its Account value becomes the `account` parameter.
     */
    @Volatile
    var account: (() -> Account)? = null

    /**
     * Read by [store] for every purchase event; when it is unset or returns null, the platform
     * default store is used.
     */
    @Volatile
    var purchaseStore: (() -> Store)? = null

    private val DOI_QUERY = Regex("^(doi:\\s*|https?://(dx\\.)?doi\\.org/)?10\\.\\d{4,9}/\\S+$", RegexOption.IGNORE_CASE)

    /**
     * Paper keys already reported by paperOpenFailed; a concurrent key set so add is atomic across
     * threads, and it lives for the whole process.
     */
    private val failedToOpen: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The wired purchase store, or the platform's default store when none is wired or it reports none. */
    val store: Store
        get() = purchaseStore?.invoke()
            ?: if (ClientPlatform.isAndroid) Store.PLAY else Store.PADDLE

    /**
     * Each count is optional and left out when null; given counts are banded through
     * UsageMeter.Band, never sent raw.
     */
    fun appLaunched(
        libraryCount: Int? = null,
        accounts: Int? = null,
        groups: Int? = null,
        ai: AILaunchFacts? = null,
    ) {
        signal(
            "App.launched",
            buildMap {
                libraryCount?.let { put("library", UsageMeter.Band.library(it)) }
                accounts?.let { put("accounts", UsageMeter.Band.accounts(it)) }
                groups?.let { put("groups", UsageMeter.Band.groups(it)) }
                // The AI keys appear only with launch facts; within them the provider and PC
                // pairing are added only when known.
                if (ai != null) {
                    put("ai", ai.engine.analyticsWire)
                    ai.provider?.let { put("ai_provider", it) }
                    // Pairing goes out as "1" or "0"; AILaunchFacts.current leaves it null off
                    // Android, so the key is missing there.
                    ai.pairedPC?.let { put("pc", flag(it)) }
                }
            },
        )
    }

    fun screen(screen: Screen, via: OpenVia? = null) {
        signal(
            "Screen.viewed",
            buildMap {
                put("name", screen.wire)
                // The open path only means something for the reader.
                if (screen == Screen.READER && via != null) {
                    put("via", via.wire)
                }
            },
        )
    }

    /**
     * Only signIn is required; every other argument adds its key only when non-null.
     */
    fun onboardingCompleted(
        signIn: OnboardingSignIn,
        reason: FailureReason? = null,
        durationMs: Long? = null,
        pagesSeen: Int? = null,
        webPageMs: Long? = null,
        cancels: Int? = null,
    ) {
        signal(
            "Onboarding.completed",
            buildMap {
                put("signIn", signIn.wire)
                reason?.let { put("reason", it.wire) }
                // Milliseconds become fractional seconds before banding, so 4500 ms is banded as
                // 4.5 s.
                durationMs?.let { put("duration", UsageMeter.Band.seconds(it / 1000.0)) }
                pagesSeen?.let { put("pages_seen", pagesBand(it)) }
                webPageMs?.let { put("web", UsageMeter.Band.webPage(it / 1000.0)) }
                cancels?.let { put("cancels", cancelsBand(it)) }
            },
        )
    }

    /**
     * Exact page counts 0 to 9, then a single "10+" bucket; negatives clamp to "0". Example: -3
     * gives "0", 7 gives "7", 12 gives "10+".
     */
    fun pagesBand(pages: Int): String {
        if (pages >= 10) {
            return "10+"
        }
        return pages.coerceAtLeast(0).toString()
    }

    /**
     * days_since_install is read from Milestones at send time, so each event carries the age on
     * the day it fires.
     */
    fun onboardingChecklist(event: ChecklistEvent, step: FirstStepsChecklist.Step? = null) {
        signal(
            "Onboarding.checklist",
            buildMap {
                put("event", event.wire)
                step?.let { put("step", it.wire) }
                put("days_since_install", Milestones.installAge())
            },
        )
    }

    fun onboardingTryCard(event: TryCardEvent, feature: TryCardFeature? = null) {
        signal(
            "Onboarding.tryCard",
            buildMap {
                put("event", event.wire)
                feature?.let { put("feature", it.wire) }
                put("days_since_install", Milestones.installAge())
            },
        )
    }

    /**
     * One fixed key, `action`, with no install age.
     */
    fun onboardingAfterCancel(action: AfterCancelAction) {
        signal("Onboarding.afterCancel", mapOf("action" to action.wire))
    }

    /**
     * Carries the trigger and the install age at the moment of the prompt.
     */
    fun reviewPrompted(trigger: ReviewTrigger) {
        signal(
            "Review.prompted",
            mapOf(
                "trigger" to trigger.wire,
                "days_since_install" to Milestones.installAge(),
            ),
        )
    }

    /**
     * Three buckets: zero or negative gives "0", exactly one gives "1", anything more gives "2+".
     */
    fun cancelsBand(cancels: Int): String {
        if (cancels < 1) {
            return "0"
        }
        if (cancels == 1) {
            return "1"
        }
        return "2+"
    }

    /**
     * The sign-in page time is sent in banded seconds; `via` appears only for non-web sign-ins
     * such as API_KEY.
     */
    fun authSignedIn(origin: SignInOrigin, webPageMs: Long? = null, via: SignInVia = SignInVia.WEB) {
        signal(
            "Auth.signed_in",
            buildMap {
                put("from", origin.wire)
                webPageMs?.let { put("web", UsageMeter.Band.webPage(it / 1000.0)) }
                // The web flow is the default and is left implicit.
                if (via != SignInVia.WEB) {
                    put("via", via.wire)
                }
            },
        )
    }

    /**
     * An event with no own parameters; tier and account are still added by signal.
     */
    fun authSignedOut() {
        signal("Auth.signed_out")
    }

    /**
     * Same `from`, `web` and `via` rules as authSignedIn, plus the failure reason and, when known,
     * the sign-in page where it broke.
     */
    fun authFailed(
        reason: FailureReason,
        origin: SignInOrigin,
        webPageMs: Long? = null,
        page: SignInPage? = null,
        via: SignInVia = SignInVia.WEB,
    ) {
        signal(
            "Auth.failed",
            buildMap {
                put("reason", reason.wire)
                put("from", origin.wire)
                webPageMs?.let { put("web", UsageMeter.Band.webPage(it / 1000.0)) }
                page?.let { put("page", it.wire) }
                if (via != SignInVia.WEB) {
                    put("via", via.wire)
                }
            },
        )
    }

    /**
     * All four sync counts are banded and sent together whenever counts are given, or none at all.
     */
    fun syncSucceeded(scope: SyncScope? = null, trigger: SyncTrigger? = null, counts: SyncCounts? = null) {
        signal(
            "Sync.succeeded",
            buildMap {
                scope?.let { put("scope", it.wire) }
                trigger?.let { put("trigger", it.wire) }
                if (counts != null) {
                    put("pulled", UsageMeter.Band.count(counts.pulled))
                    put("pushed", UsageMeter.Band.count(counts.pushed))
                    put("conflicts", UsageMeter.Band.count(counts.conflicts))
                    put("pending", UsageMeter.Band.count(counts.pending))
                }
            },
        )
        // The first-sync milestone is reached for any scope but LIBRARY, including a null scope.
        if (scope != SyncScope.LIBRARY) {
            Milestones.reach(Milestones.Step.FIRST_SYNC)
        }
    }

    /**
     * The base overload; the SyncFailure and Throwable overloads below both end here.
     */
    fun syncFailed(
        reason: FailureReason,
        scope: SyncScope? = null,
        trigger: SyncTrigger? = null,
        status: SyncFailureStatus? = null,
    ) {
        signal(
            "Sync.failed",
            buildMap {
                put("reason", reason.wire)
                scope?.let { put("scope", it.wire) }
                trigger?.let { put("trigger", it.wire) }
                status?.let { put("status", it.wire) }
            },
        )
    }

    /**
     * Unpacks the failure's reason and optional server status.
     */
    fun syncFailed(failure: SyncFailure, scope: SyncScope? = null, trigger: SyncTrigger? = null) {
        syncFailed(failure.reason, scope, trigger, failure.status)
    }

    /**
     * Classifies the error through SyncFailure.of, which pairs classify with SyncFailureStatus.of.
     */
    fun syncFailed(error: Throwable, scope: SyncScope? = null, trigger: SyncTrigger? = null) {
        syncFailed(SyncFailure.of(error), scope, trigger)
    }

    /** Reports a finished sync as succeeded, or as failed when any push failed. */
    fun syncCompleted(
        pushFailures: Int,
        permanentPushFailures: Int,
        scope: SyncScope? = null,
        trigger: SyncTrigger? = null,
        counts: SyncCounts? = null,
        linePushFailures: Int = 0,
        firstPushStatus: SyncFailureStatus? = null,
    ) {
        // A null failure means no push failed, so the counts go out as a success; otherwise the
        // counts are dropped and only the failure is reported.
        val failure = syncOutcomeFailure(pushFailures, permanentPushFailures, linePushFailures, firstPushStatus)
        if (failure == null) {
            syncSucceeded(scope, trigger, counts)
            return
        }
        syncFailed(failure, scope, trigger)
    }

    /**
     * Permanent failures take priority over transient ones. Example: (3, 1) gives REJECTED, (2, 0)
     * gives UNKNOWN, (0, 0) gives null.
     */
    fun syncOutcome(pushFailures: Int, permanentPushFailures: Int): FailureReason? {
        if (permanentPushFailures > 0) {
            return FailureReason.REJECTED
        }
        if (pushFailures > 0) {
            return FailureReason.UNKNOWN
        }
        return null
    }

    /**
     * The `kind` of an Export.completed event; THEME_ZOTERO is also sent by themeZoteroExported.
     */
    enum class ExportKind(val wire: String) {
        PACKAGE("package"),
        ARCHIVE("archive"),
        FIGURES("figures"),
        SECTIONS("sections"),
        THEME_MARKDOWN("theme_markdown"),
        THEME_DOCX("theme_docx"),
        THEME_ZOTERO("theme_zotero");
    }

    /**
     * Optional `scope` of exportCompleted.
     */
    enum class ExportScope(val wire: String) {
        PAPER("paper"),
        CARD("card"),
        BATCH("batch"),
        LIBRARY("library");
    }

    // ----- notifications ----------------------------------------------------

    enum class NotificationAsk(val wire: String) {
        /**
         * Where the notification permission was asked, sent as `at`.
         */
        TRIAL_START("trial_start"),
        DOWNLOAD("download"),
        REMINDERS("reminders"),
        READING_PLAN("reading_plan");
    }

    /**
     * Sent by purchaseRestored; the store is added by purchase.
     */
    enum class RestoreOutcome(val wire: String) {
        RESTORED("restored"),
        NOTHING("nothing"),
        FAILED("failed");
    }

    /**
     * Sent as `seen` by trialExpired.
     */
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
        // Only the transient branch is refined: when the failures that went wrong on the line
        // cover all non-permanent failures it is NETWORK, else UNKNOWN. Example: 3 push failures,
        // 0 permanent, 3 line gives NETWORK; with 2 line it gives UNKNOWN. A missing first status
        // defaults to PARTIAL, while REJECTED carries no status.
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

    /**
     * The outcome strings equal SWEEP_COMPLETED and SWEEP_STOPPED_EARLY; the fixed count is
     * banded.
     */
    fun sortIndexSwept(fixed: Int, completed: Boolean) {
        signal(
            "SortIndex.swept",
            mapOf(
                "fixed" to UsageMeter.Band.count(fixed),
                "outcome" to if (completed) "completed" else "stopped_early",
            ),
        )
    }

    /**
     * Optional facts are left out when null; booleans go as "1"/"0". The first-export milestone is
     * reached after every completed export.
     */
    fun exportCompleted(
        kind: ExportKind,
        scope: ExportScope? = null,
        papers: Int? = null,
        items: Int? = null,
        empty: Boolean? = null,
        copied: Boolean? = null,
    ) {
        val params = mutableMapOf<String, String>()
        params["kind"] = kind.wire
        scope?.let { params["scope"] = it.wire }
        papers?.let { params["papers"] = UsageMeter.Band.count(it) }
        items?.let { params["items"] = UsageMeter.Band.count(it) }
        empty?.let { params["empty"] = flag(it) }
        copied?.let { params["copied"] = flag(it) }
        signal("Export.completed", params)
        Milestones.reach(Milestones.Step.FIRST_EXPORT)
    }

    /**
     * Uses the same Export.completed name with kind theme_zotero, so it counts with other exports;
     * the outcome is caller text.
     */
    fun themeZoteroExported(outcome: String, tag: Boolean, collection: Boolean) {
        signal(
            "Export.completed",
            mapOf(
                "kind" to ExportKind.THEME_ZOTERO.wire,
                "outcome" to outcome,
                "tag" to flag(tag),
                "collection" to flag(collection),
            ),
        )
        Milestones.reach(Milestones.Step.FIRST_EXPORT)
    }

    /**
     * The outcome string is passed through unchanged.
     */
    fun themeZoteroChecked(outcome: String) {
        signal("Theme.zoteroChecked", mapOf("outcome" to outcome))
    }

    /**
     * purchase adds the store to this event, which has no other parameters.
     */
    fun trialStarted() {
        purchase("Purchase.trialStarted")
    }

    /**
     * Sent through purchase, so the store is attached too.
     */
    fun trialExpired(seen: TrialExpirySeen) {
        purchase("Purchase.trialExpired", mapOf("seen" to seen.wire))
    }

    /**
     * Builds context and gate first, then paywallCameUp records the open showing for paywallAction
     * and adds the show ordinal and install age. Those two keys are missing when Retention has no
     * storage.
     */
    fun paywallShown(context: String, gate: PaywallGate? = null) {
        val params = mutableMapOf<String, String>()
        params["context"] = context
        gate?.let { params["gate"] = it.wire }
        params += paywallCameUp(context, gate)
        purchase("Purchase.paywallShown", params)
    }

    /**
     * Neither clears the remembered showing nor bumps the show count; only paywallAction with
     * CLOSE clears it.
     */
    fun paywallDismissed(context: String, gate: PaywallGate? = null) {
        val params = mutableMapOf<String, String>()
        params["context"] = context
        gate?.let { params["gate"] = it.wire }
        purchase("Purchase.paywallDismissed", params)
    }

    /**
     * With no source the event carries only the store; with one it adds source, install age and,
     * when known, banded trial days used.
     */
    fun purchaseCompleted(source: Store? = null, trialStartedAt: Long? = null) =
        purchase("Purchase.completed", source?.let { completedFacts(it, trialStartedAt) } ?: emptyMap())

    /**
     * The failure detail, product and gate are each left out when null.
     */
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

    /**
     * Sent through purchase, which replaces any `store` key with the current [store].
     */
    fun purchaseRestored(outcome: RestoreOutcome) = purchase("Purchase.restored", mapOf("outcome" to outcome.wire))

    /**
     * Records which paywall gate met a repair-first situation and its cause.
     */
    fun purchaseRepairFirst(gate: PaywallGate, cause: OpenRepairFirst.Cause) = purchase(
        "Purchase.repairFirst",
        mapOf("gate" to gate.wire, "cause" to cause.wire),
    )

    /** Every purchase event also carries the store it went through. */
    private fun purchase(name: String, parameters: Map<String, String> = emptyMap()) = signal(name, parameters + ("store" to store.wire))

    /**
     * The permission answer and where it was asked, both fixed enums.
     */
    fun notificationPermission(at: NotificationAsk, answer: PermissionAnswer) = signal(
        "Notification.permission",
        mapOf("at" to at.wire, "answer" to answer.wire),
    )

    /**
     * Reminder events send the link flag as "yes"/"no", unlike the "1"/"0" that flag produces
     * elsewhere.
     */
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
     * Used by the reminder events; transferNotified writes the same words inline.
     */
    private fun yesNo(value: Boolean) = if (value) "yes" else "no"

    /**
     * The install age comes from the caller as a ready-made string, not from Milestones.
     */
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

    /**
     * Reaches the first-theme-send milestone after each send event.
     */
    fun themeSent(surface: ThemeSurface) {
        signal("Theme.sent", mapOf("surface" to surface.wire))
        Milestones.reach(Milestones.Step.FIRST_THEME_SEND)
    }

    /**
     * `found` goes out as "1" or "0".
     */
    fun themeSourceOpened(found: Boolean) = signal("Theme.sourceOpened", mapOf("found" to flag(found)))

    /**
     * Seconds and bytes are banded; item type, source and state are caller strings sent as given.
     */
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
        params["seconds"] = UsageMeter.Band.seconds(seconds)
        params["size"] = bytesBand(bytes)
        params["state"] = state
        via?.let { params["via"] = it.wire }
        signal("PDFAdd.succeeded", params)
    }

    /**
     * Carries the stage where adding failed; no size or duration.
     */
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

    /**
     * All four parameters are caller strings sent unchanged.
     */
    fun transferFinished(kind: String, outcome: String, process: String, state: String) = signal(
        "Transfer.finished",
        mapOf("kind" to kind, "outcome" to outcome, "process" to process, "state" to state),
    )

    /**
     * `succeeded` is written as "yes"/"no" inline.
     */
    fun transferNotified(kind: String, succeeded: Boolean, result: String) = signal(
        "Transfer.notified",
        mapOf("kind" to kind, "succeeded" to if (succeeded) "yes" else "no", "result" to result),
    )

    /**
     * Branches are tried in order, so cancellation wins even for an IOException. An API error of
     * code 503 gives 503 / 100 = 5, "http_5xx"; a code outside 100..599 falls through to the next
     * rules.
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
     * Decimal megabytes with lower bounds included: 999_999 gives "<1MB", 1_000_000 gives
     * "1-10MB", 50_000_000 gives "50MB+". Negatives land in "<1MB".
     */
    fun bytesBand(bytes: Long): String = when {
        bytes < 1_000_000L -> "<1MB"
        bytes < 10_000_000L -> "1-10MB"
        bytes < 50_000_000L -> "10-50MB"
        else -> "50MB+"
    }

    /**
     * Every count is banded through UsageMeter.Band.count; the mode is caller text.
     */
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

    /**
     * Server kind and URL scheme, both fixed wire values.
     */
    fun webDavConfigured(serverKind: ServerKind, scheme: ServerUrl.Scheme) = signal(
        "WebDAV.configured",
        mapOf("serverKind" to serverKind.wire, "scheme" to scheme.wire),
    )

    // ----- linked files -------------------------------------------------------

    /** Which rung resolved a linked file. */
    enum class LinkedVia(val wire: String) { RELATIVE("relative"), LEARNED("learned"), SUFFIX("suffix"), MANUAL("manual") }

    /** A linked-file resolve's outcome. */
    enum class LinkedOutcome(val wire: String) { OK("ok"), NOT_FOUND("not_found"), NO_BASE("no_base"), UNSAFE("unsafe"), NO_PERMISSION("no_permission"), UNREADABLE("unreadable") }

    /** The linked-file base's provider family (never a path). */
    enum class LinkedProvider(val wire: String) { DROPBOX("dropbox"), GDRIVE("gdrive"), ONEDRIVE("onedrive"), ICLOUD("icloud"), BOX("box"), LOCAL("local"), OTHER("other") }

    /** Record a linked-file resolve: the [outcome] and, when known, which rung resolved it. */
    fun linkedFileResolved(outcome: LinkedOutcome, via: LinkedVia? = null) {
        // The resolving rung is left out when unknown, e.g. for a failed resolve.
        signal(
            "LinkedFile.resolved",
            buildMap {
                put(K.OUTCOME, outcome.wire)
                if (via != null) put(K.VIA, via.wire)
            },
        )
    }

    /** The linked-file base was picked, tagged by [provider] (never a path). */
    fun linkedFileBaseChosen(provider: LinkedProvider) {
        // Only the provider family goes out.
        signal("LinkedFile.baseChosen", mapOf(K.PROVIDER to provider.wire))
    }

    /** Whether the bytes came over WebDAV or the ZFS fallback. */
    enum class WebDavVia(val wire: String) { WEBDAV("webdav"), ZFS_FALLBACK("zfs_fallback") }

    /** Outcome of a WebDAV download. */
    enum class WebDavDownload(val wire: String) { OK("ok"), NOT_ON_SERVER("not_on_server"), AUTH("auth"), INVALID_ZIP("invalid_zip"), HASH_MISMATCH("hash_mismatch"), RATE_LIMITED("rate_limited"), NETWORK("network"), OTHER("other") }

    /** Outcome of a WebDAV upload. */
    enum class WebDavUpload(val wire: String) { OK("ok"), AUTH("auth"), INSUFFICIENT_STORAGE("insufficient_storage"), TOO_LARGE("too_large"), RATE_LIMITED("rate_limited"), NETWORK("network"), KEPT_THEIRS("kept_theirs"), OTHER("other") }

    /** What a WebDAV upload carried. */
    enum class WebDavUploadKind(val wire: String) { PDF("pdf"), SIDECAR("sidecar") }

    /** Record a WebDAV verify result, tagged by [serverKind] so a misconfiguration correlates to the server type. */
    fun webDavVerified(outcome: ServerCheck.Outcome, serverKind: ServerKind, createdDir: Boolean = false) {
        // createdDir is honoured only on a verified check; otherwise the outcome's own wire value
        // is sent and the flag is dropped.
        signal("WebDAV.verified", buildMap {
            // "created_dir" marks a verified check that also created the missing base dir.
            put(K.OUTCOME, if (createdDir && outcome.verified) "created_dir" else outcome.wire)
            put(K.SERVER_KIND, serverKind.wire)
        })
    }

    /** Record a WebDAV download: the [outcome], the banded size when known, and the route taken. */
    fun webDavDownloaded(outcome: WebDavDownload, bytes: Long? = null, via: WebDavVia? = null) {
        // Size and route are each left out when null; the size is banded like PDF adds.
        signal("WebDAV.downloaded", buildMap {
            put(K.OUTCOME, outcome.wire)
            if (bytes != null) put(K.SIZE, bytesBand(bytes))
            if (via != null) put(K.VIA, via.wire)
        })
    }

    /** Record a WebDAV upload: what was sent, how it ended, at which [stage], and its banded size. */
    fun webDavUploaded(outcome: WebDavUpload, stage: String, bytes: Long, kind: WebDavUploadKind = WebDavUploadKind.PDF) {
        // Unlike downloads, every upload carries a banded size and the stage string.
        signal(
            "WebDAV.uploaded",
            mapOf(
                K.KIND to kind.wire,
                K.OUTCOME to outcome.wire,
                K.STAGE to stage,
                K.SIZE to bytesBand(bytes),
            ),
        )
    }

    /** A WebDAV setup hint was shown; [tapped] whether the user followed it, [banner] when it came from the banner. */
    fun webDavHinted(tapped: Boolean, banner: Boolean = false) {
        // `from` appears only for the banner; a non-banner hint has just `tapped`.
        signal("WebDAV.hinted", buildMap {
            put(K.TAPPED, flag(tapped))
            if (banner) put(K.FROM, "banner")
        })
    }

    /** Classify a failed WebDAV download into its wire outcome. */
    fun webDavDownloadOutcome(error: Throwable): WebDavDownload = when (error) {
        is WebDavNotVerified -> when (error.check.outcome) {
            // A not-verified check is judged by its outcome; the when is tried top to bottom, so
            // the specific WebDavError cases come before the generic IOException case.
            ServerCheck.Outcome.AUTH -> WebDavDownload.AUTH
            ServerCheck.Outcome.UNREACHABLE -> WebDavDownload.NETWORK
            else -> WebDavDownload.OTHER
        }
        is WebDavError.Auth -> WebDavDownload.AUTH
        is WebDavError.InvalidZip, is WebDavError.FileNotInZip -> WebDavDownload.INVALID_ZIP
        is WebDavError.HashMismatch -> WebDavDownload.HASH_MISMATCH
        is WebDavError.RateLimited -> WebDavDownload.RATE_LIMITED
        is WebDavError.Unreachable, is IOException -> WebDavDownload.NETWORK
        else -> WebDavDownload.OTHER
    }

    /** Classify a failed WebDAV upload into its wire outcome. */
    fun webDavUploadOutcome(error: Throwable): WebDavUpload = when (error) {
        is WebDavNotVerified -> when (error.check.outcome) {
            // Differs from downloads: a check outcome of INSUFFICIENT_STORAGE is kept, and
            // ZoteroRateLimitedException also counts as RATE_LIMITED.
            ServerCheck.Outcome.AUTH -> WebDavUpload.AUTH
            ServerCheck.Outcome.UNREACHABLE -> WebDavUpload.NETWORK
            ServerCheck.Outcome.INSUFFICIENT_STORAGE -> WebDavUpload.INSUFFICIENT_STORAGE
            else -> WebDavUpload.OTHER
        }
        is WebDavError.Auth -> WebDavUpload.AUTH
        is WebDavError.InsufficientStorage -> WebDavUpload.INSUFFICIENT_STORAGE
        is WebDavError.TooLarge -> WebDavUpload.TOO_LARGE
        is WebDavError.RateLimited, is ZoteroRateLimitedException -> WebDavUpload.RATE_LIMITED
        is WebDavError.Unreachable, is IOException -> WebDavUpload.NETWORK
        else -> WebDavUpload.OTHER
    }

    /**
     * Structure extraction finished: [success], the banded [pageBand], the page-text [source] and
     * the [trigger] that started it. [durationMs] also rides as [signal]'s `floatValue`.
     */
    fun astBuilt(
        success: Boolean,
        pageBand: String,
        durationMs: Long,
        source: String,
        trigger: String = "open",
    ) {
        // The duration is sent three ways: exact millisecond string, banded value and the float
        // value for signal; success is "1" or "0".
        signal("Structure.built", buildMap {
            put(K.SUCCESS, if (success) "1" else "0")
            put(K.PAGES, pageBand)
            put(K.DURATION_MS, durationMs.toString())
            put(K.DURATION, UsageMeter.Band.millis(durationMs))
            put(K.SOURCE, source)
            put(K.TRIGGER, trigger)
        }, durationMs.toDouble())
    }

    /** OCR finished: its [outcome], pages banded, and [durationMs] also riding as [signal]'s `floatValue`. */
    fun ocrBuilt(outcome: String, pageBand: String, durationMs: Long) {
        // Same triple duration form as astBuilt, with a caller outcome instead of a success flag.
        signal(
            "OCR.built",
            mapOf(
                K.OUTCOME to outcome,
                K.PAGES to pageBand,
                K.DURATION_MS to durationMs.toString(),
                K.DURATION to UsageMeter.Band.millis(durationMs),
            ),
            durationMs.toDouble(),
        )
    }

    /** Why Reading Mode has nothing to show for a paper. */
    enum class ReadingUnavailableReason(val wire: String) { SCANNED("scanned"), UNREADABLE("unreadable"), STRUCTURE("structure"), BLOCKS("blocks") }

    /** Reading Mode is unavailable for the open paper: the [stage] it failed at, the paper's size, the layers present and the [reason]. */
    fun readingModeUnavailable(stage: String, pageBand: String, source: String, textLayer: String, reason: ReadingUnavailableReason) {
        // All five keys are always present; the reason is the only fixed enum.
        signal("ReadingMode.unavailable", mapOf(
            K.STAGE to stage,
            K.PAGES to pageBand,
            K.SOURCE to source,
            K.TEXT_LAYER to textLayer,
            K.REASON to reason.wire,
        ))
    }

    /** A passage was translated on [surface] by [engine]; the passage text never enters the parameters. */
    fun translationRan(surface: TranslationSurface, engine: TranslationEngine) {
        // Two fixed enums only.
        signal(
            "Translation.ran",
            buildMap {
                put(K.SURFACE, surface.wire)
                put(K.ENGINE, engine.wire)
            },
        )
    }

    /** A split-screen session ended: its banded duration, whether both sides showed the same document, the banded figure pins and the split [direction]. */
    fun workbenchSplitSession(
        durationMs: Long,
        sameDocument: Boolean,
        figurePins: Int,
        direction: SplitDirection? = null,
    ) {
        // The duration is banded in seconds after dividing milliseconds by 1000.0; `direction` is
        // left out when null.
        signal(
            "Workbench.split",
            buildMap {
                put(K.DURATION, UsageMeter.Band.seconds(durationMs / 1000.0))
                put(K.SAME_DOCUMENT, if (sameDocument) "1" else "0")
                put(K.FIGURE_PINS, UsageMeter.Band.count(figurePins))
                if (direction != null) put(K.DIRECTION, direction.wire)
            },
        )
    }

    /** Figure pins in use, banded. */
    fun figurePins(count: Int) {
        // Only the banded count.
        signal("Workbench.figurePins", mapOf(K.COUNT to UsageMeter.Band.count(count)))
    }

    /**
     * Ink strokes drawn: [pdf] = strokes on the PDF, [reading] = strokes in Reading Mode, plus the
     * share drawn in Reading Mode as a whole percentage.
     */
    fun inkStrokes(pdf: Int, reading: Int) {
        // The percent uses integer division and at least 1 as divisor, so zero strokes give "0".
        // Example: pdf 2, reading 1 gives 100 / 3 = "33".
        signal(
            "Ink.strokes",
            mapOf(
                K.PDF to UsageMeter.Band.count(pdf),
                K.READING to UsageMeter.Band.count(reading),
                K.READING_PCT to ((reading * 100) / Math.max(1, pdf + reading)).toString(),
            ),
        )
    }

    /** Notes were exported: the banded [count] and whether the export was [sectioned]. Counts toward the first-export milestone. */
    fun notesExported(count: Int, sectioned: Boolean) {
        // `sectioned` is "1" or "0"; the first-export milestone is reached after the signal.
        signal("Export.notes", mapOf(K.COUNT to UsageMeter.Band.count(count), K.SECTIONED to if (sectioned) "1" else "0"))
        Milestones.reach(Milestones.Step.FIRST_EXPORT)
    }

    /** Notes were sent to Zotero, banded [count] only. Counts toward the first-export milestone. */
    fun notesSentToZotero(count: Int) {
        // Reaches the same first-export milestone as other exports.
        signal("Export.zoteroNote", mapOf(K.COUNT to UsageMeter.Band.count(count)))
        Milestones.reach(Milestones.Step.FIRST_EXPORT)
    }

    /** A pencil gesture triggered [action]. */
    fun pencilGesture(action: PencilGesture) {
        // One fixed action value.
        signal("Pencil.gesture", mapOf(K.ACTION to action.wire))
    }

    /** A reading session ended: banded duration, the sorted set of [modes] used, banded searches and figure pins, plus the [tally] parameters when present. */
    fun readingSession(durationMs: Long, modes: Set<String>, searches: Int, figurePins: Int, tally: ReadingTally? = null) {
        // Modes are sorted and joined with "+", so {"split", "ink"} gives "ink+split", and an
        // empty set gives "none". Tally parameters go in last and replace any equal keys set
        // before them.
        signal("Reading.session", buildMap {
            put(K.DURATION, UsageMeter.Band.seconds(durationMs / 1000.0))
            put(K.MODES, modes.sorted().joinToString("+").ifEmpty { "none" })
            put(K.SEARCHES, UsageMeter.Band.count(searches))
            put(K.FIGURE_PINS, UsageMeter.Band.count(figurePins))
            if (tally != null) putAll(tally.parameters())
        })
    }

    /** Send a paper's layout fingerprint. */
    fun layoutFingerprint(fingerprint: LayoutFingerprint) {
        // The fingerprint supplies its own parameter map unchanged.
        signal("Reading.layoutFingerprint", fingerprint.signalParameters)
    }

    /** A plain search in [scope]. */
    fun search(scope: String, words: Int, hits: Int) {
        // All search helpers build through Search and end in sendSearch.
        sendSearch(Search.plain(scope, words, hits))
    }

    /** A search inside one paper, on [surface]. */
    fun searchInPaper(words: Int, hits: Int, surface: Surface, scope: String = "reader") {
        sendSearch(Search.inPaper(words, hits, surface, scope))
    }

    /** A search across papers, with hits split [byKind]. */
    fun searchCrossPaper(scope: String, words: Int, hits: Int, byKind: CrossPaperHits = CrossPaperHits()) {
        sendSearch(Search.crossPaper(scope, words, hits, byKind))
    }

    /** A library search, tagged with the [field] the query targeted. */
    fun searchLibraryField(words: Int, hits: Int, field: SearchField) {
        sendSearch(Search.libraryField(words, hits, field))
    }

    /**
     * Every search variant sends Search.run and then reaches the first-search milestone.
     */
    private fun sendSearch(search: Pair<String, Map<String, String>>) {
        signal(search)
        Milestones.reach(Milestones.Step.FIRST_SEARCH)
    }

    /** Band a query's word count. */
    fun wordsBand(words: Int): String = when {
        // Zero and negative counts also fall into "1". Example: 0 gives "1", 3 gives "2-3", 4
        // gives "4+".
        words <= 1 -> "1"
        words <= 3 -> "2-3"
        else -> "4+"
    }

    /** Number of whitespace-separated words in [query]. */
    fun wordCount(query: String): Int =
        query.trim().split(Regex("\\s+")).count { it.isNotEmpty() }

    /** Which field a library query targets: `#tag`, a bare DOI, or plain text. */
    fun searchField(query: String): SearchField {
        // Trimming first lets "  #ml" count as a tag; "#" is checked before the DOI pattern, so a
        // leading "#" always wins.
        val trimmed = query.trim()
        return when {
            trimmed.startsWith("#") -> SearchField.TAG
            DOI_QUERY.matches(trimmed) -> SearchField.DOI
            else -> SearchField.TEXT
        }
    }

    /**
     * The account change sent by accountChanged.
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

    /**
     * How a key binding changed, sent by keysRemapped.
     */
    enum class RemapKind(val wire: String) {
        SET("set"),
        CLEARED("cleared"),
        RESET("reset"),
        RESET_ALL("reset_all"),
    }

    /**
     * The action is caller text; the count is banded and `remapped` is "1" or "0".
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
        // Insertion order puts `action` first when present; the map is read-only after buildMap.
        val parameters = buildMap {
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
        // The value is sent as given, so callers choose its vocabulary; fontSizeBand is one such
        // source.
        signal("Settings.changed", mapOf("key" to setting.wire, "value" to value))
    }

    /**
     * Boolean preferences always read "on" or "off".
     */
    fun settingChanged(setting: Setting, on: Boolean) = settingChanged(setting, if (on) "on" else "off")

    /** Bands a font scale into `s`, `m`, `l` or `xl`. */
    fun fontSizeBand(scale: Float): String = when {
        // Bounds: below 0.9 is s, 0.9 to 1.1 inclusive is m, up to 1.4 is l. Example: 1.1 gives m,
        // 1.2 gives l, 1.5 gives xl; NaN fails every comparison and lands in xl.
        scale < 0.9f -> "s"
        scale <= 1.1f -> "m"
        scale <= 1.4f -> "l"
        else -> "xl"
    }

    /** [accounts] is banded. */
    fun accountChanged(action: AccountAction, accounts: Int) {
        // The account count is banded, never sent raw.
        signal("Account.changed", mapOf(
            "action" to action.wire,
            "accounts" to UsageMeter.Band.accounts(accounts),
        ))
    }

    /**
     * Where the email sign-in started, sent as `from`.
     */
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

    /**
     * Why an email sign-in step failed.
     */
    enum class EmailSignInFailure(val wire: String) {
        INVALID("invalid"),
        CODE_INVALID("code_invalid"),
        RATE_LIMITED("rate_limited"),
        MAIL_UNAVAILABLE("mail_unavailable"),
        NETWORK("network"),
        UNKNOWN("unknown"),
    }

    /**
     * What an email account carried over, sent by emailAccountCarried.
     */
    enum class EmailCarried(val wire: String) {
        PURCHASE("purchase"),
        TRIAL("trial"),
    }

    fun emailSignInPrompted(from: EmailSignInOrigin) {
        signal("EmailSignIn.prompted", mapOf("from" to from.wire))
    }

    /** A resend is named apart from the first send. */
    fun emailSignInCodeRequested(from: EmailSignInOrigin, resend: Boolean) {
        // A resend is marked with "1", a first send with "0".
        signal("EmailSignIn.codeRequested", mapOf("from" to from.wire, "resend" to flag(resend)))
    }

    fun emailSignInVerified(from: EmailSignInOrigin) {
        signal("EmailSignIn.verified", mapOf("from" to from.wire))
    }

    /**
     * Pairs the failing step with its reason.
     */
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

    // ----- import: archive / in-app package --------------------------------

    enum class ImportKind(val wire: String) {
        /**
         * Which kind of import finished.
         */
        ARCHIVE("archive"),
        PACKAGE("package"),
    }

    /**
     * Papers are banded with UsageMeter.Band.count, not handoffCount.
     */
    fun importCompleted(kind: ImportKind, outcome: ImportOutcome, papers: Int) {
        signal("Import.completed", mapOf(
            "kind" to kind.wire,
            "outcome" to outcome.wire,
            "papers" to UsageMeter.Band.count(papers),
        ))
    }

    /** Exact count below 10, `10+` above; negative counts read as zero. */
    fun handoffCount(count: Int): String = if (count >= 10) "10+" else maxOf(0, count).toString()

    /**
     * Uses handoffCount, exact below 10.
     */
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
     * Papers, failures and notes use handoffCount; annotations use the coarser handoffAnnotations
     * bands.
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

    /**
     * Same exact-below-ten counts as a full handoff import, without annotations or notes.
     */
    fun handoffImportedFile(papers: Int, failed: Int) {
        signal("Handoff.importedFile", mapOf(
            "papers" to handoffCount(papers),
            "failed" to handoffCount(failed),
        ))
    }

    /** Bands an annotation count into `0`, `1_9`, `10_49` or `50+`. */
    fun handoffAnnotations(count: Int): String = when {
        // Negatives fall into "0". Example: 9 gives "1_9", 10 gives "10_49", 50 gives "50+".
        count < 1 -> "0"
        count <= 9 -> "1_9"
        count <= 49 -> "10_49"
        else -> "50+"
    }

    /**
     * The context is caller text.
     */
    fun upgradeShown(source: StudentUpgradeEligibility.Source, context: String) {
        signal("Upgrade.shown", mapOf("source" to source.wire, "context" to context))
    }

    /** Reports the qualifying source, or `none` without one. */
    fun upgradePurchased(source: StudentUpgradeEligibility.Source?) {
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
        // add returns false for a key already present, so a repeat is dropped; the key is stored
        // before the send and stays for the process.
        if (paperKey != null && !failedToOpen.add(paperKey)) return
        // Derived from the reason when not supplied.
        val finalCause = cause ?: when (reason) {
            "unreadable" -> OpenFailureCause.LOCAL
            else -> OpenFailureCause.OTHER
        }
        // `via` is left out when null; reason and cause are always present.
        signal("Paper.openFailed", buildMap {
            put("reason", reason)
            put("cause", finalCause.wire)
            via?.let { put("via", it.wire) }
        })
    }

    /** One download failure, bulk or single. */
    fun downloadFailed(reason: String, bulk: Boolean) {
        // `bulk` is "1" or "0".
        signal("Download.failed", mapOf("reason" to reason, "bulk" to flag(bulk)))
    }

    /**
     * The unavailability guide was shown for [cause].
     *
     * [countsWebDavHint] also ticks the [WebDavHint] counter.
     */
    fun openGuideShown(cause: OpenFailureCause, countsWebDavHint: Boolean = false) {
        // The guide event is sent first, then the WebDAV hint counter is bumped only when asked.
        signal("OpenGuide.shown", mapOf("cause" to cause.wire))
        if (countsWebDavHint) WebDavHint.shown()
    }

    fun openGuideChosen(cause: OpenFailureCause, choice: OpenGuideChoice) {
        signal("OpenGuide.chosen", mapOf("cause" to cause.wire, "choice" to choice.wire))
    }

    /** The step, the provider and, on failure, the reason; never the key itself. */
    fun ownKeySetup(step: OwnKeySetupStep, provider: String?, reason: OwnKeyMessage? = null) {
        // A reason is attached only on FAILED; passed on any other step it is ignored.
        signal("OwnKey.setup", buildMap {
            put("step", step.wire)
            provider?.let { put("provider", it) }
            if (step == OwnKeySetupStep.FAILED) reason?.let { put("reason", it.wire) }
        })
    }

    /**
     * Hits are banded; `ready` is "1" or "0".
     */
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
        // The duration key is banded from seconds turned to milliseconds, while the float value
        // keeps the raw seconds.
        signal("Update.download", mapOf(
            "outcome" to outcome,
            "reason" to reason,
            "duration" to UsageMeter.Band.millis(seconds * 1000L),
        ), floatValue = seconds.toDouble())
    }

    /** Only durations above zero and up to a minute are reported. */
    fun coldStart(millis: Long) {
        // The range 1..60_000 is inclusive, so 0, negatives and 60_001 ms are dropped without any
        // event.
        if (millis in 1..60_000) {
            signal("Perf.coldStart", mapOf("duration" to UsageMeter.Band.millis(millis)), floatValue = millis.toDouble())
        }
    }

    /** A paper opened; also counts the paper through [paperCounted]. */
    fun paperOpen(millis: Long, pages: Int, via: OpenVia? = null, inGroup: Boolean = false) {
        // Counting comes before the signal, so session and lifetime paper counts grow even when
        // analytics cannot send.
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
     * Test or debug hook; it receives every signal with tier and account added but without the
     * edition, before the readiness check.
     */
    @Volatile
    var recorder: ((name: String, parameters: Map<String, String>) -> Unit)? = null

    /**
     * Called only for signals that carry a float value, also before the readiness check.
     */
    @Volatile
    var floatRecorder: ((name: String, value: Double) -> Unit)? = null

    /** Keys appended to every signal when known. */
    val commonParameterKeys = setOf("tier", "account")

    /** The normalized reason set shared across surfaces. */
    enum class FailureReason(val wire: String) {
        // classify returns this for a missing WebDAV setup, a linked file with no base, a
        // not-verified check without an underlying error, and some WebDavError cases.
        NOT_CONFIGURED("not_configured"),
        UNSIGNED("unsigned"),
        UNBOUND("unbound"),
        NETWORK("network"),
        AUTH("auth"),
        CANCELLED("cancelled"),
        REJECTED("rejected"),
        UNKNOWN("unknown"),
        ;

        /**
         * Whether this reason alone justifies a crash report, independent of the
         * surface it came from. [NETWORK], [CANCELLED], and [REJECTED] never do.
         */
        internal val reasonAloneWarrantsCrashReport: Boolean
            get() = this != NETWORK && this != CANCELLED && this != REJECTED
    }

    // ----- the Help and What's new layer --------------------------------------

    enum class HintClose(val wire: String) {
        /**
         * How a help hint was closed, sent by hintClosed.
         */
        OK("ok"), OUTSIDE("outside"), USED("used"), WITHDRAWN("withdrawn"),
    }

    // ----- library ------------------------------------------------------------

    enum class LibrarySource(val wire: String) {
        /**
         * Where the loaded library came from, sent by libraryLoaded.
         */
        ZOTERO("zotero"), LOCAL("local"), WEBDAV("webdav"),
    }

    enum class SupportFrom(val wire: String) {
        /**
         * Where the support screen was opened from.
         */
        SETTINGS("settings"), PAYWALL("paywall"), ERROR_SHEET("error_sheet"), TRIAL_EXPIRED("trial_expired"),
    }

    /**
     * proRevokedBy sends PRO as the tier before revocation.
     */
    enum class TierBefore(val wire: String) { PRO("pro"), TRIAL("trial") }

    /**
     * Each help helper builds its name and map in Help and sends it through the pair overload of
     * signal.
     */
    fun hintShown(hint: String) = signal(Help.hintShown(hint))

    fun hintClosed(hint: String, how: HintClose) = signal(Help.hintClosed(hint, how))

    fun hintsToggled(on: Boolean) = signal(Help.hintsToggled(on))

    fun whatsNewShown(release: Int, via: WhatsNewVia) = signal(Help.whatsNewShown(release, via))

    fun whatsNewCardOpened(card: String) = signal(Help.whatsNewCardOpened(card))

    fun faqOpened(item: String) = signal(Help.faqOpened(item))

    fun iconLegendOpened() = signal(Help.iconLegendOpened())

    fun guideOpened(slug: String) = signal(Help.guideOpened(slug))

    /**
     * Where the desktop link was shared from and how.
     */
    fun desktopLinkShared(from: DesktopLink.Placement, method: DesktopLink.Method) =
        signal(
            "Desktop.linkShared",
            mapOf("from" to from.wire, "method" to method.wire),
        )

    /**
     * Unpacks an event built elsewhere, such as by Help or Search.
     */
    private fun signal(named: Pair<String, Map<String, String>>) =
        signal(named.first, named.second)

    /**
     * The common boolean encoding for most events: "1" or "0".
     */
    private fun flag(value: Boolean) = if (value) "1" else "0"

    /**
     * Order: add tier and account, feed the hooks, check readiness, then add the edition and send.
     * The hooks therefore see events that never leave the device.
     */
    fun signal(name: String, parameters: Map<String, String> = emptyMap(), floatValue: Double? = null) {
        val enriched = withCommonParameters(parameters)
        recorder?.invoke(name, enriched)
        floatValue?.let { floatRecorder?.invoke(name, it) }
        // With analytics not ready, nothing is queued; the event is gone apart from the hooks.
        if (!Observability.isAnalyticsReady) return
        try {
            // The edition is added only on this path; any exception from the send is swallowed so
            // analytics never breaks the caller.
            TelemetryDeck.signal(name, withEdition(enriched), floatValue, null)
        } catch (_: Throwable) {
            // Send failures are ignored.
        }
    }

    /** Adds the current edition unless the caller already set one. */
    internal fun withEdition(parameters: Map<String, String>): Map<String, String> =
        if ("edition" in parameters) parameters else parameters + ("edition" to BradaniaEdition.current.serverName)

    /** Append the cross-signal tier/account boost to one signal. */
    internal fun withCommonParameters(parameters: Map<String, String>): Map<String, String> {
        // A key the caller already set wins; each provider is called only when its key is missing.
        var result = parameters
        if ("tier" !in result) {
            // A provider that throws counts as absent, so no `tier` key is added.
            val value = try { tier?.invoke() } catch (_: Throwable) { null }
            if (value != null) result = result + ("tier" to value.wire)
        }
        if ("account" !in result) {
            val value = try { account?.invoke() } catch (_: Throwable) { null }
            if (value != null) result = result + ("account" to value.wire)
        }
        return result
    }

    // MARK: - Purchase lifecycle

    fun proResolved(owned: Boolean) {
        // Only ownership is recorded; a false call leaves the stored timestamp alone.
        if (!owned) return
        // Without storage nothing is remembered.
        val fence = Retention.storage ?: return
        // Only the first sighting is stored; later calls keep it, so days owned count from the
        // first time.
        synchronized(Retention) {
            // Remember the first moment ownership was seen.
            if (fence.long("bradania.purchase.ownedSince") == null) fence.setLong("bradania.purchase.ownedSince", Retention.now())
        }
    }

    /**
     * Sends the revocation at most once while the revoked-sent key stays stored; storage and an
     * open gate are required.
     */
    fun proRevokedBy(source: Store) {
        val fence = Retention.storage ?: return
        if (!Retention.gateOpen()) return
        val owned = synchronized(Retention) {
            // synchronized is inline, so this return leaves proRevokedBy altogether when the
            // revocation was already sent.
            if (fence.long("bradania.analytics.revokedSent") != null) return
            fence.setLong("bradania.analytics.revokedSent", 1)
            val owned = fence.long("bradania.purchase.ownedSince")
            // Clearing the owned-since key lets a later proResolved(true) start a new ownership
            // span.
            fence.setLong("bradania.purchase.ownedSince", null)
            owned
        }
        val parameters = buildMap {
            put("source", source.wire)
            // Whole days since first ownership, floored and clamped at zero: 10.5 days gives 10,
            // banded "8-14".
            owned?.let { put("days_owned", RetentionBand.daysOwned((Retention.now() - it).coerceAtLeast(0) / 86_400_000)) }
            put("tier_before", TierBefore.PRO.wire)
        }
        // Through purchase, so the current store is added next to the revoking source.
        purchase("Purchase.revoked", parameters)
    }

    /** Which store an entitlement came from, or null for an unknown source. */
    fun storeOfProSource(proSource: String?): Store? = when (proSource) {
        "apple" -> Store.APP_STORE
        "google" -> Store.PLAY
        "paddle" -> Store.PADDLE
        else -> null
    }

    /**
     * The facts added to a completed purchase when its source is known.
     */
    private fun completedFacts(source: Store, trialStartedAt: Long?): Map<String, String> = buildMap {
        put("source", source.wire)
        put("days_since_install", Milestones.installAge())
        // Whole trial days since the trial began, floored: 5.5 days gives 5, banded "4-7".
        trialStartedAt?.let { put("trial_days_used", RetentionBand.trialDaysUsed((Retention.now() - it).coerceAtLeast(0) / 86_400_000)) }
    }

    // MARK: - Support seam
    fun supportOpened(from: SupportFrom) = signal("Support.opened", mapOf("from" to from.wire))

    /**
     * A bare event; tier and account are still added.
     */
    fun diagnosticsSent() = signal("Diagnostics.sent")

    // MARK: - Library loader seam

    /** Fires at most once per day. */
    fun libraryLoaded(items: Int, pdfs: Int, collections: Int, source: LibrarySource) {
        // firstToday marks today before the signal, and returns false without storage or with the
        // gate closed, so no event is sent then.
        if (!Retention.firstToday("bradania.analytics.libraryLoadedLastSent")) return
        signal(
            "Library.loaded",
            mapOf(
                "items" to RetentionBand.library(items),
                "pdfs" to RetentionBand.library(pdfs),
                "collections" to RetentionBand.library(collections),
                "source" to source.wire,
            ),
        )
    }

    /** Fires only once; later calls are ignored. */
    fun libraryEmptyShown(reason: LibraryEmptyReason) {
        // The gate is checked first so a closed gate does not use up the once; emptyTold lives
        // only in memory, so it is once per process.
        if (!Retention.gateOpen()) return
        synchronized(Retention) {
            if (Retention.emptyTold) return
            Retention.emptyTold = true
        }
        signal("Library.empty_shown", mapOf("reason" to reason.wire))
    }

    fun paperOpenAttempted(via: OpenAttemptVia) = signal("Paper.openAttempted", mapOf("via" to via.wire))

    /** Maps an error to its normalized reason, falling back to name and message heuristics. */
    fun classify(error: Throwable): FailureReason {
        // Known types are mapped first, in order; the checks after the when run only for errors
        // none of these branches match.
        when (error) {
            is CancellationException -> return FailureReason.CANCELLED
            is ZoteroApiException -> return classifyZotero(error)
            is WebDavError -> return classifyWebDav(error)
            is WebDavNotVerified -> return error.check.error?.let { classifyWebDav(it) } ?: FailureReason.NOT_CONFIGURED
            is WebDavNotConfigured -> return FailureReason.NOT_CONFIGURED
            is LinkedFileException -> return when (error.kind) {
                // A missing base means setup is missing; no permission is a refusal; other
                // linked-file kinds are unknown.
                LinkedFileException.Kind.NO_BASE -> FailureReason.NOT_CONFIGURED
                LinkedFileException.Kind.NO_PERMISSION -> FailureReason.REJECTED
                else -> FailureReason.UNKNOWN
            }
            is UnknownHostException,
            is SocketTimeoutException,
            is ConnectException,
            is SSLException,
            is InterruptedIOException -> return FailureReason.NETWORK
        }
        // Any other IOException from a java.net class counts as network.
        val isIo = error is IOException
        if (isIo && error.javaClass.name.startsWith("java.net.")) return FailureReason.NETWORK
        val simpleName = error.javaClass.simpleName.lowercase(Locale.ROOT)
        // Name heuristic, e.g. a class named TokenExpiredException contains "token" and gives
        // AUTH.
        if ("auth" in simpleName || "unauthorized" in simpleName || "token" in simpleName) return FailureReason.AUTH
        val message = error.message?.lowercase(Locale.ROOT) ?: ""
        // The message is lowercased first, so "HTTP 401 Unauthorized" starts with "http 401" and
        // gives AUTH.
        if (message.startsWith("http 401") || "unauthorized" in message || "invalid_grant" in message) {
            return FailureReason.AUTH
        }
        // Remaining IOExceptions are network, everything else unknown.
        return if (isIo) FailureReason.NETWORK else FailureReason.UNKNOWN
    }

    /**
     * Whether [error] should contribute to the automatic crash report: never for
     * a Zotero service outage, otherwise as its classified reason decides.
     */
    fun warrantsCrashReport(error: Throwable): Boolean {
        // A service outage is excluded before classification.
        if (error is ZoteroServiceUnavailableException) return false
        return classify(error).reasonAloneWarrantsCrashReport
    }

    /**
     * Auth and forbidden refusals are AUTH, quota is REJECTED, and no recognised refusal gives
     * UNKNOWN.
     */
    private fun classifyZotero(error: ZoteroApiException): FailureReason = when (error.zoteroRefusal()) {
        ZoteroRefusal.AUTH, ZoteroRefusal.FORBIDDEN -> FailureReason.AUTH
        ZoteroRefusal.QUOTA -> FailureReason.REJECTED
        null -> FailureReason.UNKNOWN
    }

    /**
     * Cleartext TLS refusal is a setup matter, other TLS problems a network one.
     */
    private fun classifyWebDav(error: WebDavError): FailureReason = when (error) {
        is WebDavError.Auth -> FailureReason.AUTH
        is WebDavError.Forbidden,
        is WebDavError.InsufficientStorage,
        is WebDavError.TooLarge -> FailureReason.REJECTED

        is WebDavError.NotDav,
        is WebDavError.DirMissing,
        is WebDavError.ParentMissing -> FailureReason.NOT_CONFIGURED

        is WebDavError.Tls ->
            if (error.kind == WebDavError.Tls.Kind.CLEARTEXT) FailureReason.NOT_CONFIGURED else FailureReason.NETWORK

        is WebDavError.Unreachable -> FailureReason.NETWORK
        else -> FailureReason.UNKNOWN
    }

    // region Purchase

    enum class TrialSheetResult(val wire: String) {
        /**
         * Sent by trialSheetResult; STARTED also triggers the trial-day check.
         */
        STARTED("started"),
        CANCELLED("cancelled"),
        FAILED("failed"),
        NEEDS_SIGN_IN("needs_sign_in"),
    }

    /** Remembers the open paywall and bumps the stored show count; returns the banded props. */
    private fun paywallCameUp(context: String, gate: PaywallGate?): Map<String, String> {
        // The showing is recorded even without storage, so paywallAction still works then.
        synchronized(Retention) {
            Retention.showing = Retention.Showing(context, gate, Retention.now())
        }
        val storage = Retention.storage ?: return emptyMap()
        // Read and write under one lock so concurrent shows get distinct ordinals. Example: a
        // stored 3 gives nth 4, banded "4-9".
        val nth: Long
        synchronized(Retention) {
            nth = (storage.long("bradania.analytics.paywallShownCount") ?: 0L) + 1L
            storage.setLong("bradania.analytics.paywallShownCount", nth)
        }
        return mapOf(
            "nth" to RetentionBand.nth(nth),
            "days_since_install" to Milestones.installAge(),
        )
    }

    /** What the button press meant, and how long the paywall was up (banded). */
    fun paywallAction(action: PaywallAction) {
        // Only CLOSE clears the showing, so several actions on one open paywall all report against
        // it; with no showing nothing is sent.
        val shown: Retention.Showing?
        synchronized(Retention) {
            shown = Retention.showing
            if (action == PaywallAction.CLOSE) Retention.showing = null
        }
        val s = shown ?: return
        purchase(
            "Purchase.paywallAction",
            buildMap {
                put("action", action.wire)
                s.gate?.let { put("gate", it.wire) }
                put("context", s.context)
                // Time since paywallCameUp in seconds, clamped at zero and banded like web page
                // time.
                put(
                    "seconds_open",
                    UsageMeter.Band.webPage((Retention.now() - s.at).coerceAtLeast(0L) / 1000.0),
                )
            },
        )
    }

    fun trialSheetResult(result: TrialSheetResult) {
        purchase("Purchase.trialSheetResult", mapOf("result" to result.wire))
        // A started trial may send its first trial-day event at once.
        if (result == TrialSheetResult.STARTED) trialDayIfDue()
    }

    // endregion

    // region Session

    /** `sessionStarted` / `sessionEnded` are the two ends of a session span. */
    fun sessionStarted() {
        // A session already open is kept, so repeated starts do not reset its start time or
        // counts.
        synchronized(Retention) {
            if (Retention.session == null) {
                Retention.session = Retention.Session(startedAt = Retention.now())
            }
        }
        // Each start checks the once-a-day trial event.
        trialDayIfDue()
    }

    /**
     * The session is taken and cleared under the lock, so only one end reports it; a second call
     * finds null and returns.
     */
    fun sessionEnded() {
        val s: Retention.Session?
        synchronized(Retention) {
            s = Retention.session
            Retention.session = null
        }
        val end = s ?: return
        signal(
            "Session.ended",
            mapOf(
                "seconds" to UsageMeter.Band.seconds((Retention.now() - end.startedAt).coerceAtLeast(0L) / 1000.0),
                "papers" to UsageMeter.Band.count(end.papers),
                "annotations" to UsageMeter.Band.count(end.annotations),
            ),
        )
    }

    /** Counts an opened paper in the current session and in the stored lifetime total. */
    private fun paperCounted() {
        // Increments the open session, if any, and the stored lifetime total that trialDayIfDue
        // reports.
        synchronized(Retention) {
            Retention.session?.let { it.papers += 1 }
            Retention.storage?.let {
                it.setLong(
                    "bradania.analytics.papersOpened",
                    (it.long("bradania.analytics.papersOpened") ?: 0L) + 1L,
                )
            }
        }
    }

    /**
     * Counts only within an open session; nothing is stored.
     */
    internal fun annotationCounted() {
        synchronized(Retention) { Retention.session?.let { it.annotations += 1 } }
    }

    /** Sends the trial-day event at most once a day while a trial is active. */
    private fun trialDayIfDue() {
        // Gives up without entitlements, without a trial start, outside an active trial, or if
        // today was already told.
        val now = Retention.now()
        // A throwing or missing entitlements provider is treated as absent.
        val entitlements = runCatching { Retention.entitlements?.invoke() }.getOrNull() ?: return
        // Evaluate the entitlements as of now.
        val grant = entitlements.copy(now = now)
        val started = grant.trialStartedAt ?: return
        if (grant.state !is Entitlements.State.TrialActive) return
        // Checked last so a day is marked only when a trial event will really be sent.
        if (!Retention.firstToday("bradania.analytics.trialDayLastSent")) return
        // Trial days count from 1: a trial started 36 hours ago gives 1 full day plus 1, day 2,
        // banded "2-3".
        val day = ((now - started).coerceAtLeast(0L) / 86_400_000L + 1L).toInt()
        val papers = Retention.storage?.long("bradania.analytics.papersOpened") ?: 0L
        // The stored lifetime count is clamped to Int range before banding.
        purchase(
            "Purchase.trialDay",
            mapOf(
                "day" to RetentionBand.trialDay(day),
                "papers_so_far" to UsageMeter.Band.count(papers.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()),
            ),
        )
    }

    // endregion

    // region AI

    data class AILaunchFacts(
        val engine: AIEngine,
        val provider: String?,
        val pairedPC: Boolean?,
    ) {
        /**
         * The engine is OWN_KEY exactly when a live own-key setup reports a provider in use.
         */
        companion object {
            fun current(isAndroid: Boolean = ClientPlatform.isAndroid): AILaunchFacts {
                val live: OwnKeySettings? = OwnKey.live
                val provider = live?.providerInUse()
                val engine = if (provider == null) AIEngine.THIS_DEVICE else AIEngine.OWN_KEY
                val word = provider?.let { providerWord(it) }
                // Pairing with a PC is only reported on Android.
                val pairedPC = if (isAndroid) TranslationOffload.isPaired() else null
                return AILaunchFacts(engine, word, pairedPC)
            }

            /** The preset id for known providers, otherwise "other". */
            fun providerWord(provider: OwnKeyProvider): String =
                if (OwnKeyProvider.PRESETS.any { it.id == provider.id }) provider.id else "other"
        }
    }

    // endregion

    // region Event vocabularies

    enum class AddVia(val wire: String) {
        /**
         * How a PDF was added, sent as `via` by the PDF add events.
         */
        ADD_BUTTON("add_button"),
        KEY("key"),
        DROP("drop"),
        SHARE("share"),
        WATCH_FOLDER("watch_folder"),
    }

    /**
     * Per-kind hit counts for cross-paper search; each null count is left out of the event.
     */
    data class CrossPaperHits(
        val text: Int? = null,
        val notes: Int? = null,
        val ink: Int? = null,
    )

    // endregion

    /** Why the library came up empty. */
    enum class LibraryEmptyReason(val wire: String) {
        /**
         * Why the library came up empty, sent by libraryEmptyShown.
         */
        NO_ITEMS("no_items"), NO_PDFS("no_pdfs"),
        NOT_SYNCED("not_synced"), WEBDAV_NOT_CONFIGURED("webdav_not_configured")
    }

    // ----- opening a paper ----------------------------------------------------

    /** Where a paper was opened from. */
    enum class OpenVia(val wire: String) {
        /**
         * Sent as `via` by screen, paperOpen and paperOpenFailed.
         */
        LIBRARY("library"), SHELF("shelf"), LOCAL("local"), DROP("drop"),
        WATCH_FOLDER("watch_folder"), CROSS_PAPER("cross_paper"),
        RELATED("related"), THEME_SOURCE("theme_source"),
        PAPER_CARD("paper_card"), CITATION("citation"),
        MANUSCRIPT("manuscript"), SAMPLE("sample"), RESTORE("restore"),
        SWIPE("swipe"), EXTERNAL("external"), SEARCH("search"), ADD("add"),
        NOTES_LINK("notes_link"), PDF_SWITCH("pdf_switch"),
        WIDGET("widget"), REMINDER("reminder")
    }

    /** Which list an open attempt started from. */
    enum class OpenAttemptVia(val wire: String) {
        /**
         * Sent by paperOpenAttempted; HANDOFF is never returned by of.
         */
        LIBRARY("library"), SEARCH("search"), RECENT("recent"), HANDOFF("handoff");

        companion object {
            /** Searching wins over recent; otherwise the library. */
            fun of(searching: Boolean, recent: Boolean): OpenAttemptVia {
                // Searching is checked first, so searching in recent still reports SEARCH.
                if (searching) {
                    return SEARCH
                }
                if (recent) {
                    return RECENT
                }
                return LIBRARY
            }
        }
    }

    /** Why a paper could not be opened. */
    enum class OpenFailureCause(val wire: String) {
        /**
         * paperOpenFailed picks LOCAL or OTHER itself when no cause is passed.
         */
        NO_ATTACHMENT("no_attachment"), STORAGE("storage"), WEBDAV("webdav"),
        LINKED("linked"), LOCAL("local"), OTHER("other")
    }

    /** What was picked in the guide shown after a failed open. */
    enum class OpenGuideChoice(val wire: String) {
        /**
         * Sent by openGuideChosen; OpenGuideTally sends DESKTOP and LATER on its own.
         */
        WEBDAV("webdav"), CHOOSE_FOLDER("choose_folder"), LOCATE("locate"),
        OPEN_LOCAL("open_local"), DESKTOP("desktop"), RETRY("retry"),
        SETTINGS("settings"), LATER("later")
    }

    /**
     * Tracks one showing of the open-failure guide, so that at most one final
     * choice is reported for it.
     */
    class OpenGuideTally(val cause: OpenFailureCause) {
        /**
         * Example sequences: guideOpened then disappeared sends only DESKTOP; guideOpened then
         * choose(RETRY) sends DESKTOP and RETRY; a second choose returns false and sends nothing.
         */
        var isFinished: Boolean = false
            private set
        /**
         * Set once the guide opened, so a later LATER is not sent on top of DESKTOP.
         */
        private var openedGuide: Boolean = false

        /**
         * Reports [choice] once. A [OpenGuideChoice.LATER] after the guide was
         * already opened is not reported again. Returns false if the tally
         * was already finished.
         */
        fun choose(choice: OpenGuideChoice): Boolean {
            // Only the first final choice counts.
            if (isFinished) {
                return false
            }
            isFinished = true
            // A LATER is suppressed after the guide was opened; every other choice is sent.
            if (choice != OpenGuideChoice.LATER || !openedGuide) {
                openGuideChosen(cause, choice)
            }
            return true
        }

        /** The guide was opened; reported once as [OpenGuideChoice.DESKTOP]. */
        fun guideOpened() {
            // Opening the guide is reported only once per tally.
            if (openedGuide) {
                return
            }
            openedGuide = true
            openGuideChosen(cause, OpenGuideChoice.DESKTOP)
        }

        /** The guide went away without a choice; counts as [OpenGuideChoice.LATER]. */
        fun disappeared() {
            // Vanishing after a choice sends nothing, and vanishing after opening the guide marks
            // it finished without a LATER.
            if (!isFinished) {
                isFinished = true
                if (!openedGuide) {
                    openGuideChosen(cause, OpenGuideChoice.LATER)
                }
            }
        }
    }

    // ----- features -----------------------------------------------------------

    /** Which feature was used. */
    enum class Feature(val wire: String) {
        /**
         * The `feature` value of featureUsed.
         */
        COPY_WITH_PAGE("copy_with_page"), COPY_BIBTEX("copy_bibtex"),
        COPY_CITATION_KEY("copy_citation_key"), COPY_CITATION("copy_citation"),
        CITATION_CARD("citation_card"), CITATION_HOVER("citation_hover"),
        MANUSCRIPT_OPEN("manuscript_open"),
        NOTES_FOLDER_SET("notes_folder_set"), NOTES_FOLDER_WRITE("notes_folder_write"),
        THEME_CREATED("theme_created"), THEME_COLUMN_SHOWN("theme_column_shown"),
        THEME_OUTLINE_MOVED("theme_outline_moved"),
        SHELF_OPENED("shelf_opened"), TAG_FILTER("tag_filter"),
        COLLECTION_FILTER("collection_filter"), OUTLINE_OPENED("outline_opened"),
        THUMBNAILS_OPENED("thumbnails_opened"), BOOKMARK_ADDED("bookmark_added"),
        HISTORY_RESTORE("history_restore"), TOOLBAR_CUSTOMIZED("toolbar_customized"),
        TOOL_RAIL_MORE("tool_rail_more"),
        TOOLBAR_CUSTOMIZE_OPENED("toolbar_customize_opened"),
        FIGURE_SLOT_OPENED("figure_slot_opened"), FIGURE_COPIED("figure_copied"),
        LOCAL_SHELF_OPENED("local_shelf_opened"), RENAME_APPLIED("rename_applied"),
        TRANSLATE("translate"), TEXT_ANNOTATION("text_annotation"),
        IMAGE_ANNOTATION("image_annotation"), HL_PEN("hl_pen"),
        STICKY_PANEL_OPENED("sticky_panel_opened"), EINK_MODE("eink_mode"),
        OPEN_IN_APP("open_in_app"), NOTE_ORGANIZE("note_organize"),
        NOTE_ORGANIZE_SAVED("note_organize_saved"), PAPER_CARDS("paper_cards"),
        PAPER_CARDS_TO_ZOTERO("paper_cards_to_zotero"),
        NOTES_FOLDER_LINK("notes_folder_link"), PDF_SWITCH("pdf_switch"),
        STRUCTURE_LIST("structure_list"), STRUCTURE_OPEN("structure_open"),
        STICKY_HANDWRITING("sticky_handwriting")
    }

    /** How an import ended. */
    enum class ImportOutcome(val wire: String) {
        /**
         * How an import ended, sent by importCompleted.
         */
        OK("ok"), PARTIAL("partial"), FAILED("failed"), CANCELLED("cancelled")
    }

    /** The answer to a permission ask. */
    enum class PermissionAnswer(val wire: String) {
        /**
         * of returns only ALLOWED or DENIED; PROVISIONAL must be passed directly.
         */
        ALLOWED("allowed"), DENIED("denied"), PROVISIONAL("provisional");

        companion object {
            fun of(granted: Boolean): PermissionAnswer {
                if (granted) {
                    return ALLOWED
                }
                return DENIED
            }
        }
    }

    // ----- paywall -----------------------------------------------------------

    /** Which feature's gate was met. The enum is the fixed set, never text. */
    enum class PaywallGate(val wire: String) {
        /**
         * Sent as `gate` by paywall and purchase events.
         */
        READING_MODE("reading_mode"), TRANSLATION("translation"),
        ANNOTATE("annotate"), INK("ink"),
        SECOND_PAPER("second_paper"), DOWNLOAD("download"), SYNC("sync"),
        SPLIT("split"), THEMES_COLUMN("themes_column"),
        EXTRACT("extract"), SECTIONS("sections"),
        SIMILAR("similar"), CROSS_PAPER("cross_paper"),
        HANDWRITING_SEARCH("handwriting_search"),
        ADD_PDF("add_pdf"), LOCAL_IMPORT("local_import"),
        WATCH_FOLDER("watch_folder"),
        HISTORY_RESTORE("history_restore"), SEND_NOTES("send_notes"),
        ARCHIVE_IMPORT("archive_import"),
        MANUSCRIPT("manuscript"),
        SETTINGS("settings"), BANNER("banner"),
        TRIAL_EXPIRED("trial_expired"),
        NOTE_ORGANIZE("note_organize"), PAPER_CARDS("paper_cards"),
        THEME_SUGGESTIONS("theme_suggestions"),
        REMINDER("reminder"), TRIAL_ENDING("trial_ending"),
        STRUCTURES("structures"), FIRST_PAPER_READ("first_paper_read")
    }

    /** What was done on the paywall. */
    enum class PaywallAction(val wire: String) {
        /**
         * CLOSE is the only action that ends the remembered showing in paywallAction.
         */
        START_TRIAL("start_trial"), BUY("buy"), RESTORE("restore"),
        CLOSE("close"), LATER("later"), LEARN_MORE("learn_more"),
        SIGN_IN_FIRST("sign_in_first")
    }

    /** A failed purchase: a fixed reason and an optional detail. */
    data class PurchaseFailure(
        val reason: PurchaseFailureReason,
        val detail: String? = null
    )

    // ----- pencil and ink -----------------------------------------------------

    /** Why handwriting recognition was not available. */
    enum class HandwritingUnavailable(val wire: String) {
        /**
         * Why handwriting search could not run.
         */
        NO_ENGINE("no_engine"), LANGUAGE_MISSING("language_missing"),
        FAILED("failed")
    }

    /**
     * What a pencil gesture was set to do. The enum is the fixed set, so an
     * action can never carry text.
     */
    enum class PencilGesture(val wire: String) {
        /**
         * A pencil gesture's configured action.
         */
        ERASER("eraser"), PREVIOUS("previous"), PALETTE("palette")
    }

    // ----- owning the key -----------------------------------------------------

    /** How far the user got setting up their own key. */
    enum class OwnKeySetupStep(val wire: String) {
        /**
         * Sent as `step` by ownKeySetup; only FAILED takes a reason.
         */
        STARTED("started"), AGREED("agreed"), PROVIDER("provider"),
        KEY_PAGE("key_page"), KEY("key"), FORMAT("format"),
        VERIFIED("verified"), FAILED("failed"),
        IN_USE("in_use"), STOPPED("stopped")
    }

    /** Where the What's-new screen was opened from. */
    enum class WhatsNewVia(val wire: String) {
        /**
         * Where the What's-new screen came from.
         */
        LAUNCH("launch"), SETTINGS("settings")
    }

    /** Builds the help events as an event name and its parameters. */
    object Help {
        /** A one-time tip was shown. */
        fun hintShown(hint: String): Pair<String, Map<String, String>> =
            "Help.hintShown" to mapOf("hint" to hint)

        /** The tip left, and how. */
        fun hintClosed(hint: String, how: HintClose): Pair<String, Map<String, String>> =
            "Help.hintClosed" to mapOf("hint" to hint, "how" to how.wire)

        /** The reading tips were turned on or off. */
        fun hintsToggled(on: Boolean): Pair<String, Map<String, String>> =
            "Help.hintsToggled" to mapOf("on" to on.toString())

        /** The What's-new screen was shown for a release. */
        fun whatsNewShown(release: Int, via: WhatsNewVia): Pair<String, Map<String, String>> =
            "Help.whatsNewShown" to mapOf("release" to release.toString(), "via" to via.wire)

        /** A What's-new card's link was opened. */
        fun whatsNewCardOpened(card: String): Pair<String, Map<String, String>> =
            "Help.whatsNewCardOpened" to mapOf("card" to card)

        /**
         * An FAQ question was expanded.
         *
         * @param item which question.
         */
        fun faqOpened(item: String): Pair<String, Map<String, String>> =
            "Help.faqOpened" to mapOf("item" to item)

        /** The fixed-icon legend was opened. */
        fun iconLegendOpened(): Pair<String, Map<String, String>> =
            "Help.iconLegendOpened" to emptyMap()

        /**
         * An in-app guide was opened.
         *
         * @param slug which guide, by its slug.
         */
        fun guideOpened(slug: String): Pair<String, Map<String, String>> =
            "Help.guideOpened" to mapOf("slug" to slug)
    }

    /**
     * APP_STORE never comes from the [store] default, which picks PLAY on Android and PADDLE
     * elsewhere; storeOfProSource maps all three.
     */
    enum class Store(val wire: String) {
        APP_STORE("app_store"),
        PLAY("play"),
        PADDLE("paddle"),
    }

    /**
     * Where a feature, search or in-paper search happened.
     */
    enum class Surface(val wire: String) {
        PDF("pdf"),
        READING("reading"),
        LIBRARY("library"),
        THEME("theme"),
        SHELF("shelf"),
    }

    /**
     * The split-screen axis, sent by workbenchSplitSession.
     */
    enum class SplitDirection(val wire: String) {
        HORIZONTAL("horizontal"),
        VERTICAL("vertical"),
    }

    /** Why a started purchase did not complete. */
    enum class PurchaseFailureReason(val wire: String) {
        /**
         * classifyPurchase yields only CANCELLED, NETWORK and UNKNOWN; callers pass the
         * store-specific reasons.
         */
        CANCELLED("cancelled"),
        STORE_CANCELLED("store_cancelled"),
        NETWORK("network"),
        STORE_SYSTEM("store_system"),
        STORE_UNKNOWN("store_unknown"),
        STORE_OTHER("store_other"),
        NOT_AVAILABLE_IN_STOREFRONT("not_available_in_storefront"),
        NOT_ENTITLED("not_entitled"),
        UNSUPPORTED("unsupported"),
        PAYMENT_METHOD_BINDING_REQUIRED("payment_method_binding_required"),
        PURCHASE_NOT_ALLOWED("purchase_not_allowed"),
        PRODUCT_UNAVAILABLE("product_unavailable"),
        INELIGIBLE_FOR_OFFER("ineligible_for_offer"),
        INVALID_OFFER("invalid_offer"),
        INVALID_QUANTITY("invalid_quantity"),
        VERIFICATION_FAILED("verification_failed"),
        UNKNOWN("unknown"),
    }

    /**
     * What led to a review prompt.
     */
    enum class ReviewTrigger(val wire: String) {
        PURCHASE("purchase"),
        ENGAGEMENT("engagement"),
    }

    /** Why a related-item list was empty or missing. */
    enum class RelatedUnavailable(val wire: String) {
        /**
         * Why related-item search had no results to offer.
         */
        MODEL_MISSING("model_missing"),
        MODEL_FAILED("model_failed"),
        INDEX_EMPTY("index_empty"),
    }

    /** Which of the named inputs shaped a related-item query. */
    enum class RelatedSource(val wire: String) {
        /**
         * The input that shaped a related-item query.
         */
        ANNOTATION("annotation"),
        SELECTION("selection"),
        KEY("key"),
    }

    /**
     * The `key` value of Settings.changed.
     */
    enum class Setting(val wire: String) {
        SPLIT_DIRECTION("split_direction"),
        DEFAULT_LAYOUT("default_layout"),
        SCROLL_MODE("scroll_mode"),
        PAGE_LAYOUT("page_layout"),
        APPEARANCE("appearance"),
        PDF_DARK("pdf_dark"),
        PAGE_COLOR("page_color"),
        READING_THEME("reading_theme"),
        READING_FONT_SIZE("reading_font_size"),
        TOOLBAR_PRESET("toolbar_preset"),
        FIGURE_SLOT_SIDE("figure_slot_side"),
        HANDWRITING_SEARCH("handwriting_search"),
        WATCH_FOLDER_MODE("watch_folder_mode"),
        NOTES_FOLDER("notes_folder"),
        CITATION_KEY_FORM("citation_key_form"),
        CITATION_STYLE("citation_style"),
        TRANSFER_NOTIFICATIONS("transfer_notifications"),
        TRIAL_REMINDERS("trial_reminders"),
        ICLOUD_BACKUP("icloud_backup"),
        EINK("eink"),
        DEVICE_ROLE("device_role"),
        RENAME_TEMPLATE("rename_template"),
        APP_LANGUAGE("app_language"),
        REORDER("reorder"),
        AI_ENGINE("ai_engine"),
        READING_CLEAN_SCREEN("reading_clean_screen"),
    }

    /**
     * Which reminder was scheduled, delivered or opened.
     */
    enum class ReminderKind(val wire: String) {
        TIP("tip"),
        OFFER("offer"),
        ENDING("ending"),
        DAY1("day1"),
        DAY3("day3"),
    }

    /** Day-keyed bookkeeping behind the retention events. */
    object Retention {
        /**
         * One day in milliseconds.
         */
        const val DAY_MILLIS = 86_400_000L
        /**
         * These keys hold the same strings the methods above write as literals, so both name the
         * same stored values.
         */
        const val KEY_LIBRARY_LOADED_DAY = "bradania.analytics.libraryLoadedLastSent"
        const val KEY_OWNED_SINCE = "bradania.purchase.ownedSince"
        const val KEY_PAPERS_OPENED = "bradania.analytics.papersOpened"
        const val KEY_PAYWALLS_SHOWN = "bradania.analytics.paywallShownCount"
        const val KEY_REVOKED_SENT = "bradania.analytics.revokedSent"
        const val KEY_TRIAL_DAY_TOLD = "bradania.analytics.trialDayLastSent"
        /**
         * SharedPreferences file name used by init.
         */
        private const val PREFS = "analytics_retention"

        /**
         * Null until init or useStore; every stored counter, once-a-day gate and ownership fact
         * does nothing while it is null.
         */
        @Volatile
        internal var storage: Storage? = null
            private set

        /**
         * Replaceable check used by firstToday, proRevokedBy and libraryEmptyShown.
         */
        @Volatile
        internal var gateOpen: () -> Boolean = { Observability.isAnalyticsReady }

        /**
         * Replaceable clock for every timestamp and day count here.
         */
        @Volatile
        internal var now: () -> Long = System::currentTimeMillis

        /**
         * Zone that decides where a local day starts for firstToday.
         */
        @Volatile
        internal var zone: () -> ZoneId = ZoneId::systemDefault

        /**
         * Read by trialDayIfDue; unset means no trial-day events.
         */
        @Volatile
        var entitlements: (() -> Entitlements)? = null

        /**
         * The open paywall; read and written only under synchronized(Retention), not volatile.
         */
        internal var showing: Showing? = null

        /**
         * The open session, guarded the same way.
         */
        internal var session: Session? = null

        /**
         * In-memory once flag for libraryEmptyShown.
         */
        internal var emptyTold: Boolean = false

        /**
         * The first call wins; the application context keeps no activity alive.
         */
        fun init(context: Context) {
            if (storage != null) return
            storage = PrefsStorage(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
        }

        /**
         * Replaces storage outright, null included.
         */
        internal fun useStore(replacement: Storage?) {
            storage = replacement
        }

        /**
         * Clears only in-memory state; stored keys are left as they are.
         */
        internal fun resetForTests() {
            synchronized(this) {
                showing = null
                session = null
                emptyTold = false
            }
        }

        /** True the first time [key] is asked about on a local day, and only while analytics may send. */
        internal fun firstToday(key: String): Boolean {
            // Without storage or with the gate closed, the answer is false and nothing is marked.
            val storage = storage ?: return false
            if (!gateOpen()) return false
            // Local calendar day as days since the epoch, so the day turns at local midnight in
            // zone().
            val day = Instant.ofEpochMilli(now()).atZone(zone()).toLocalDate().toEpochDay()
            synchronized(this) {
                val last = storage.long(key)
                // Any change of day counts, so a clock moved backwards also reopens the gate.
                if (last == null || last != day) {
                    storage.setLong(key, day)
                    return true
                }
            }
            return false
        }

        /**
         * contains tells a missing key from a stored 0, so callers get null for never set.
         */
        private class PrefsStorage(private val prefs: SharedPreferences) : Storage {
            override fun long(key: String): Long? =
                if (prefs.contains(key)) prefs.getLong(key, 0L) else null

            /**
             * A null value removes the key; apply writes in the background and does not report
             * errors.
             */
            override fun setLong(key: String, value: Long?) {
                val editor = prefs.edit()
                if (value == null) {
                    editor.remove(key)
                } else {
                    editor.putLong(key, value)
                }
                editor.apply()
            }
        }

        /**
         * Counters changed by paperCounted and annotationCounted under the Retention lock.
         */
        class Session(val startedAt: Long) {
            var papers: Int = 0
            var annotations: Int = 0
        }

        /**
         * The paywall showing remembered between paywallCameUp and paywallAction, with its open
         * time.
         */
        class Showing(val context: String, val gate: PaywallGate?, val at: Long)

        /**
         * Minimal long-valued key store behind every stored retention value.
         */
        interface Storage {
            fun long(key: String): Long?

            fun setLong(key: String, value: Long?)
        }
    }

    /**
     * Coarse bands for retention values, so exact counts and days never leave the device.
     */
    object RetentionBand {
        /**
         * Example: 0 days gives "0", 3 gives "1-3", 20 gives "15-30", 45 gives "31+".
         */
        fun daysOwned(days: Long): String = when {
            days < 1L -> "0"
            days <= 3L -> "1-3"
            days <= 7L -> "4-7"
            days <= 14L -> "8-14"
            days <= 30L -> "15-30"
            else -> "31+"
        }

        /**
         * Capped at "14" from day 14 on.
         */
        fun trialDaysUsed(days: Long): String = when {
            days < 1L -> "0"
            days <= 3L -> "1-3"
            days <= 7L -> "4-7"
            days <= 13L -> "8-13"
            else -> "14"
        }

        /**
         * Day 1 and below give "1"; the top band "14" covers every day from 14 on.
         */
        fun trialDay(day: Int): String = when {
            day <= 1 -> "1"
            day <= 3 -> "2-3"
            day <= 7 -> "4-7"
            day <= 13 -> "8-13"
            else -> "14"
        }

        /**
         * Example: 0 gives "0", 10 gives "1-10", 101 gives "101-1000", 5000 gives "1001+".
         */
        fun library(n: Int): String = when {
            n < 1 -> "0"
            n <= 10 -> "1-10"
            n <= 100 -> "11-100"
            n <= 1000 -> "101-1000"
            else -> "1001+"
        }

        /**
         * Example: 1 gives "1", 3 gives "2-3", 10 gives "10+".
         */
        fun nth(n: Long): String = when {
            n <= 1L -> "1"
            n <= 3L -> "2-3"
            n <= 9L -> "4-9"
            else -> "10+"
        }
    }

    /**
     * Every search builds the event name Search.run; the variants differ by `area` and their extra
     * keys, and plain adds none.
     */
    object Search {
        fun plain(scope: String, words: Int, hits: Int): Pair<String, Map<String, String>> =
            "Search.run" to base(scope, words, hits)

        fun inPaper(
            words: Int,
            hits: Int,
            surface: Surface,
            scope: String = "reader",
        ): Pair<String, Map<String, String>> =
            "Search.run" to (
                base(scope, words, hits) +
                    mapOf("area" to SearchArea.IN_PAPER.wire, "surface" to surface.wire)
                )

        fun crossPaper(
            scope: String,
            words: Int,
            hits: Int,
            byKind: CrossPaperHits,
        ): Pair<String, Map<String, String>> {
            // Extra keys are added after the base, so they could replace a base key of the same
            // name.
            val map = base(scope, words, hits)
            val extra = buildMap {
                put("area", SearchArea.CROSS_PAPER.wire)
                byKind.text?.let { put("text_hits", UsageMeter.Band.count(it)) }
                byKind.notes?.let { put("note_hits", UsageMeter.Band.count(it)) }
                byKind.ink?.let { put("ink_hits", UsageMeter.Band.count(it)) }
            }
            return "Search.run" to (map + extra)
        }

        /**
         * The scope is fixed to "library" here.
         */
        fun libraryField(words: Int, hits: Int, field: SearchField): Pair<String, Map<String, String>> =
            "Search.run" to (
                base("library", words, hits) +
                    mapOf("area" to SearchArea.LIBRARY_FIELD.wire, "field" to field.wire)
                )

        /**
         * Shared scope, banded words and banded hits.
         */
        private fun base(scope: String, words: Int, hits: Int): Map<String, String> =
            mapOf(
                "scope" to scope,
                "words" to Analytics.wordsBand(words),
                "hits" to UsageMeter.Band.count(hits),
            )
    }

    /**
     * The `area` of a Search.run event.
     */
    enum class SearchArea(val wire: String) {
        IN_PAPER("in_paper"),
        CROSS_PAPER("cross_paper"),
        LIBRARY_FIELD("library_field"),
    }

    /**
     * Result of searchField, sent as `field` by library searches.
     */
    enum class SearchField(val wire: String) {
        TEXT("text"),
        DOI("doi"),
        TAG("tag"),
    }

    /**
     * Where a sign-in started, sent as `from`.
     */
    enum class SignInOrigin(val wire: String) {
        ONBOARDING("onboarding"),
        SIDEBAR("sidebar"),
        ACCOUNT("account"),
        PAYWALL("paywall"),
        TRIAL("trial"),
    }

    /**
     * The sign-in page reached when auth failed.
     */
    enum class SignInPage(val wire: String) {
        LOGIN("login"),
        CONSENT("consent"),
        REGISTER("register"),
        OTHER("other"),
    }

    /**
     * The sign-in route; only non-WEB values are sent.
     */
    enum class SignInVia(val wire: String) {
        WEB("web"),
        API_KEY("api_key"),
    }

    /**
     * What started a sync.
     */
    enum class SyncTrigger(val wire: String) {
        OPEN("open"), MANUAL("manual"), BACKGROUND("background"), LEAVE("leave"),
        RETRY("retry"), EDIT("edit");
    }

    /**
     * What a sync covered; LIBRARY syncs do not reach the first-sync milestone.
     */
    enum class SyncScope(val wire: String) {
        ANNOTATIONS("annotations"), LIBRARY("library"), INK("ink");
    }

    /**
     * The user's answer to an update prompt.
     */
    enum class UpdateAction(val wire: String) {
        UPDATE("update"), LATER("later"), DISMISSED("dismissed"), QUIT("quit");
    }

    /**
     * Counts that syncSucceeded bands, all four together.
     */
    data class SyncCounts(val pulled: Int, val pushed: Int, val conflicts: Int, val pending: Int)

    /**
     * A sync failure and the server status that elaborates it, if any.
     */
    data class SyncFailure(val reason: FailureReason, val status: SyncFailureStatus? = null) {
        /**
         * Pairs the classified reason with the status SyncFailureStatus.of reads from the same
         * error.
         */
        companion object {
            fun of(error: Throwable) = SyncFailure(classify(error), SyncFailureStatus.of(error))
        }
    }

    /**
     * Where text was sent to a theme.
     */
    enum class ThemeSurface(val wire: String) {
        PDF_SELECTION("pdf_selection"), PDF_ANNOTATION("pdf_annotation"),
        READING_SELECTION("reading_selection"), READING_MARKUP("reading_markup"),
        TOOLBAR("toolbar"), KEY("key");
    }

    /**
     * Which engine translated, sent by translationRan.
     */
    enum class TranslationEngine(val wire: String) {
        THIS_DEVICE("this_device"), PC("pc"), OWN_KEY("own_key"), SYSTEM("system"),
    }

    /**
     * Reports each translation surface at most once per paper.
     */
    class TranslationRanOnce {
        /**
         * The paper whose surfaces are being tracked; a new paper clears the sent set.
         */
        private var paper: String? = null
        /**
         * Surfaces already reported for the current paper.
         */
        private val sent = HashSet<TranslationSurface>()

        /**
         * Report a surface having produced words, once per paper.
         */
        @Synchronized
        fun landed(paper: String, surface: TranslationSurface, engine: TranslationEngine) {
            // Only the last paper is remembered, so going A, B, A reports paper A's surfaces
            // again.
            if (paper != this.paper) {
                this.paper = paper
                sent.clear()
            }
            // add returns false for a surface already sent, so each surface reports once.
            if (sent.add(surface)) translationRan(surface, engine)
        }

        /**
         * What every paint both readers make has in common: words may have
         * landed in place and/or on the twin.
         */
        fun paintLanded(paper: String, inPlace: Boolean, twin: Boolean, engine: TranslationEngine) {
            // Each flag reports its own surface, so one paint can send two events.
            if (inPlace) landed(paper, TranslationSurface.PDF, engine)
            if (twin) landed(paper, TranslationSurface.TWIN, engine)
        }
    }

    /**
     * Where translated words appeared.
     */
    enum class TranslationSurface(val wire: String) {
        READING("reading"), TWIN("twin"), PDF("pdf"), SELECTION("selection"), CARD("card");
    }

    /**
     * How urgent an update prompt was.
     */
    enum class UpdateLevel(val wire: String) { REQUIRED("required"), RECOMMENDED("recommended") }

    /**
     * Wire values for the `tier` common parameter.
     */
    enum class Tier(val wire: String) {
        FREE("free"),
        TRIAL("trial"),
        TRIAL_EXPIRED("trial_expired"),
        PRO("pro"),
        LEGACY_SURFACE("legacy_surface");

        companion object {
            /**
             * The when covers every entitlement state, so adding a state fails compilation here;
             * LEGACY_SURFACE is never returned.
             */
            fun of(entitlements: Entitlements): Tier = when (val state = entitlements.state) {
                Entitlements.State.Purchased -> Tier.PRO
                is Entitlements.State.TrialActive -> Tier.TRIAL
                Entitlements.State.TrialExpired -> Tier.TRIAL_EXPIRED
                Entitlements.State.TrialAvailable -> Tier.FREE
            }
        }
    }

    /**
     * How a feature was reached, sent as `via` by featureUsed.
     */
    enum class Via(val wire: String) {
        MENU("menu"), KEY("key"), TOOLBAR("toolbar"), CONTEXT_MENU("context_menu"),
        BUTTON("button"), DRAG("drag"), MOUSE_BUTTON("mouse_button"), SWIPE("swipe"),
        TOOL_RAIL("tool_rail");
    }
}

/** Signal parameter keys; plain strings because they are part of the wire format. */
internal object K {
    /**
     * Keys used by the linked-file and WebDAV events.
     */
    const val PROVIDER = "provider"
    const val SERVER_KIND = "serverKind"

    /**
     * Shared keys for route, stage, kind, outcome and banded size.
     */
    const val VIA = "via"
    const val STAGE = "stage"
    const val KIND = "kind"
    const val OUTCOME = "outcome"
    const val SIZE = "size"

    /**
     * Keys of the structure, reading mode and hint events.
     */
    const val SUCCESS = "success"
    const val TEXT_LAYER = "text_layer"
    const val SOURCE = "source"
    const val FROM = "from"
    const val REASON = "reason"
    const val SURFACE = "surface"

    /**
     * Keys of translation, split-screen and count events.
     */
    const val ENGINE = "engine"
    const val DIRECTION = "direction"
    const val TAPPED = "tapped"
    const val COUNT = "count"
    const val DURATION = "duration"

    /**
     * Keys of ink and page events.
     */
    const val READING_PCT = "reading_pct"
    const val PAGES = "pages"
    const val SAME_DOCUMENT = "same_document"

    /**
     * Keys of ink and duration events.
     */
    const val READING = "reading"
    const val DURATION_MS = "duration_ms"
    const val TRIGGER = "trigger"
    const val PDF = "pdf"

    /**
     * Keys of reading session, export and gesture events.
     */
    const val FIGURE_PINS = "figure_pins"
    const val SECTIONED = "sectioned"
    const val ACTION = "action"
    const val MODES = "modes"
    const val SEARCHES = "searches"
}
