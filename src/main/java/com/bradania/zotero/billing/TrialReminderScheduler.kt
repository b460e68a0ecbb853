/*
 * Schedules, posts and clears the two trial reminders (TIP and OFFER) with WorkManager and keeps
 * their bookkeeping in a private SharedPreferences file. refresh asks plan which reminders should
 * be pending. plan merges newly spent reminders into the stored spent set, gets requests from
 * TrialReminderPlan only while notifications can be delivered, moves them off reading-plan days
 * when the edition supplies those days, and stores each fire time. refresh then enqueues or
 * cancels one unique work item per reminder. fire re-checks the same conditions before posting,
 * and a tap opens MainActivity with the reminder's wire value, where opened decides whether to
 * present the trial offer.
 */
package com.bradania.zotero.billing

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.bradania.zotero.MainActivity
import com.bradania.zotero.R
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.edition.editionString
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.AppState
import com.bradania.zotero.reading.habit.LocalDay
import com.bradania.zotero.reading.habit.ReadingReminderScheduler
import com.bradania.zotero.reading.habit.TrialNoticeYield
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.singletonStateOf
import java.time.ZoneId
import java.util.concurrent.TimeUnit

object TrialReminderScheduler {
    /**
     * Name of the preference file that prefs() opens; it holds the spent set, the scheduled fire
     * times, both asked flags and whatever ReminderSignals writes through the same prefs.
     */
    const val PREFS: String = "trial-reminders"
    /**
     * Id of the notification channel that ensureChannel creates and mayDeliver inspects; it
     * happens to equal PREFS, but channel ids and preference names are separate namespaces.
     */
    const val CHANNEL: String = "trial-reminders"
    /**
     * Extra and action placed on the tap intent by opens, so the receiving activity can tell a
     * reminder tap apart and know which reminder it was.
     */
    const val EXTRA_REMINDER: String = "trialReminder"
    const val ACTION_OPENED: String = "com.bradania.zotero.action.TRIAL_REMINDER"

    /**
     * Input-data key under which refresh hands the reminder's wire string to the enqueued worker.
     */
    const val KEY_REMINDER: String = "reminder"

    private const val KEY_PERMISSION_ASKED: String = "permissionAsked"

    private const val KEY_ASKED_AT_TRIAL_START: String = "bradania.trialReminder.askedAtTrialStart"

    /**
     * String set of wire values for reminders that may no longer be scheduled or fired; plan only
     * adds to it and ended fills it completely.
     */
    private const val KEY_SPENT: String = "spent"

    /**
     * True only after a refresh that saw TrialAvailable; any other state passed to refresh, or a
     * call to cancel, sets it back to false.
     */
    var forThisReader: Boolean by singletonStateOf(false)
        private set

    /**
     * Floor on the work delay. A fire time that has already passed, or falls within the next
     * minute, still waits one minute. For example, fireAt - now = 5_000 gives a delay of 60_000.
     */
    const val MIN_DELAY_MILLIS: Long = 60_000L

    private const val TAG: String = "BradaniaBilling"

    /**
     * These ids must match kindOf, which maps 1007 and 1008 back to TIP and OFFER when reading the
     * shade.
     */
    private val TrialReminder.notificationId: Int
        get() =
            when (this) {
                TrialReminder.TIP -> 1007
                TrialReminder.OFFER -> 1008
            }

    /**
     * Preference key holding a reminder's pending fire time in epoch millis, for example
     * "scheduled." followed by its wire value.
     */
    private fun scheduledKey(reminder: TrialReminder): String {
        return "scheduled." + reminder.wire
    }

    /**
     * Recomputes the whole schedule from the current entitlement state, so calling it repeatedly
     * converges on the same set of pending work.
     */
    fun refresh(
        context: Context,
        state: Entitlements.State,
        now: Long = System.currentTimeMillis(),
    ) {
        val app = context.applicationContext
        forThisReader = state == Entitlements.State.TrialAvailable
        val prefs = prefs(app)
        val zone = ZoneId.systemDefault()
        val plans =
            plan(
                prefs = prefs,
                now = now,
                zone = zone,
                trialAvailable = state == Entitlements.State.TrialAvailable,
                enabled = AppPrefs.trialReminders,
                mayDeliver = mayDeliver(app),
                taken = readingPlanDays(now),
            )
        val work = WorkManager.getInstance(app)
        // Every reminder is either re-enqueued or cancelled, so a reminder that plan dropped
        // (spent, disabled or undeliverable) loses any work enqueued earlier.
        TrialReminder.entries.forEach {
            val request = plans.firstOrNull { plan -> plan.reminder == it }
            if (request == null) {
                work.cancelUniqueWork(it.identifier)
            } else {
                enqueue<TrialReminderWorker>(
                    work = work,
                    name = it.identifier,
                    fireAt = request.fireAt,
                    now = now,
                    input = workDataOf(KEY_REMINDER to it.wire),
                )
            }
        }
    }

    /**
     * Pure planning apart from its preference writes. It takes every input as a parameter so it
     * can run without WorkManager, and it returns exactly the requests whose fire times it has
     * just stored.
     */
    internal fun plan(
        prefs: SharedPreferences,
        now: Long,
        zone: ZoneId,
        trialAvailable: Boolean,
        enabled: Boolean,
        mayDeliver: Boolean,
        taken: Set<LocalDay>? = null,
    ): List<TrialReminderPlan.Request> {
        // Set union: the stored spent reminders plus any that TrialReminderPlan judges spent from
        // the previously stored fire times, before those times are overwritten below.
        val spent = storedSpent(prefs) + TrialReminderPlan.spent(storedScheduled(prefs), now, trialAvailable)
        // When notifications can't be delivered, nothing is requested, so the loop below removes
        // every scheduled key and refresh cancels all the work.
        val planned =
            if (mayDeliver) {
                TrialReminderPlan.requests(now, zone, trialAvailable, enabled, spent)
            } else {
                emptyList()
            }
        // A null taken set means the edition doesn't remind by reading plan, so the planned times
        // pass through unchanged. Otherwise TrialNoticeYield may shift or drop pairs, and the
        // pairs are rebuilt as requests.
        val requests =
            if (taken != null) {
                TrialNoticeYield.apply(
                    planned.map { it.reminder to it.fireAt },
                    taken,
                    now,
                    zone,
                ).map { (reminder, fireAt) -> TrialReminderPlan.Request(reminder, fireAt) }
            } else {
                planned
            }
        // Each reminder either gets its fire time written or its key removed, so the stored slots
        // mirror the returned requests after this edit.
        prefs.edit {
            // The spent set only grows: stored entries are kept and newly spent ones added.
            putStringSet(KEY_SPENT, spent.map { it.wire }.toSet())
            TrialReminder.entries.forEach {
                val request = requests.firstOrNull { req -> req.reminder == it }
                val key = scheduledKey(reminder = it)
                if (request != null) {
                    putLong(key, request.fireAt)
                } else {
                    remove(key)
                }
            }
        }
        // Signals are recorded per returned request, after the preferences edit, using the same
        // zone and now that were used for planning.
        requests.forEach {
            ReminderSignals.scheduled(prefs, it.reminder.kind, it.fireAt, false, zone, now)
        }
        return requests
    }

    /**
     * Besides stopping pending work, this also removes any reminder notification already showing,
     * then marks everything spent so a later refresh schedules nothing.
     */
    fun cancel(context: Context) {
        forThisReader = false
        val app = context.applicationContext
        val work = WorkManager.getInstance(app)
        val manager = NotificationManagerCompat.from(app)
        TrialReminder.entries.forEach {
            work.cancelUniqueWork(it.identifier)
            manager.cancel(it.notificationId)
        }
        ended(prefs(app))
    }

    /**
     * Marks every reminder as spent and clears all scheduled slots.
     */
    internal fun ended(prefs: SharedPreferences) {
        prefs.edit {
            putStringSet(KEY_SPENT, TrialReminder.entries.map { it.wire }.toSet())
            TrialReminder.entries.forEach { remove(scheduledKey(it)) }
        }
    }

    /** Handles a tapped reminder: records the open and, when [raisesOffer] allows it, presents the trial offer. */
    fun opened(reminder: TrialReminder) {
        Analytics.reminderOpened(reminder.kind, false)
        val grants =
            raisesOffer(
                reminder,
                BillingStore.entitlements.state,
                AppPrefs.onboardingDone,
                AppPrefs.termsAccepted,
            )
        // A TIP reminder, a state other than TrialAvailable, or unfinished onboarding or terms all
        // end the tap here, and the app simply opens.
        if (!grants) return
        Paywall.present(PaywallContext.TRIAL_OFFER, Analytics.PaywallGate.REMINDER)
    }

    /**
     * Whether tapping this should raise the paywall offer.
     */
    internal fun raisesOffer(
        reminder: TrialReminder,
        state: Entitlements.State,
        onboardingDone: Boolean,
        termsAccepted: Boolean,
    ): Boolean {
        // All four must hold. For example, OFFER with TrialAvailable and onboarding done but terms
        // not accepted gives false, and TIP gives false in every state.
        return reminder == TrialReminder.OFFER &&
            state == Entitlements.State.TrialAvailable &&
            onboardingDone &&
            termsAccepted
    }

    /** Days taken by reading-plan reminders, or null on editions that don't remind by reading plan. */
    internal fun readingPlanDays(now: Long): Set<LocalDay>? {
        return if (BradaniaEdition.current.remindsByReadingPlan) ReadingReminderScheduler.takenDays(now) else null
    }

    /**
     * Re-checks the conditions at fire time because they may have changed since scheduling. Spent
     * comes only from storage here; it isn't recomputed from scheduled times the way plan does.
     */
    internal fun fire(
        context: Context,
        reminder: TrialReminder,
        now: Long = System.currentTimeMillis(),
    ) {
        val app = context.applicationContext
        val should =
            fires(
                reminder = reminder,
                spent = storedSpent(prefs(app)),
                trialAvailable = CachedLock.isTrialAvailable(app, now),
                enabled = AppPrefs.trialReminders,
                inFront = AppState.isForeground(),
                mayDeliver = mayDeliver(app),
            )
        if (!should) {
            return
        }
        // The channel is created before posting so that the notification built with CHANNEL has a
        // channel to post to.
        ensureChannel(app)
        val body = body(app, reminder)
        post(
            app = app,
            id = reminder.notificationId,
            title = title(app, reminder),
            body = body,
            intent = opens(app, reminder.wire, reminder.notificationId),
            what = "trial reminder " + reminder.wire,
            kind = reminder.kind,
            now = now,
        )
    }

    /** A reminder fires only while a trial is available, reminders are enabled, it isn't spent yet, the app is
     * not in front and notifications can be delivered. */
    internal fun fires(
        reminder: TrialReminder,
        spent: Set<TrialReminder>,
        trialAvailable: Boolean,
        enabled: Boolean,
        inFront: Boolean,
        mayDeliver: Boolean,
    ): Boolean {
        return trialAvailable && enabled && !(reminder in spent) && !inFront && mayDeliver
    }

    /** Whether notifications are enabled and the reminder channel hasn't been turned off. */
    internal fun mayDeliver(context: Context): Boolean {
        // App-wide notification permission or toggle off means nothing can be delivered, whatever
        // the channel says.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        val channel = context.getSystemService(NotificationManager::class.java)?.getNotificationChannel(CHANNEL)
        // A channel that doesn't exist yet gives null, which is not IMPORTANCE_NONE, so delivery
        // counts as allowed before ensureChannel has ever run.
        return channel?.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * REPLACE means a second enqueue under the same name discards the pending request and restarts
     * the delay from now, so at most one request per name stays pending.
     */
    internal inline fun <reified W : ListenableWorker> enqueue(
        work: WorkManager,
        name: String,
        fireAt: Long,
        now: Long,
        input: Data? = null,
    ) {
        work.enqueueUniqueWork(
            name,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<W>()
                .setInitialDelay(Math.max(MIN_DELAY_MILLIS, fireAt - now), TimeUnit.MILLISECONDS)
                .apply { input?.let { setInputData(it) } }
                .build(),
        )
    }

    internal fun post(
        app: Context,
        id: Int,
        title: String,
        body: String,
        intent: PendingIntent,
        what: String,
        kind: Analytics.ReminderKind? = null,
        now: Long = System.currentTimeMillis(),
    ) {
        // Auto-cancel removes the notification from the shade once it is tapped.
        val notification =
            NotificationCompat.Builder(app, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(intent)
                .build()
        // Delivery is recorded only after notify returned without a SecurityException, and only
        // when a kind was given.
        try {
            NotificationManagerCompat.from(app).notify(id, notification)
            if (kind != null) {
                ReminderSignals.delivered(prefs(app), kind, ZoneId.systemDefault(), now)
            }
        } catch (security: SecurityException) {
            // Logged, not thrown: a notification that cannot post must not crash the work that fired it.
            Log.w(TAG, "$what not posted: ${security.message}")
        }
    }

    /**
     * Records delivery for every reminder notification currently showing in the shade.
     */
    fun noteDeliveredInShade(
        context: Context,
        now: Long = System.currentTimeMillis(),
    ) {
        // Any failure while reading the active notifications, or a missing manager, returns
        // without recording anything.
        val app = context.applicationContext
        val shade =
            runCatching {
                app.getSystemService(NotificationManager::class.java)?.activeNotifications
            }.getOrNull() ?: return
        val zone = ZoneId.systemDefault()
        // Notifications whose ids kindOf doesn't know are ignored. Ids 1009 to 1011 are counted
        // too, even though this object never posts them.
        shade.forEach { status ->
            kindOf(notificationId = status.id)?.let { kind ->
                ReminderSignals.delivered(prefs(app), kind, zone, now)
            }
        }
    }

    /** Maps a notification id to its reminder kind, or null for ids that aren't reminders. */
    internal fun kindOf(notificationId: Int): Analytics.ReminderKind? {
        return when (notificationId) {
            1007 -> Analytics.ReminderKind.TIP
            1008 -> Analytics.ReminderKind.OFFER
            1009 -> Analytics.ReminderKind.ENDING
            1010 -> Analytics.ReminderKind.DAY1
            1011 -> Analytics.ReminderKind.DAY3
            else -> null
        }
    }

    internal fun ensureChannel(context: Context) {
        // Low importance: reminders arrive without a heads-up.
        val channel =
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.trial_reminder_settings_toggle),
                NotificationManager.IMPORTANCE_LOW,
            )
        channel.description = context.getString(R.string.trial_reminder_settings_footer)
        // Re-creating an existing channel updates its name and description but keeps the
        // importance the user chose, so calling this before every post is harmless.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    fun title(
        context: Context,
        reminder: TrialReminder,
    ): String {
        return when (reminder) {
            TrialReminder.TIP -> context.editionString(R.string.trial_reminder_tip_title)

            TrialReminder.OFFER -> context.getString(R.string.library_trial_banner_available, 14)
        }
    }

    fun body(
        context: Context,
        reminder: TrialReminder,
    ): String {
        return context.editionString(
            when (reminder) {
                TrialReminder.TIP -> {
                    R.string.trial_reminder_tip_body
                }

                TrialReminder.OFFER -> {
                    R.string.trial_reminder_offer_body
                }
            },
        )
    }

    /** The tap of a reminder notification: opens the app with [wire] as the reminder it came from. */
    internal fun opens(
        context: Context,
        wire: String,
        requestCode: Int,
    ): PendingIntent {
        // SINGLE_TOP reuses an activity already on top instead of stacking a new one, and NEW_TASK
        // lets the intent start from a non-activity context.
        val intent =
            Intent(context, MainActivity::class.java)
                .setAction(ACTION_OPENED)
                .putExtra(EXTRA_REMINDER, wire)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // Using the notification id as the request code keeps TIP and OFFER as distinct
        // PendingIntents, and UPDATE_CURRENT refreshes the extras of an existing one with the same
        // code.
        return PendingIntent
            .getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
    }

    /** Scheduled fire times as epoch millis; slots without a positive value are left out. */
    private fun storedScheduled(prefs: SharedPreferences): Map<TrialReminder, Long> =
        TrialReminder.entries.mapNotNull { reminder ->
            prefs.getLong(scheduledKey(reminder), 0L).takeIf { it > 0L }?.let { reminder to it }
        }.toMap()

    /** Stored ids this version doesn't know are skipped. */
    private fun storedSpent(prefs: SharedPreferences): Set<TrialReminder> =
        prefs.getStringSet(KEY_SPENT, null).orEmpty().mapNotNull { TrialReminder.of(it) }.toSet()

    /**
     * Always opened through the application context, so every caller shares one preference file
     * whatever context it passes.
     */
    internal fun prefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * False until markPermissionAsked has run once; nothing here resets it, and ended leaves it
     * alone.
     */
    fun permissionAsked(context: Context): Boolean = prefs(context).getBoolean(KEY_PERMISSION_ASKED, false)

    fun markPermissionAsked(context: Context) {
        prefs(context).edit { putBoolean(KEY_PERMISSION_ASKED, true) }
    }

    /**
     * Kept in the same file as the reminder state, but ended and plan never touch it.
     */
    fun askedAtTrialStart(context: Context): Boolean = prefs(context).getBoolean(KEY_ASKED_AT_TRIAL_START, false)

    fun markAskedAtTrialStart(context: Context) {
        prefs(context).edit { putBoolean(KEY_ASKED_AT_TRIAL_START, true) }
    }
}
