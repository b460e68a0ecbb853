package com.bradania.zotero.billing

import com.bradania.zotero.observability.Analytics

/**
 * The reminders sent while the trial is still on offer: a tip first, then the offer. [wire] is the
 * stored and reported name.
 */
enum class TrialReminder(val wire: String, val kind: Analytics.ReminderKind) {
    TIP("tip", Analytics.ReminderKind.TIP),
    OFFER("offer", Analytics.ReminderKind.OFFER),
    ;

    /** The unique WorkManager name of this reminder's wake-up. */
    val identifier: String
        get() = "trial-reminder.$wire"

    companion object {
        /** The reminder stored as [wire], or null for one this version does not know. */
        fun of(wire: String?): TrialReminder? = entries.firstOrNull { it.wire == wire }
    }
}
