package com.bradania.zotero.reading.habit

import java.time.ZoneId

/**
 * Decides when a read paper comes back to be tested.
 */
object ReadingRecall {
    /** Days after reading that the paper is asked again. */
    val DELAYS = listOf(3, 7)

    /** Characters kept from an answer. */
    const val ANSWER_LIMIT = 200

    /** Days a due check stays open. */
    const val OPEN_FOR = 7

    /**
     * The schedule for a paper read on the day containing [readAt], in the
     * user's zone: one check per [DELAYS] entry.
     */
    fun schedule(readAt: Long, zone: ZoneId): List<RecallEntry> {
        // The delays count from the day in the user's zone. A paper read on day D is due on D+3
        // and D+7.
        val start = LocalDay.of(readAt, zone)
        return DELAYS.map { RecallEntry(due = start.plusDays(it), after = it) }
    }

    /**
     * The check to put on [today], if any: the latest check already due, if it
     * is unanswered and no more than [OPEN_FOR] days overdue.
     */
    fun openIndex(entries: List<RecallEntry>, today: LocalDay): Int? =
        entries.indices
            .filter { entries[it].due <= today }
            .maxByOrNull { entries[it].due }
            ?.takeIf { index ->
                val entry = entries[index]
                // Only the latest due check is offered, so an earlier unanswered one lapses. It
                // stays open up to 7 days overdue: due D+3 shows through D+10.
                !entry.isAnswered && entry.due.daysUntil(today) <= OPEN_FOR
            }

    /**
     * [entries] with check [index] answered with [text] and stamped answered
     * at [now], and shown at [now] if it had not been shown.
     */
    fun answer(text: String?, index: Int, entries: List<RecallEntry>, now: Long): List<RecallEntry> {
        // An index out of range leaves the entries unchanged.
        if (index !in entries.indices) return entries
        val trimmed = text?.trim().orEmpty()
        // A blank answer is stored as null but is still stamped answered. Text is trimmed before
        // the 200-character cut.
        val value = if (trimmed.isEmpty()) null else trimmed.take(ANSWER_LIMIT)
        val entry = entries[index]
        return entries.toMutableList().also {
            // The first shownAt is kept, and now is used only if the check was never shown.
            it[index] = entry.copy(
                shownAt = entry.shownAt ?: now,
                answeredAt = now,
                answer = value,
            )
        }
    }
}
