package com.bradania.zotero.billing

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.google.android.play.core.ktx.launchReview
import com.google.android.play.core.ktx.requestReview
import com.google.android.play.core.review.ReviewManagerFactory
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.Milestones
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.ui.singletonStateOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Files an in-app review prompt after a qualifying event (a purchase or enough use) and
 * offers it on the next [request]. It is ONE-SHOT per install behind [KEY_SHOWN].
 */
object ReviewPrompt {
    const val PREFS = "review"
    /**
     * Renaming this key would re-arm the prompt for installs that already spent their one shot.
     */
    const val KEY_SHOWN = "scholar.review.syncPromptShown"

    /** Launch counter; each process start that reaches [init] is one launch. */
    const val KEY_LAUNCHES = "bradania.review.launches"

    /** Engagement rule thresholds. */
    const val MIN_LAUNCHES = 3
    const val MIN_DAYS = 3
    const val MIN_PAPERS = 3

    const val AFTER_PURCHASE_DELAY_MILLIS = 3_000L

    /**
     * The policy, pure so it is testable without prefs or an [android.app.Activity]:
     * a store that cannot show a prompt must not spend the install's single shot, and an
     * already-shown install never re-files.
     */
    object Rule {
        fun afterPurchase(
            shown: Boolean,
            playStore: Boolean,
        ): Boolean = !shown && playStore

        /** Enough launches, enough days since install (or no install anchor), and enough own papers. */
        fun afterUse(
            shown: Boolean,
            playStore: Boolean,
            launches: Int,
            daysSinceInstall: Long?,
            ownPapers: Int,
        ): Boolean =
            !shown && playStore && launches >= MIN_LAUNCHES &&
                (daysSinceInstall == null || daysSinceInstall >= MIN_DAYS) &&
                ownPapers >= MIN_PAPERS
    }

    @Volatile
    private var store: SharedPreferences? = null

    @Volatile
    private var launchCounted = false

    /** A filed trigger waiting for [request]. */
    var pending: Analytics.ReviewTrigger? by singletonStateOf<Analytics.ReviewTrigger?>(null)
        private set

    /** Opens the store and counts the launch, once per process. */
    fun init(context: Context) {
        init(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }

    internal fun init(prefs: SharedPreferences) {
        store = prefs
        if (!launchCounted) {
            launchCounted = true
            // The guard keeps repeated init calls in one process from counting more than one
            // launch.
            prefs.edit { putInt(KEY_LAUNCHES, launches(prefs) + 1) }
        }
    }

    internal fun shown(prefs: SharedPreferences) = prefs.getBoolean(KEY_SHOWN, false)

    internal fun launches(prefs: SharedPreferences) = prefs.getInt(KEY_LAUNCHES, 0)

    /** A purchase just completed; no launch quorum applies. */
    fun notePurchased(context: Context) = notePurchased(playStore(context))

    internal fun notePurchased(playStore: Boolean) {
        // This is a no-op until init or useStore has supplied prefs.
        val store = ReviewPrompt.store ?: return
        if (Rule.afterPurchase(shown(store), playStore)) pending = Analytics.ReviewTrigger.PURCHASE
    }

    /** Files an engagement prompt when the usage rule holds; an already-filed trigger is kept. */
    fun noteSynced(
        context: Context,
        now: Long = System.currentTimeMillis(),
    ) = noteSynced(playStore(context), now)

    internal fun noteSynced(
        playStore: Boolean,
        now: Long = System.currentTimeMillis(),
    ) {
        val store = ReviewPrompt.store ?: return
        val installedAt = Milestones.installedAtMillis()
        // The division floors, so 2.9 days counts as 2 and is still below MIN_DAYS. A clock
        // earlier than the install time counts as 0.
        val daysSinceInstall = installedAt?.let { ((now - it).coerceAtLeast(0L)) / 86_400_000L }
        // The pending == null check keeps an already filed trigger, such as PURCHASE, from being
        // overwritten.
        if (Rule.afterUse(shown(store), playStore, launches(store), daysSinceInstall, FirstStepsChecklist.progress.papers.size) &&
            pending == null
        ) {
            pending = Analytics.ReviewTrigger.ENGAGEMENT
        }
    }

    /** Request a pending prompt, if any. */
    fun request(activity: ComponentActivity) {
        request(activity.lifecycleScope) { playFlow(activity) }
    }

    /**
     * The testable core of [request], with the Play edge ([playFlow]) injected.
     * Consumes the trigger, spends the one-shot, then runs [flow] in [scope].
     */
    internal fun request(
        scope: CoroutineScope,
        flow: suspend () -> Unit,
    ): Job? {
        val trigger = pending ?: return null
        // The trigger is consumed before the store and shown checks, so it is dropped even when no
        // prompt follows.
        pending = null
        val window = store ?: return null
        if (shown(window)) return null
        // The one-shot is spent before the flow runs, so a failure or process death during the
        // flow never re-offers the prompt.
        window.edit { putBoolean(KEY_SHOWN, true) }
        Analytics.reviewPrompted(trigger)
        return scope.launch {
            try {
                flow()
            } catch (cause: CancellationException) {
                throw cause
            } catch (e: Throwable) {
                // The one-shot stays spent; a failed flow is logged, not retried.
                Log.w(TAG, "review flow not shown: ${e::class.simpleName}")
            }
        }
    }

    /** Requests and launches the Play in-app review flow. */
    internal suspend fun playFlow(activity: Activity) {
        val manager = ReviewManagerFactory.create(activity)
        // requestReview suspends until the review info arrives, and only then is the flow
        // launched.
        manager.launchReview(activity, manager.requestReview())
    }

    /** Aims the instance at the given prefs and resets the pending trigger and launch count. */
    internal fun useStore(prefs: SharedPreferences?) {
        // A null store makes notePurchased, noteSynced and request no-ops.
        store = prefs
        pending = null
        launchCounted = false
    }

    /** Whether the review flow can be offered; this build never offers it. */
    fun playStore(context: Context): Boolean = false

    private const val TAG = "BradaniaReview"
}
