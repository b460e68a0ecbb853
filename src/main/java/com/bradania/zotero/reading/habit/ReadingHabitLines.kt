package com.bradania.zotero.reading.habit

import android.content.SharedPreferences
import java.time.ZoneId

/**
 * The library's habit lines: a week line built from this week's counts and a recall
 * chip for one paper whose recall is open today and that can still be opened.
 */
object ReadingHabitLines {

    /**
     * The week line is null when the words give none, while the counts are always returned.
     */
    data class Lines(val counts: ReadingWeek.Counts, val week: String?, val recall: Recall?)

    /**
     * Index is the entry's position in the paper's recall list; marking it shown later relies on
     * that position.
     */
    data class Recall(val key: String, val title: String, val after: Int, val index: Int, val shown: Boolean)

    fun lines(
        papers: Collection<ReadingPaper>,
        today: LocalDay,
        zone: ZoneId,
        words: ReadingHabitWords,
        isOpenable: (String) -> Boolean,
    ): Lines {
        val counts = ReadingWeek.counts(papers, today, zone)
        return Lines(counts, words.weekLine(counts), recall(papers, today, words, isOpenable))
    }

    /**
     * One recall worth showing: among the openable papers with an open recall, the one
     * with the latest due day; on a tie, the smaller key wins.
     */
    fun recall(
        papers: Collection<ReadingPaper>,
        today: LocalDay,
        words: ReadingHabitWords,
        isOpenable: (String) -> Boolean,
    ): Recall? =
        papers.mapNotNull { paper ->
            val index = ReadingRecall.openIndex(paper.habit.recall, today) ?: return@mapNotNull null
            // Openability is tested only after an open recall is found, so papers without one
            // never reach the callback.
            if (!isOpenable(paper.key)) return@mapNotNull null
            val entry = paper.habit.recall[index]
            // Shown is true once the entry has a shownAt time, which makes noteRecallShown a no-op
            // for it.
            Recall(paper.key, words.shortTitle(paper.habit.title), entry.after, index, entry.shownAt != null)
        }.maxWithOrNull(
            compareBy<Recall> { recall -> papers.first { it.key == recall.key }.habit.recall[recall.index].due }
                .thenByDescending { it.key },
        )

    /**
     * Notes the week line as shown, at most once per day, and signals it.
     * Returns whether this placement counted.
     */
    fun noteWeekShown(prefs: SharedPreferences?, today: LocalDay, counts: ReadingWeek.Counts): Boolean {
        // Without preferences nothing is recorded or signalled.
        if (prefs == null) return false
        val day = today.toString()
        // Only an exact match with today's day string blocks; any earlier stored day is
        // overwritten.
        if (prefs.getString(WEEK_SHOWN_KEY, null) == day) return false
        val editor = prefs.edit()
        editor.putString(WEEK_SHOWN_KEY, day)
        // Apply writes to disk later but updates the in-memory value at once, so a second call the
        // same day returns false.
        editor.apply()
        ReadingHabitSignals.weekShown(counts.papers, counts.sittings)
        return true
    }

    /** Notes the recall chip as shown, once per entry, and signals it as coming from the library. */
    fun noteRecallShown(store: ReadingHabitStore, recall: Recall, at: Long) {
        // Skipping a shown entry keeps its first shownAt time and signals it only once.
        if (recall.shown) return
        store.markRecallShown(recall.key, recall.index, at)
        ReadingHabitSignals.recallShown(recall.after, ReadingHabitSignals.RecallVia.LIBRARY)
    }

    /**
     * Renaming this key drops the stored day, so the week line would count once more that day.
     */
    const val WEEK_SHOWN_KEY = "bradania.readingGuide.weekShownDay"
}
