package com.bradania.zotero.reading.habit

/**
 * A reading plan: the deadline, an optional reminder time, the scheduled days and when it was made.
 */
data class ReadingPlan(
    val deadline: LocalDay,
    /** The reminder time as minutes after midnight, null when none is set. */
    val remindAt: Int?,
    /** The scheduled days of the plan. */
    val days: List<Day>,
    /** When the plan was made, epoch millis. */
    val madeAt: Long,
) {
    data class Day(val date: LocalDay, val units: List<PlanUnit>)

    /**
     * The default is 1200 minutes after midnight, on the same scale as remindAt.
     */
    companion object {
        /** The default reminder time, 20:00 as minutes after midnight. */
        const val DEFAULT_REMIND_AT: Int = 20 * 60
    }
}
