package com.bradania.zotero.reading.habit

/** Supplies the platform's text for each [HabitText], with its arguments filled in. */
interface HabitStrings {
    /**
     * Args must match the placeholders of the text behind each HabitText.
     */
    fun text(text: HabitText, vararg args: Any): String
}
