package com.bradania.zotero.billing

import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.bradania.zotero.R
import com.bradania.zotero.edition.editionString
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.AppState
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.ui.AppPrefs

/**
 * The notices on the first and third day of a running trial. One that finds no own paper opened
 * yet asks the reader to open one; otherwise it is a general nudge.
 */
object TrialDayReminder {
    /** One notice: its [wire] name, analytics [kind], [day] after the trial start and notification id. */
    enum class Step(val wire: String, val kind: Analytics.ReminderKind, val day: Long, val notificationId: Int) {
        DAY1("day1", Analytics.ReminderKind.DAY1, 1, 1010),
        DAY3("day3", Analytics.ReminderKind.DAY3, 3, 1011),
        ;

        /** The unique WorkManager name of this notice's wake-up. */
        val identifier: String
            get() = "trial-reminder.$wire"

        companion object {
            /** The step named [wire], or null. */
            fun of(wire: String?): Step? = entries.firstOrNull { it.wire == wire }
        }
    }

    /** Schedules the notices still ahead of a running trial; cancels them otherwise. */
    fun refresh(context: Context, entitlements: Entitlements, now: Long = System.currentTimeMillis()) {
        val app = context.applicationContext
        val work = WorkManager.getInstance(app)
        val start = entitlements.trialStartedAt
        Step.entries.forEach { step ->
            val fireAt = start?.let { it + step.day * Entitlements.DAY_MILLIS }
            if (entitlements.state is Entitlements.State.TrialActive && fireAt != null && fireAt > now && AppPrefs.trialReminders) {
                TrialReminderScheduler.enqueue<TrialReminderWorker>(
                    work = work,
                    name = step.identifier,
                    fireAt = fireAt,
                    now = now,
                    input = workDataOf(TrialReminderScheduler.KEY_REMINDER to step.wire),
                )
            } else {
                work.cancelUniqueWork(step.identifier)
            }
        }
    }

    /** Drops the pending notices and those in the shade, once the trial is no longer running. */
    fun cancel(context: Context) {
        val app = context.applicationContext
        val work = WorkManager.getInstance(app)
        val manager = NotificationManagerCompat.from(app)
        Step.entries.forEach {
            work.cancelUniqueWork(it.identifier)
            manager.cancel(it.notificationId)
        }
    }

    /** Posts [step] when it comes due, if the trial still runs, reminders are on, the app is not in
     *  front and notifications can be delivered. */
    internal fun fire(context: Context, step: Step, now: Long = System.currentTimeMillis()) {
        val app = context.applicationContext
        CachedLock.runningTrialStart(app, now) ?: return
        if (!AppPrefs.trialReminders || AppState.isForeground() || !TrialReminderScheduler.mayDeliver(app)) return
        val unread = FirstStepsChecklist.progress.papers.isEmpty()
        TrialReminderScheduler.ensureChannel(app)
        TrialReminderScheduler.post(
            app = app,
            id = step.notificationId,
            title = app.getString(if (unread) R.string.trial_reminder_day_unread_title else R.string.trial_reminder_day_generic_title),
            body = if (unread) app.editionString(R.string.trial_reminder_day_unread_body) else app.getString(R.string.trial_reminder_day_generic_body),
            intent = TrialReminderScheduler.opens(app, step.wire, step.notificationId),
            what = "trial " + step.wire,
            kind = step.kind,
            now = now,
        )
    }

    /** The step tapped in [intent], with whether a trial runs now; null for any other intent. */
    fun tapped(intent: Intent?): Pair<Step, Boolean>? {
        if (intent?.action != TrialReminderScheduler.ACTION_OPENED) return null
        val step = Step.of(intent.getStringExtra(TrialReminderScheduler.EXTRA_REMINDER)) ?: return null
        return step to (BillingStore.entitlements.state is Entitlements.State.TrialActive)
    }
}
