package com.bradania.zotero.billing

import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.AppState
import com.bradania.zotero.ui.AppPrefs

/**
 * The notice the day before a running trial ends, and the record of the expiry wall shown for a
 * trial, so that wall goes up once per trial.
 */
object TrialEndingReminder {
    /** The reminder's name in its work input and in the tap intent. */
    const val WIRE = "ending"

    private const val NOTIFICATION_ID = 1009
    private const val WORK_NAME = "trial-reminder.ending"
    private const val KEY_WALL_SHOWN_FOR = "expiryWallShownFor"

    /** Schedules the notice for a running trial, a day before its end; cancels it otherwise. */
    fun refresh(context: Context, entitlements: Entitlements, now: Long = System.currentTimeMillis()) {
        val app = context.applicationContext
        val work = WorkManager.getInstance(app)
        val start = entitlements.trialStartedAt
        val fireAt = start?.let { it + Entitlements.TRIAL_MILLIS - Entitlements.DAY_MILLIS }
        if (entitlements.state !is Entitlements.State.TrialActive || fireAt == null || fireAt <= now || !AppPrefs.trialReminders) {
            work.cancelUniqueWork(WORK_NAME)
            return
        }
        TrialReminderScheduler.enqueue<TrialReminderWorker>(
            work = work,
            name = WORK_NAME,
            fireAt = fireAt,
            now = now,
            input = workDataOf(TrialReminderScheduler.KEY_REMINDER to WIRE),
        )
    }

    /** Posts the notice when it comes due, if the trial still runs, reminders are on, the app is
     *  not in front and notifications can be delivered. */
    internal fun fire(context: Context, now: Long = System.currentTimeMillis()) {
        val app = context.applicationContext
        CachedLock.runningTrialStart(app, now) ?: return
        if (!AppPrefs.trialReminders || AppState.isForeground() || !TrialReminderScheduler.mayDeliver(app)) return
        TrialReminderScheduler.ensureChannel(app)
        TrialReminderScheduler.post(
            app = app,
            id = NOTIFICATION_ID,
            title = app.resources.getQuantityString(R.plurals.purchase_title_trial, 1, 1),
            body = app.getString(R.string.trial_ending_body),
            intent = TrialReminderScheduler.opens(app, WIRE, NOTIFICATION_ID),
            what = "trial ending",
            kind = Analytics.ReminderKind.ENDING,
            now = now,
        )
    }

    /** Whether [intent] is a tap on this notice. */
    fun isTap(intent: Intent?): Boolean =
        intent?.action == TrialReminderScheduler.ACTION_OPENED &&
            intent.getStringExtra(TrialReminderScheduler.EXTRA_REMINDER) == WIRE

    /** The notice was tapped: the paywall opens on the trial's end unless Pro is owned. */
    fun opened() {
        Analytics.reminderOpened(Analytics.ReminderKind.ENDING, false)
        val state = BillingStore.entitlements.state
        if (state == Entitlements.State.Purchased) return
        Paywall.present(
            if (state == Entitlements.State.TrialExpired) PaywallContext.TRIAL_EXPIRED else PaywallContext.FEATURE_LOCKED,
            Analytics.PaywallGate.TRIAL_ENDING,
        )
    }

    /** Records that the expiry wall was shown for the trial started at [trialStartedAt]. */
    fun noteExpiryWallShown(context: Context, trialStartedAt: Long) {
        TrialReminderScheduler.prefs(context).edit { putLong(KEY_WALL_SHOWN_FOR, trialStartedAt) }
        // The notice has nothing left to announce once the wall was up.
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    /** The trial start the expiry wall was last shown for, or null. */
    fun expiryWallShownFor(context: Context): Long? =
        TrialReminderScheduler.prefs(context).getLong(KEY_WALL_SHOWN_FOR, -1L).takeIf { it >= 0L }
}
