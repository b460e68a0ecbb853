package com.bradania.zotero.billing

import android.content.Context

/** Every notice about the trial, re-planned together. */
object TrialNotices {
    /** Re-plans the offer reminders, the trial-day notices and the ending notice for [entitlements]. */
    fun refreshAll(context: Context, entitlements: Entitlements) {
        TrialReminderScheduler.refresh(context, entitlements.state)
        TrialDayReminder.refresh(context, entitlements)
        TrialEndingReminder.refresh(context, entitlements)
    }
}
