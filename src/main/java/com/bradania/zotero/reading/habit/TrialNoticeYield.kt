package com.bradania.zotero.reading.habit

import java.time.Instant
import java.time.ZoneId

/**
 * Spreads owed notices so that no two fall on the same day.
 *
 * A notice whose day is free keeps its instant. One whose day is taken moves to the nearest free day
 * within [REACH] days, later days first, keeping its wall-clock minute; one with no free day is dropped.
 */
object TrialNoticeYield {
    /** How many days a notice may move in either direction. */
    const val REACH: Int = 30

    /**
     * Reserve dates for the owed notices in the supplied priority order.
     *
     * @param taken dates already in use.
     * @param latest maximum trusted instant for one notice, or null when unlimited.
     * @return accepted (id, instant) pairs in the same order as [owed].
     */
    fun <K> apply(
        owed: List<Pair<K, Long>>,
        taken: Set<LocalDay>,
        now: Long,
        zone: ZoneId,
        latest: (K) -> Long? = { null },
    ): List<Pair<K, Long>> {
        // The set is copied so the caller's set is untouched. Each accepted notice claims its day,
        // so later entries in owed yield to earlier ones.
        val claimed = taken.toMutableSet()
        val accepted = ArrayList<Pair<K, Long>>()
        owed.forEach { (id, requested) ->
            val requestedDay = LocalDay.of(requested, zone)
            // A notice on a free day keeps its instant even if it is within a minute of now or
            // past its bound. Those checks apply only to moved notices.
            if (requestedDay !in claimed) {
                claimed += requestedDay
                accepted.add(id to requested)
                return@forEach
            }

            // Preserve the requested wall-clock minute across displacement.
            val at = Instant.ofEpochMilli(requested).atZone(zone)
            // Minute of the day, for example 9:30 gives 570.
            val minute = at.hour * 60 + at.minute
            val bound = latest(id)
            fun acceptable(displacement: Int): Long? {
                val day = requestedDay.plusDays(displacement)
                if (day in claimed) return null
                val candidate = day.at(minute, zone)
                // A candidate one minute or less from now, or in the past, is rejected.
                if (candidate - now <= 60_000L) return null
                // The bound is exclusive.
                return candidate.takeIf { bound == null || candidate < bound }
            }

            // Later days are tried before earlier ones; a candidate must be more than a minute away
            // and before the bound.
            val displaced = (1..REACH).firstNotNullOfOrNull(::acceptable)
                ?: (1..REACH).firstNotNullOfOrNull { back -> acceptable(-back) }
                ?: return@forEach
            val chosen = LocalDay.of(displaced, zone)

            claimed += chosen
            accepted.add(id to displaced)
        }
        // Dropped notices are absent, and the rest keep their order from owed.
        return accepted
    }
}
