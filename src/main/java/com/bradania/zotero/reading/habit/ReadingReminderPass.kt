package com.bradania.zotero.reading.habit

import com.bradania.zotero.edition.BradaniaEdition
import java.time.ZoneId

/**
 * Pure core of the daily reminder pass.
 *
 * Each pass it:
 *  - **removes** every previously scheduled Guides notice found in `pending`, and
 *  - **queues** the currently desired notices in {@link Result#queue} (none when
 *    the edition isn't reminding or notifications can't be delivered).
 */
object ReadingReminderPass {

    /** A desired reminder the platform still has to schedule. */
    data class Queued(
        val notice: ReadingReminderPlan.Notice,
        val title: String,
        val body: String,
        val link: String?,
    )

    data class Result(
        /** Identifiers to cancel — every pending Guides notice. */
        val remove: List<String>,
        val queue: List<Queued>,
    )

    /**
     * Any identifier with this prefix counts as Guides, whatever follows it, so it is cancelled on
     * every pass.
     */
    fun isGuides(identifier: String): Boolean =
        identifier.startsWith(ReadingReminderPlan.IDENTIFIER_PREFIX)

    /** The study day a pending identifier corresponds to. */
    fun dayOf(identifier: String): LocalDay? =
        if (isGuides(identifier)) LocalDay.parse(identifier.removePrefix(ReadingReminderPlan.IDENTIFIER_PREFIX)) else null

    /**
     * @param pending every identifier the platform currently has scheduled —
     * only the Guides ones matter.
     * @param mayDeliver false when the OS won't deliver notifications to us at
     * all: then nothing is queued and every pending Guides notice is cleared.
     */
    fun run(
        papers: Collection<ReadingPaper>,
        now: Long,
        zone: ZoneId,
        pending: Collection<String>,
        mayDeliver: Boolean,
        words: ReadingHabitWords,
        edition: BradaniaEdition = BradaniaEdition.current,
    ): Result {
        val pendingGuides = pending.filter { isGuides(it) }
        // Pending Guides notices are still returned for removal here, so a disabled edition or
        // blocked delivery leaves none scheduled.
        if (!edition.remindsByReadingPlan || !mayDeliver) {
            return Result(remove = pendingGuides, queue = emptyList())
        }

        // When keys are duplicated, the last paper wins the lookup.
        val byKey = papers.associateBy { it.key }
        // Every pending Guides notice is cancelled; the desired ones are queued afresh.
        val desired = ReadingReminderPlan.notices(papers, now, zone)
        return Result(
            remove = pendingGuides,
            queue = desired.mapNotNull { notice ->
                words.words(notice, byKey, edition)
                    ?.let { Queued(notice, it.title, it.body, it.link) }
            },
        )
    }
}
