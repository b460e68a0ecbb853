package com.bradania.zotero.reading.guide

import com.bradania.zotero.reading.habit.LocalDay
import com.bradania.zotero.reading.habit.ReadingHabitSession

/** Makes the plan without notifications and without asking. */
internal suspend fun planTimeContentPlain(habit: ReadingHabitSession, deadline: LocalDay) {
    // False keeps notifications off, so no ask callback is supplied.
    habit.makePlan(deadline, false)
}
