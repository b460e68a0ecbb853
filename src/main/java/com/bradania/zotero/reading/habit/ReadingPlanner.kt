package com.bradania.zotero.reading.habit

import com.bradania.zotero.reading.guide.ReadingGuide.Step

/**
 * Builds and updates plans. Work already finished is left out, and the guide's
 * current step goes first.
 */
object ReadingPlanner {
    /** The paper pass a unit belongs to. */
    fun pass(unit: PlanUnit): Int =
        unit.pass

    /** Whether the guide's progress has already covered this unit. */
    fun isDone(unit: PlanUnit, progress: ReadingGuideProgress): Boolean {
        // Pass 1 is done once it is recorded or once the step has moved beyond pass 1.
        if (unit == PlanUnit.Pass1) return 1 in progress.completedPasses || progress.step.pass > 1
        if (unit == PlanUnit.Figures) {
            return when (progress.step) {
                // Reaching these steps settles the figures even if pass 2 was never recorded.
                Step.FIVE_ITEMS, Step.METHODS, Step.DONE -> true
                else -> 2 in progress.completedPasses
            }
        }
        // Each find unit is settled by its own field.
        if (unit is PlanUnit.Find) return progress.isFound(unit.field)
        // A read finishes everything, so it finishes the methods as well.
        return 3 in progress.completedPasses || progress.step == Step.DONE
    }

    /** What the guide is on now, or null when nothing is left. */
    fun currentUnit(progress: ReadingGuideProgress): PlanUnit? =
        when (progress.step) {
            Step.TITLE, Step.ABSTRACT, Step.FIGURES, Step.CONCLUSION, Step.SUMMARY ->
                PlanUnit.Pass1
            Step.FIGURE_LINKS -> PlanUnit.Figures
            // This is null once every field is found, and then remaining keeps its plain order.
            Step.FIVE_ITEMS, Step.DONE ->
                progress.nextUnfound?.let { PlanUnit.Find(it) }
            Step.METHODS -> PlanUnit.Pass3
        }

    /** What still needs reading or finding, in the order to follow it in. */
    fun remaining(progress: ReadingGuideProgress): List<PlanUnit> {
        // A read paper has left the guide, so it has left the plan too.
        if (progress.isRead) return emptyList()
        val units = PlanUnit.all.filterNot { isDone(it, progress) }.toMutableList()
        // Start on what is actually next, and keep the rest in order behind it.
        val current = currentUnit(progress) ?: return units
        // The index is -1 when the current unit is already done, and 0 when it already leads.
        // Either way nothing moves.
        val index = units.indexOf(current)
        if (index > 0) {
            units.removeAt(index)
            units.add(0, current)
        }
        return units
    }

    /** The single thing to do next. */
    fun nextUnit(progress: ReadingGuideProgress): PlanUnit? = remaining(progress).firstOrNull()

    /**
     * Spreads [units] evenly between [today] and [deadline], in the order given.
     * A deadline already passed is read as settled today.
     */
    fun spread(
        units: List<PlanUnit>,
        today: LocalDay,
        deadline: LocalDay,
    ): List<ReadingPlan.Day> {
        if (units.isEmpty()) return emptyList()
        // This counts the days from today to the deadline, inclusive and at least 1. For example,
        // 3 units over 7 days land on offsets 0, 2 and 4 (index*7/3). Days with no unit get no
        // entry, and offsets stay below span.
        val span = maxOf(1, today.daysUntil(deadline) + 1)
        return units
            .withIndex()
            .groupBy({ (index, _) -> index * span / units.size }, { it.value })
            .toSortedMap()
            .map { (offset, dayUnits) -> ReadingPlan.Day(today.plusDays(offset), dayUnits) }
    }

    /** The date to settle a paper by, or null when it was left open-ended. */
    fun deadline(choice: ReadingDeadlineChoice, today: LocalDay): LocalDay? =
        when (choice) {
            ReadingDeadlineChoice.TOMORROW -> today.plusDays(1)
            // The week ends six days after weekStart.
            ReadingDeadlineChoice.THIS_WEEK -> today.weekStart().plusDays(DAYS_IN_WEEK - 1)
            // A chosen date arrives ready-made; open-ended has no date.
            ReadingDeadlineChoice.DATE, ReadingDeadlineChoice.NONE -> null
        }

    /**
     * A fresh plan for this paper as it stands now. [deadline] is clamped to
     * today: a date chosen in the past means settling it now.
     */
    fun make(
        progress: ReadingGuideProgress,
        deadline: LocalDay,
        remindAt: Int?,
        today: LocalDay,
        now: Long,
    ): ReadingPlan =
        ReadingPlan(
            deadline = maxOf(deadline, today),
            remindAt = remindAt?.coerceIn(0, MINUTES_IN_DAY - 1),
            days = spread(remaining(progress), today, maxOf(deadline, today)),
            madeAt = now,
        )

    /**
     * What has not yet been done from the plan's days up to and including [day].
     */
    fun left(day: LocalDay, plan: ReadingPlan, progress: ReadingGuideProgress): List<PlanUnit> {
        if (progress.isRead) return emptyList()
        return plan.days
            .filter { it.date <= day }
            .flatMap { it.units }
            .filterNot { isDone(it, progress) }
    }

    /**
     * Whether the plan should still be drawn and kept: the deadline has not
     * passed and something is still left.
     */
    fun isActive(plan: ReadingPlan, progress: ReadingGuideProgress, today: LocalDay): Boolean =
        today <= plan.deadline && remaining(progress).isNotEmpty()

    /** Where the plan stands, in the words the card shows. */
    fun standing(plan: ReadingPlan, progress: ReadingGuideProgress, today: LocalDay): Standing =
        when {
            // Finished is checked before Past, so a finished plan past its deadline still shows
            // Finished.
            remaining(progress).isEmpty() -> Standing.Finished
            today > plan.deadline -> Standing.Past
            left(today, plan, progress).isNotEmpty() ->
                Standing.Left(left(today, plan, progress).size)
            else -> Standing.DoneToday
        }

    /**
     * remindAt is clamped to a minute of the day, 0 to 1439.
     */
    private const val MINUTES_IN_DAY = 24 * 60
    private const val DAYS_IN_WEEK = 7

    sealed interface Standing {
        data object Finished : Standing
        data object Past : Standing
        data object DoneToday : Standing
        data class Left(val count: Int) : Standing
    }
}
