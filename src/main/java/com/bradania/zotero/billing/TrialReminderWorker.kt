package com.bradania.zotero.billing

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** The wake-up of a trial notice: posts the notice its input names, if it is still due. */
class TrialReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val wire = inputData.getString(TrialReminderScheduler.KEY_REMINDER)
        val reminder = TrialReminder.of(wire)
        val step = TrialDayReminder.Step.of(wire)
        when {
            reminder != null -> TrialReminderScheduler.fire(applicationContext, reminder)
            step != null -> TrialDayReminder.fire(applicationContext, step)
            wire == TrialEndingReminder.WIRE -> TrialEndingReminder.fire(applicationContext)
        }
        return Result.success()
    }
}
