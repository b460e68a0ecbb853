package com.bradania.zotero.reading.habit

/** A paper's guide progress and habit record, by key. */
data class ReadingPaper(val key: String, val progress: ReadingGuideProgress, val habit: ReadingHabitRecord) {
    /** The later update time of the two records. */
    val updatedAt: Long get() = maxOf(progress.updatedAt, habit.updatedAt)
}
