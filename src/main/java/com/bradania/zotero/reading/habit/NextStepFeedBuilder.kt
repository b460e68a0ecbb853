package com.bradania.zotero.reading.habit

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.reading.guide.ReadingGuideLink

/**
 * Picks the paper whose "continue here" destination the widget shows, or null.
 * That is the most recently updated started paper with a unit left, ties going
 * to the lower key.
 */
object NextStepFeedBuilder {

    /**
     * @param words the text for the paper at its current step. Null suppresses
     *   the entry.
     */
    fun entry(
        papers: Collection<ReadingPaper>,
        today: LocalDay,
        untitled: String,
        edition: BradaniaEdition = BradaniaEdition.current,
        words: (ReadingPaper) -> String?,
    ): NextStepEntry? {
        // thenByDescending ranks a lower key higher, so among papers with equal updatedAt the
        // maximum is the one with the lower key.
        val paper = papers
            .filter {
                it.progress.isStarted &&
                    ReadingPlanner.nextUnit(it.progress) != null &&
                    // A closed guide only stays while its plan is active today.
                    (it.progress.closedAt == null ||
                        it.habit.plan?.let { plan -> ReadingPlanner.isActive(plan, it.progress, today) } == true)
            }
            .maxWithOrNull(compareBy<ReadingPaper> { it.updatedAt }.thenByDescending { it.key })
            ?: return null
        // The filter already required a next unit; this fetches it again for the chosen paper.
        val unit = ReadingPlanner.nextUnit(paper.progress) ?: return null
        val words = words(paper) ?: return null
        // No link means no entry, the same as missing words.
        val link = ReadingGuideLink.url(
            paper.key, ReadingGuideLink.Open.STEP, ReadingGuideLink.Via.WIDGET, edition,
        ) ?: return null
        // A null or blank title becomes untitled; for example, updatedAt 1234567 is kept as
        // 1234000.
        return NextStepEntry(
            paperKey = paper.key,
            title = paper.habit.title?.trim().orEmpty().ifEmpty { untitled },
            pass = ReadingPlanner.pass(unit),
            step = words,
            deadline = paper.habit.plan?.deadline?.toString(),
            link = link,
            // Truncated to whole seconds.
            updatedAt = paper.updatedAt / 1000L * 1000L,
        )
    }
}
