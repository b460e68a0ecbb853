package com.bradania.zotero.reading.habit

import java.time.ZoneId

/**
 * What the current week's reading adds up to.
 *
 * - [Counts.papers] — papers whose read time falls in this week.
 * - [Counts.sittings] — active days in this week, counted once per paper and summed over all papers.
 */
object ReadingWeek {
    /** Number of past days kept. */
    const val KEPT_DAYS = 60

    /**
     * The week's papers and sittings, for the week that holds [today].
     */
    fun counts(papers: Collection<ReadingPaper>, today: LocalDay, zone: ZoneId): Counts {
        // The week is the seven days starting at today's weekStart, with the end excluded.
        val monday = today.weekStart()
        val nextMonday = monday.plusDays(7)
        fun inWeek(day: LocalDay) = day >= monday && day < nextMonday

        return Counts(
            papers = papers.count { p ->
                val readAt = p.progress.readAt ?: return@count false
                inWeek(LocalDay.of(readAt, zone))
            },
            // Each paper counts a given day once.
            sittings = papers.sumOf { p -> p.habit.activeDays.filter(::inWeek).toSet().size },
        )
    }

    /** What happened during this week. */
    data class Counts(val papers: Int, val sittings: Int) {
        /** True when nothing was read this week. */
        val isEmpty: Boolean get() = papers == 0 && sittings == 0
    }
}
