package com.bradania.zotero.reading.habit

import java.time.ZoneId

/**
 * What to nudge on, and when.
 *
 * One notice per study day that has actionable work: plan papers with a unit
 * left to read on that day, and papers with an unanswered recall due that day.
 * The notice fires at the earliest {@link ReadingPlan#remindAt} among its items.
 *
 * {@link identifier} is stable for a day, so the worker replaces rather than
 * stacks notices.
 */
object ReadingReminderPlan {

    /** One reminder: fires at this clock on this day; `items` is what
     *  one notice names (plan items first, then recall items). */
    data class Notice(
        val day: LocalDay,
        val fireAt: Long,
        val items: List<Item>,
    ) {
        /** Stable per day, so re-scheduling replaces rather than duplicates. */
        val identifier: String get() = "$IDENTIFIER_PREFIX$day"
    }

    /** What one notice names. */
    sealed interface Item {
        val key: String
        val title: String?

        data class Plan(override val key: String, override val title: String?, val unit: PlanUnit, val deadline: LocalDay) : Item
        data class Recall(override val key: String, override val title: String?, val after: Int) : Item
    }

    /**
     * isGuides matches on this prefix, so changing it leaves notices scheduled under the old one
     * unrecognised and never cancelled.
     */
    const val IDENTIFIER_PREFIX = "bradania.guide.day."

    /** A reminder whose fire instant is within this of `now` is dropped. */
    const val MINIMUM_LEAD_MILLIS = 60_000L

    /** Number of days, starting today, that notices are planned for. */
    const val HORIZON = 14

    fun notices(
        papers: Collection<ReadingPaper>,
        now: Long,
        zone: ZoneId,
        horizon: Int = HORIZON,
    ): List<Notice> {
        val today = LocalDay.of(now, zone)
        // Today is skipped when any paper already counts it as an active day.
        val todayIsCoverable = papers.any { today in it.habit.activeDays }
        // Offsets run from 0 to horizon-1, so the default 14 covers today through today+13, and a
        // zero or negative horizon yields no notices.
        return (0 until maxOf(0, horizon)).mapNotNull { offset ->
            val day = today.plusDays(offset)
            if (day == today && todayIsCoverable) return@mapNotNull null
            // Each item is paired with its paper's reminder clock; plan items
            // come before recall items, each in key order.
            val plans = mutableListOf<Pair<Item, Int>>()
            val recalls = mutableListOf<Pair<Item, Int>>()
            for (paper in papers.sortedBy(ReadingPaper::key)) {
                val plan = paper.habit.plan ?: continue
                // A paper without a plan or remindAt contributes nothing, not even a due recall.
                val remindAt = plan.remindAt ?: continue
                val unit = planUnit(day, plan, paper.progress)
                if (unit != null) {
                    plans.add(Item.Plan(paper.key, paper.habit.title, unit, plan.deadline) to remindAt)
                } else {
                    recallDue(day, paper.habit)?.let {
                        recalls.add(Item.Recall(paper.key, paper.habit.title, after = it) to remindAt)
                    }
                }
            }
            val items = plans + recalls
            if (items.isEmpty()) return@mapNotNull null
            val fireAt = day.at(items.minOf { (_, remindAt) -> remindAt }, zone)
            // Past or near instants are dropped: a fire 30 seconds after now is within the
            // 60-second lead and is skipped.
            if (fireAt - now <= MINIMUM_LEAD_MILLIS) return@mapNotNull null
            Notice(day, fireAt, items.map { (item, _) -> item })
        }
    }

    /** The set of days a reminder exists for. */
    fun days(papers: Collection<ReadingPaper>, now: Long, zone: ZoneId): Set<LocalDay> =
        notices(papers, now, zone).mapTo(mutableSetOf(), Notice::day)

    /** The plan's next unit on `day` when that day has work left in the plan, else null. */
    fun planUnit(day: LocalDay, plan: ReadingPlan, progress: ReadingGuideProgress): PlanUnit? {
        if (day > plan.deadline) return null
        if (ReadingPlanner.left(day, plan, progress).isEmpty()) return null
        return ReadingPlanner.nextUnit(progress)
    }

    /** The `after` of `habit`'s first unanswered recall due on `day`, or null. */
    fun recallDue(day: LocalDay, habit: ReadingHabitRecord): Int? =
        habit.recall.firstOrNull { it.due == day && !it.isAnswered }?.after
}
