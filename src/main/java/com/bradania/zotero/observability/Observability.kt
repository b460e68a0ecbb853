package com.bradania.zotero.observability

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.onboarding.OnboardingExit
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.telemetrydeck.sdk.TelemetryDeck
import com.telemetrydeck.sdk.providers.DefaultPrefixProvider

/**
 * Entry point for app analytics: keeps TelemetryDeck running only while
 * sharing is allowed, and records launch and onboarding facts.
 */
object Observability {
    /** The uniform prefix Bradania applies to every signal it sends. */
    const val SIGNAL_PREFIX = "Bradania."
    private const val FACTS = "analytics_facts"

    private const val KEY_LIBRARY_SIZE = "library_size"
    private const val KEY_GROUP_COUNT = "group_count"
    @Volatile
    private var started = false

    /** Set by [start] or [startInBackground]. */
    private var appContext: Context? = null
    /**
     * Set when onboarding is done but the terms are not yet accepted, so
     * [noteTermsAccepted] can send the launch signal held back at start.
     */
    private var launchHeldForTerms = false

    /** When the first onboarding page was shown; setup time is measured from here. */
    private var onboardingShownAt: Long? = null
    private val onboardingPages = HashSet<Int>()
    private var onboardingCancels = 0

    /**
     * Latest measured setup interval (duration, pages seen), kept until it is
     * sent or the interval is reopened.
     */
    private var onboardingEnded: Pair<Long, Int>? = null

    val isSendingEnabled: Boolean
        get() = "YOUR_TELEMETRYDECK_APP_ID".isNotBlank()

    /** Whether the current preferences permit sending. */
    val isSharingAllowed: Boolean get() =
        isSendingEnabled &&
            sharingAllowed(
                switchOn = AppPrefs.analyticsSharing,
                onboardingDone = AppPrefs.onboardingDone,
                termsAccepted = AppPrefs.termsAccepted,
            )

    /** Started and sharing allowed. */
    val isAnalyticsReady: Boolean get() = started && isSharingAllowed

    /** Sets up analytics at app start and sends the launch signal when ready. */
    fun start(context: Context) {
        appContext = context.applicationContext
        Milestones.init(context)
        Analytics.Retention.init(context)
        LayoutFingerprintReporter.init(context)
        applySharing()
        if (isAnalyticsReady) {
            sendLaunched()
        } else {
            // Held back only when onboarding is done and the terms are outstanding; before
            // onboarding finishes, no launch is held for this run.
            launchHeldForTerms = AppPrefs.onboardingDone && !AppPrefs.termsAccepted
        }
    }

    /**
     * The user accepted the terms: sharing is re-evaluated, and a launch signal
     * held back at start is sent now.
     */
    fun noteTermsAccepted() {
        AppPrefs.acceptTerms()
        applySharing()
        // The flag is cleared even when analytics is still not ready, so a held launch is sent at
        // most once in this run.
        if (launchHeldForTerms && isAnalyticsReady) sendLaunched()
        launchHeldForTerms = false
    }

    private fun sendLaunched() {
        val prefs = facts()
        // -1 means nothing was stored, and any negative value is reported as unknown.
        val library = prefs?.getInt(KEY_LIBRARY_SIZE, -1)?.takeIf { it >= 0 }
        // If reading the accounts throws, the count is sent as unknown instead of dropping the
        // launch signal.
        val accounts = runCatching { AccountStore.accounts.size }.getOrNull()
        // The group count is only reported when an account is configured.
        val groups = prefs?.getInt(KEY_GROUP_COUNT, -1)
            ?.takeIf { it >= 0 && (accounts ?: 0) > 0 }
        val ai = runCatching { Analytics.AILaunchFacts.current() }.getOrNull()
        Analytics.appLaunched(library, accounts, groups, ai)
    }

    /** Remembers the library size for the launch signal. */
    fun noteLibrarySize(count: Int) {
        val prefs = facts() ?: return
        // An unchanged value is not written again.
        if (prefs.getInt(KEY_LIBRARY_SIZE, -1) == count) return
        prefs.edit { putInt(KEY_LIBRARY_SIZE, count) }
    }

    /** Remembers the group count for the launch signal. */
    fun noteGroupCount(count: Int) {
        val prefs = facts() ?: return
        if (prefs.getInt(KEY_GROUP_COUNT, -1) == count) return
        prefs.edit { putInt(KEY_GROUP_COUNT, count) }
    }

    private fun facts() = appContext?.getSharedPreferences(FACTS, Context.MODE_PRIVATE)

    /** The user was shown onboarding page [page]. */
    fun noteOnboardingPage(page: Int) {
        // Only the first page shown sets the start time. The pages are a set, so a revisited page
        // counts once.
        if (onboardingShownAt == null) onboardingShownAt = System.currentTimeMillis()
        onboardingPages += page
    }

    /**
     * Completes the setup interval if it has not already been measured.
     */
    private fun endOnboarding(): Pair<Long, Int>? {
        // Once measured, the interval stays fixed until sign-in reopens it, so a later completion
        // reports the hand-off time.
        onboardingEnded?.let { return it }
        val shownAt = onboardingShownAt ?: return null
        // Example: shown at 10_000, ended at 25_000 after pages 0, 1, 1 gives (15_000, 2). With no
        // page noted, there is no interval.
        return ((System.currentTimeMillis() - shownAt) to onboardingPages.size.coerceAtLeast(1))
            .also { onboardingEnded = it }
    }

    /**
     * Like [start], but sends no launch signal; does nothing once a context
     * has been set.
     */
    fun startInBackground(context: Context) {
        // A context set by start also stops this call.
        if (appContext != null) return
        appContext = context.applicationContext
        Milestones.init(context)
        Analytics.Retention.init(context)
        applySharing()
    }

    fun setSharing(enabled: Boolean) {
        AppPrefs.updateAnalyticsSharing(enabled)
        applySharing()
    }

    /** Onboarding finished; the completion is sent at once. */
    fun noteOnboardingDone(signIn: Analytics.OnboardingSignIn, reason: Analytics.FailureReason? = null) {
        AppPrefs.markOnboardingDone()
        applySharing()
        sendOnboardingCompleted(signIn, reason)
    }

    private fun sendOnboardingCompleted(
        signIn: Analytics.OnboardingSignIn,
        reason: Analytics.FailureReason?,
        webPageMs: Long? = null,
    ) {
        val ended = endOnboarding()
        Analytics.onboardingCompleted(
            signIn,
            reason,
            ended?.first,
            ended?.second,
            webPageMs,
            onboardingCancels,
        )
        // Back-outs are counted afresh after each sent completion.
        onboardingCancels = 0
        AppPrefs.updateWelcomeLeftOpen(false)
    }

    /**
     * Onboarding counts as done at the hand-off to sign-in. Completion and
     * failure are settled later by [noteOnboardingSignInEnded].
     */
    fun noteOnboardingHandedToSignIn() {
        AppPrefs.markOnboardingDone()
        AppPrefs.updateWelcomeLeftOpen(true)
        applySharing()
        // Measured at the hand-off, so time spent in sign-in stays out of the duration and is
        // passed separately as webPageMs.
        endOnboarding()
    }

    /**
     * Settles the sign-in hand-off: a closing outcome sends the completion;
     * staying on the last page counts a back-out and reopens the interval.
     */
    fun noteOnboardingSignInEnded(
        reason: Analytics.FailureReason?,
        webPageMs: Long? = null,
        staysAfterFailure: Boolean = false,
    ): OnboardingExit.AfterSignIn {
        val exit = OnboardingExit.afterSignIn(reason, staysAfterFailure)
        when (exit) {
            is OnboardingExit.AfterSignIn.Closes ->
                sendOnboardingCompleted(exit.signIn, exit.reason, webPageMs)
            is OnboardingExit.AfterSignIn.StaysOnLastPage -> {
                // Clearing the end reopens the interval, so the next end measures again from the
                // first page shown.
                if (exit.backedOut) onboardingCancels++
                onboardingEnded = null
            }
        }
        return exit
    }

    // Told the sharing state on every re-evaluation.
    private val followers = ArrayList<(Boolean) -> Unit>()

    fun follow(sender: (Boolean) -> Unit) {
        synchronized(followers) { followers += sender }
        // A new follower is told the current state at once. Its exceptions are swallowed.
        runCatching { sender(isSharingAllowed) }
    }

    /** Tells followers the sharing state and starts or stops TelemetryDeck to match; idempotent. */
    fun applySharing() {
        // Followers are told on every call, even when the started state does not change.
        val sending = isSharingAllowed
        // The list is copied under the lock and the callbacks run outside it. A failing follower
        // does not stop the others.
        synchronized(followers) { followers.toList() }.forEach { runCatching { it(sending) } }
        val ctx = appContext ?: return
        if (sending && !started) {
            runCatching {
                val cfg = TelemetryDeck.Builder()
                    .appID("YOUR_TELEMETRYDECK_APP_ID")
                    .defaultUser(AppPrefs.analyticsId)
                    .sendNewSessionBeganSignal(true)
                    .addProvider(DefaultPrefixProvider(SIGNAL_PREFIX, null))
                TelemetryDeck.start(ctx, cfg)
                // Set only after start returns, so a failed start leaves this false and the next
                // call tries again.
                started = true
            }.onFailure { Log.w(TAG, "start failed: ${it.message}") }
        } else if (!sending && started) {
            runCatching { TelemetryDeck.stop() }
            // Cleared even if stop throws.
            started = false
        }
    }

    /** Reads the tier, account and entitlements off [BillingStore] whenever they are asked for. */
    fun readTierFromBilling() {
        // These are suppliers, so each value is read when asked for, not now.
        Analytics.tier = { Analytics.Tier.of(BillingStore.entitlements) }
        Analytics.account = { BillingStore.analyticsAccount }
        Analytics.Retention.entitlements = { BillingStore.entitlements }
    }

    private const val TAG = "BradaniaAnalytics"

    /**
     * Sharing needs the switch on, onboarding done and the terms accepted.
     */
    internal fun sharingAllowed(
        switchOn: Boolean,
        onboardingDone: Boolean,
        termsAccepted: Boolean,
    ): Boolean =
        switchOn && onboardingDone && termsAccepted
}
