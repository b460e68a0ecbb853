package com.bradania.zotero.billing

import android.content.SharedPreferences
import androidx.core.content.edit
import com.bradania.zotero.observability.Analytics
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Once-per-event semantics for the reminder funnel signals:
 *
 *  - scheduled `s:<tier>|<scheduledDay>` — once per tier per scheduled day.
 *  - delivered `d:<tier>|<deliveredDay>` — once per tier per day the delivery is attributed to.
 *
 * A 7-day prefs window bounds the set.
 */
object ReminderSignals {

    const val KEY_SIGNALLED = "bradania.reminder.signalled"
    const val KEEP_DAYS = 7L
    const val SCHEDULED_PREFIX = "s"
    const val DELIVERED_PREFIX = "d"

    /** Records the schedule signal for [kind], once per scheduled day. */
    fun scheduled(
        prefs: SharedPreferences,
        kind: Analytics.ReminderKind,
        fireAt: Long,
        link: Boolean,
        zone: ZoneId,
        now: Long,
    ) {
        // Keyed by the fire time's day in zone, so rescheduling a tier twice on the same day emits
        // one scheduled signal.
        val entry = entry(SCHEDULED_PREFIX, kind, day(fireAt, zone))
        if (once(prefs, entry, now, zone)) Analytics.reminderScheduled(kind, link)
    }

    /** True when the schedule signal for [kind] on the fire time's day has not been recorded yet. */
    fun owesScheduled(
        prefs: SharedPreferences,
        kind: Analytics.ReminderKind,
        fireAt: Long,
        zone: ZoneId,
    ): Boolean = entry(SCHEDULED_PREFIX, kind, day(fireAt, zone)) !in entries(prefs)

    /** A wake delivered the batch for [kind] — one signal per tier per attributed day. */
    fun delivered(
        prefs: SharedPreferences,
        kind: Analytics.ReminderKind,
        zone: ZoneId,
        now: Long,
    ) {
        // A delivery after midnight still counts toward the day it was scheduled for, as long as
        // that schedule entry is still inside the window.
        val day = deliveryDay(prefs, kind, zone, now)
        val entry = entry(DELIVERED_PREFIX, kind, day)
        if (once(prefs, entry, now, zone)) Analytics.reminderDelivered(kind)
    }

    /**
     * The day a delivery in [kind] is attributed to: its tier's latest recorded schedule day,
     * or now's day when none is recorded.
     */
    internal fun deliveryDay(
        prefs: SharedPreferences,
        kind: Analytics.ReminderKind,
        zone: ZoneId,
        now: Long,
    ): LocalDate =
        entries(prefs)
            .filter { it.startsWith("$SCHEDULED_PREFIX:${kind.wire}|") }
            .mapNotNull { dayOf(it) }
            .maxOrNull() ?: day(now, zone)

    /**
     * The same instant can fall on different days in different zones, so callers must pass one
     * zone consistently.
     */
    internal fun day(
        millis: Long,
        zone: ZoneId,
    ): LocalDate = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()

    /**
     * Produces "<prefix>:<wire>|<ISO day>". deliveryDay filters on the part before '|', and dayOf
     * parses the part after it, so all three must change together.
     */
    internal fun entry(
        prefix: String,
        kind: Analytics.ReminderKind,
        day: LocalDate,
    ): String = "$prefix:${kind.wire}|$day"

    /**
     * A missing key reads as empty, so the first signal of each kind is always owed.
     */
    internal fun entries(prefs: SharedPreferences): Set<String> = prefs.getStringSet(KEY_SIGNALLED, null) ?: emptySet()

    /** Adds [entry] unless already present, dropping entries older than [KEEP_DAYS]; true when added. */
    private fun once(
        prefs: SharedPreferences,
        entry: String,
        now: Long,
        zone: ZoneId,
    ): Boolean {
        val current = entries(prefs)
        // A repeat is a no-op: nothing is written and nothing is pruned. Pruning only happens when
        // a new entry is added.
        if (entry in current) return false
        // With today as day D and KEEP_DAYS 7, entries dated D−7 survive and D−8 is dropped.
        val cutoff = day(now, zone).minusDays(KEEP_DAYS)
        // The filter copies into a new HashSet because Android's getStringSet result must not be
        // modified in place.
        val updated =
            current.filterTo(HashSet()) { existing ->
                dayOf(existing)?.let { !it.isBefore(cutoff) } ?: false
            }
        updated.add(entry)
        prefs.edit { putStringSet(KEY_SIGNALLED, updated) }
        return true
    }

    /**
     * Returns null when there is no '|', nothing after it, or text that is not an ISO yyyy-MM-dd
     * date.
     */
    internal fun dayOf(entry: String): LocalDate? =
        entry.substringAfter('|', "").takeIf { it.isNotEmpty() }?.let {
            runCatching { LocalDate.parse(it) }.getOrNull()
        }
}
