package com.bradania.zotero.billing

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * When the trial-offer reminders go out: the tip the next evening, the offer three evenings on,
 * each once. Pure; [TrialReminderScheduler] stores the slots and enqueues them.
 */
object TrialReminderPlan {
    /** One reminder to be sent at [fireAt] (epoch millis). */
    data class Request(val reminder: TrialReminder, val fireAt: Long)

    /** The local time of day the reminders go out at. */
    private val SEND_AT: LocalTime = LocalTime.of(19, 0)

    /** How many days after the planning day each reminder comes. */
    private fun daysAfter(reminder: TrialReminder): Long = when (reminder) {
        TrialReminder.TIP -> 1
        TrialReminder.OFFER -> 3
    }

    /** The reminders whose stored slot has come while the trial was on offer: they went out, or
     *  were dropped then, and are not sent again. */
    fun spent(scheduled: Map<TrialReminder, Long>, now: Long, trialAvailable: Boolean): Set<TrialReminder> =
        if (trialAvailable) scheduled.filterValues { it <= now }.keys else emptySet()

    /** The reminders to schedule: none unless the trial is on offer and reminders are on; each
     *  one not [spent] at its day after [now], at [SEND_AT] in [zone]. */
    fun requests(
        now: Long,
        zone: ZoneId,
        trialAvailable: Boolean,
        enabled: Boolean,
        spent: Set<TrialReminder>,
    ): List<Request> {
        if (!trialAvailable || !enabled) return emptyList()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        return TrialReminder.entries.filter { it !in spent }.map {
            Request(it, today.plusDays(daysAfter(it)).atTime(SEND_AT).atZone(zone).toInstant().toEpochMilli())
        }
    }
}
