package com.bradania.zotero.observability

import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.sync.SyncFailureStatus
import com.bradania.zotero.util.ClientPlatform
import java.util.concurrent.ConcurrentHashMap

/**
 * Single owner of product-analytics events: the event names, the enum wire values and the
 * typed helpers that build each event's properties before handing them to the recorder.
 */
object Analytics {

    /**
     * The wire strings are the values that get recorded. Renaming a constant is harmless, but
     * changing a wire string splits existing data.
     */
    enum class Account(val wire: String) {
        ZOTERO("zotero"),
        BRADANIA("bradania"),
        NONE("none"),
    }

    enum class AfterCancelAction(val wire: String) {
        SHOWN("shown"),
        SAMPLE("sample"),
        SIGN_IN("sign_in"),
    }

    enum class ChecklistEvent(val wire: String) {
        SHOWN("shown"),
        DONE("done"),
        TAPPED("tapped"),
        DISMISSED("dismissed"),
        COMPLETED("completed"),
    }

    enum class FailureReason(val wire: String) {
        NOT_CONFIGURED("not_configured"),
        UNSIGNED("unsigned"),
        UNBOUND("unbound"),
        NETWORK("network"),
        AUTH("auth"),
        CANCELLED("cancelled"),
        REJECTED("rejected"),
        UNKNOWN("unknown"),
        ;

        /** Network trouble, cancellation and server rejection are not crash-worthy on their own. */
        internal val reasonAloneWarrantsCrashReport: Boolean
            get() = this != NETWORK && this != CANCELLED && this != REJECTED
    }

    enum class OnboardingSignIn(val wire: String) {
        SUCCESS("success"),
        FAILED("failed"),
        SKIPPED("skipped"),
        ALREADY_SIGNED_IN("already_signed_in"),
        DEMO("demo"),
    }

    enum class Screen(val wire: String) {
        LIBRARY("library"),
        READER("reader"),
        ONBOARDING("onboarding"),
    }

    enum class Store(val wire: String) {
        APP_STORE("app_store"),
        PLAY("play"),
        PADDLE("paddle"),
    }

    enum class TryCardEvent(val wire: String) {
        SHOWN("shown"),
        TAPPED("tapped"),
        DISMISSED("dismissed"),
    }

    enum class TryCardFeature(val wire: String) {
        INK("ink"),
        SPLIT("split"),
    }

    const val COLD_START_CEILING_MS: Long = 60_000L
    const val LAYOUT_FINGERPRINT_SIGNAL: String = "Reading.layoutFingerprint"
    const val PDF_ADD_STAGE_BEFORE_CREATE: String = "before_create"
    const val REASON_NOT_FOUND: String = "not_found"
    const val REASON_UNREADABLE: String = "unreadable"
    const val SWEEP_COMPLETED: String = "completed"
    const val SWEEP_STOPPED_EARLY: String = "stopped_early"

    /**
     * Each provider may be assigned from one thread and read from another, which is why it is
     * volatile. Null means no provider has been wired.
     */
    @Volatile
    var tier: (() -> Tier)? = null

    @Volatile
    var account: (() -> Account)? = null

    @Volatile
    var purchaseStore: (() -> Store)? = null

    /**
     * Assigned through the wiring path and read on every event. Volatile makes a newly set
     * recorder visible to the threads that send events.
     */
    @Volatile
    private var recorder: ((String, Map<String, String>) -> Unit)? = null

    @Volatile
    private var floatRecorder: ((String, Double) -> Unit)? = null

    /**
     * Matches a bare DOI such as "10.1234/abc", optionally after "doi:" or a doi.org URL. The
     * registrant part has 4 to 9 digits and the suffix cannot contain whitespace.
     */
    private val DOI_QUERY = Regex("^(doi:\\s*|https?://(dx\\.)?doi\\.org/)?10\\.\\d{4,9}/\\S+$", RegexOption.IGNORE_CASE)

    private val failedToOpen: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val commonParameterKeys: Set<String> = setOf("tier", "account", "store", "edition")

    /** The wired purchase store, or the platform's default store when none is wired or it reports none. */
    val store: Store
        get() = purchaseStore?.invoke()
            ?: if (ClientPlatform.isAndroid) Store.PLAY else Store.PADDLE

    fun appLaunched(
        libraryCount: Int? = null,
        accounts: Int? = null,
        groups: Int? = null,
        ai: AILaunchFacts? = null,
    ) {
        signal(
            "App.launched",
            buildMap {
                // Raw counts are never recorded, only their bands. A null argument leaves the key
                // out rather than sending a zero band.
                libraryCount?.let { put("library", UsageMeter.Band.library(it)) }
                accounts?.let { put("accounts", UsageMeter.Band.accounts(it)) }
                groups?.let { put("groups", UsageMeter.Band.groups(it)) }
                if (ai != null) {
                    put("ai", ai.engine.analyticsWire)
                    ai.provider?.let { put("ai_provider", it) }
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
                // Milliseconds are converted to fractional seconds before banding. For example,
                // 4500 ms gives 4.5 s.
                durationMs?.let { put("duration", UsageMeter.Band.seconds(it / 1000.0)) }
                pagesSeen?.let { put("pages_seen", pagesBand(it)) }
                webPageMs?.let { put("web", UsageMeter.Band.webPage(it / 1000.0)) }
                cancels?.let { put("cancels", cancelsBand(it)) }
            },
        )
    }

    fun pagesBand(pages: Int): String {
        // Caps the value so it stays in a small set. For example, 12 gives "10+", 7 gives "7" and
        // -3 gives "0".
        if (pages >= 10) {
            return "10+"
        }
        return pages.coerceAtLeast(0).toString()
    }

    fun onboardingChecklist(event: ChecklistEvent, step: FirstStepsChecklist.Step? = null) {
        signal(
            "Onboarding.checklist",
            buildMap {
                put("event", event.wire)
                step?.let { put("step", it.wire) }
                // This is read when the event is sent, so each event carries the install age at
                // that moment.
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

    fun onboardingAfterCancel(action: AfterCancelAction) {
        signal("Onboarding.afterCancel", mapOf("action" to action.wire))
    }

    fun reviewPrompted(trigger: ReviewTrigger) {
        signal(
            "Review.prompted",
            mapOf(
                "trigger" to trigger.wire,
                "days_since_install" to Milestones.installAge(),
            ),
        )
    }

    fun cancelsBand(cancels: Int): String {
        // Zero and negative counts both give "0", and 5 gives "2+".
        if (cancels < 1) {
            return "0"
        }
        if (cancels == 1) {
            return "1"
        }
        return "2+"
    }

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

    fun authSignedOut() {
        signal("Auth.signed_out")
    }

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
                // As in authSignedIn, the default web flow is omitted so that only non-web
                // sign-ins carry the key.
                if (via != SignInVia.WEB) {
                    put("via", via.wire)
                }
            },
        )
    }

    fun syncSucceeded(scope: SyncScope? = null, trigger: SyncTrigger? = null, counts: SyncCounts? = null) {
        signal(
            "Sync.succeeded",
            buildMap {
                scope?.let { put("scope", it.wire) }
                trigger?.let { put("trigger", it.wire) }
                // The four counts are sent together or not at all, so readers of the event never
                // see a partial set.
                if (counts != null) {
                    put("pulled", UsageMeter.Band.count(counts.pulled))
                    put("pushed", UsageMeter.Band.count(counts.pushed))
                    put("conflicts", UsageMeter.Band.count(counts.conflicts))
                    put("pending", UsageMeter.Band.count(counts.pending))
                }
            },
        )
        // Any scope other than LIBRARY, including a null scope, counts as the first sync. A
        // library-only sync never reaches this milestone.
        if (scope != SyncScope.LIBRARY) {
            Milestones.reach(Milestones.Step.FIRST_SYNC)
        }
    }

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

    fun syncFailed(failure: SyncFailure, scope: SyncScope? = null, trigger: SyncTrigger? = null) {
        // Both convenience overloads lead here, so the event's keys are built in one place.
        syncFailed(failure.reason, scope, trigger, failure.status)
    }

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
        val failure = syncOutcomeFailure(pushFailures, permanentPushFailures, linePushFailures, firstPushStatus)
        // A null failure means the sync succeeded, so only one of the two events is ever sent per
        // call.
        if (failure == null) {
            syncSucceeded(scope, trigger, counts)
            return
        }
        syncFailed(failure, scope, trigger)
    }

    fun syncOutcome(pushFailures: Int, permanentPushFailures: Int): FailureReason? {
        // Permanent failures take precedence. For example, 3 push failures of which 1 is permanent
        // give REJECTED, not UNKNOWN. Zero or negative counts on both give null, meaning the sync
        // succeeded.
        if (permanentPushFailures > 0) {
            return FailureReason.REJECTED
        }
        if (pushFailures > 0) {
            return FailureReason.UNKNOWN
        }
        return null
    }
}
