package com.bradania.zotero.reading.guide

import com.bradania.zotero.reading.habit.LocalDay
import com.bradania.zotero.reading.habit.ReadingHabitSession

/** Makes the plan with notifications on, letting [ask] decide whether they may be shown. */
internal suspend fun planTimeContentWithAsk(habit: ReadingHabitSession, deadline: LocalDay, ask: suspend () -> Boolean) {
    // True turns notifications on, and ask is handed over for the decision to show them.
    habit.makePlan(deadline, true, ask)
}
