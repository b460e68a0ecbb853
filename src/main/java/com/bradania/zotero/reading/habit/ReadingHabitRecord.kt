package com.bradania.zotero.reading.habit

import java.time.ZoneId

/**
 * Everything the reading habit stores about one PDF, in one value.
 */
data class ReadingHabitRecord(
    val title: String? = null,
    val figureLabel: String? = null,
    val planAskedAt: Long? = null,
    val plan: ReadingPlan? = null,
    val recall: List<RecallEntry> = emptyList(),
    val activeDays: List<LocalDay> = emptyList(),
    val updatedAt: Long = 0L,
) {
    /** Whether the record holds nothing besides its update time. */
    val isEmpty: Boolean
        get() = title == null && figureLabel == null && planAskedAt == null &&
            plan == null && recall.isEmpty() && activeDays.isEmpty()

    /** The record with [day] counted in; each day is kept once, the latest 60 days at most. */
    fun notingActivity(day: LocalDay): ReadingHabitRecord {
        // Noting the latest day again returns this same record.
        if (activeDays.lastOrNull() == day) return this
        // Sorted, then trimmed: with 60 days kept, adding a newer one drops the oldest, and a day
        // older than all 60 is dropped at once.
        val days = (activeDays.filterNot { it == day } + day).sorted().takeLast(60)
        return copy(activeDays = days)
    }

    /**
     * The record with its first recall schedule; an existing schedule and an
     * unknown reading time both leave it exactly as given.
     */
    fun schedulingRecall(readAt: Long?, zone: ZoneId): ReadingHabitRecord {
        // Later reads never reset a schedule that already exists.
        if (readAt == null || recall.isNotEmpty()) return this
        return copy(recall = ReadingRecall.schedule(readAt, zone))
    }
}
