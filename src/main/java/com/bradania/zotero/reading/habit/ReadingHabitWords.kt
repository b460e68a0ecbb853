package com.bradania.zotero.reading.habit

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.reading.guide.ReadingGuide
import com.bradania.zotero.reading.guide.ReadingGuideLink
import java.text.BreakIterator
import java.util.Locale

/** Turns reading-habit state into display text through [HabitStrings]. */
class ReadingHabitWords(private val strings: HabitStrings, val locale: Locale, val language: String = locale.language) {
    /**
     * Null when the planner finds no next unit for the paper's progress.
     */
    fun nextStep(paper: ReadingPaper): String? =
        ReadingPlanner.nextUnit(paper.progress)?.let { label(it, paper.progress, paper.habit.figureLabel) }

    /**
     * The to-do line for [unit] at the [progress] it is read at: the guide step it is due in for the first
     * pass, the figure named by [figureLabel], the field to find, or the methods for the third pass.
     */
    fun label(unit: PlanUnit, progress: ReadingGuideProgress, figureLabel: String? = null): String = when (unit) {
        PlanUnit.Pass1 -> strings.text(
            when (progress.step) {
                ReadingGuide.Step.TITLE -> HabitText.NEXT_TITLE
                ReadingGuide.Step.ABSTRACT -> HabitText.NEXT_ABSTRACT
                ReadingGuide.Step.FIGURES -> HabitText.NEXT_FIGURES
                ReadingGuide.Step.CONCLUSION -> HabitText.NEXT_CONCLUSION
                ReadingGuide.Step.SUMMARY -> HabitText.NEXT_SUMMARY
                else -> HabitText.NEXT_TITLE
            },
        )
        PlanUnit.Figures -> {
            val label = figureLabel?.trim().orEmpty()
            // The figure is named only at the figure-links step, and only when its label is
            // non-blank after trimming; otherwise the generic figure-links text shows.
            if (progress.step == ReadingGuide.Step.FIGURE_LINKS && label.isNotEmpty())
                strings.text(HabitText.NEXT_FIGURE, label)
            else strings.text(HabitText.NEXT_FIGURE_LINKS)
        }
        is PlanUnit.Find -> strings.text(HabitText.NEXT_FIND, strings.text(HabitText.field(unit.field)))
        PlanUnit.Pass3 -> strings.text(HabitText.NEXT_METHODS)
    }
    fun shortDate(day: LocalDay): String = ReadingHabitDates.shortDate(day, locale)

    /** The line under the plan; null without a standing or deadline, or once the plan is finished. */
    fun planLine(standing: ReadingPlanner.Standing?, deadline: LocalDay?): String? {
        // Both are needed; without either there is no line to show.
        if (standing == null || deadline == null) return null
        val date = shortDate(deadline)
        return when (standing) {
            is ReadingPlanner.Standing.Left -> strings.text(HabitText.PLAN_LINE, date, standing.count.toString())
            ReadingPlanner.Standing.DoneToday -> strings.text(HabitText.PLAN_LINE_DONE, date)
            ReadingPlanner.Standing.Past -> strings.text(HabitText.PLAN_LINE_PAST, date)
            ReadingPlanner.Standing.Finished -> null
        }
    }

    /**
     * An empty week yields null rather than a line of zeros.
     */
    fun weekLine(counts: ReadingWeek.Counts): String? =
        if (counts.isEmpty) null else strings.text(HabitText.WEEK, counts.papers.toString(), counts.sittings.toString())

    /**
     * A piece's title as it reads on a small surface: whitespace trimmed and capped at [TITLE_CHARS].
     * An empty title is [HabitText.UNTITLED].
     */
    fun shortTitle(title: String?): String {
        val clean = title?.trim().orEmpty()
        // Null and whitespace-only titles both become the untitled text, which is then shortened
        // like any other title.
        return shortened(clean.ifEmpty { strings.text(HabitText.UNTITLED) })
    }

    /**
     * The words for one reminder notice, or null when the notice has no items. One item shows its to-do
     * in the body; several list each short title and link the first.
     */
    fun words(notice: ReadingReminderPlan.Notice, papers: Map<String, ReadingPaper>, edition: BradaniaEdition = BradaniaEdition.current): NoticeWords? {
        val first = notice.items.firstOrNull() ?: return null
        // Several items share one notice: the body joins every short title with the language's
        // separator, and the banner opens the first item.
        if (notice.items.size > 1) {
            val titles = notice.items.map { shortTitle(it.title) }
            return NoticeWords(
                title = strings.text(HabitText.NOTIFY_SEVERAL_TITLE, notice.items.size.toString()),
                body = titles.joinToString(separator(language)),
                link = link(first, edition),
            )
        }
        return when (first) {
            is ReadingReminderPlan.Item.Plan -> {
                val paper = papers[first.key]
                // A deadline on the notice's own day reads as today instead of as a date.
                val due = if (first.deadline == notice.day) strings.text(HabitText.NOTIFY_DEADLINE_TODAY)
                    else strings.text(HabitText.NOTIFY_DEADLINE, shortDate(first.deadline))
                // A key with no paper still gets a to-do, built from a fresh guide progress and no
                // figure label.
                val next = strings.text(HabitText.NOTIFY_NEXT, label(first.unit, paper?.progress ?: GuideProgress(), paper?.habit?.figureLabel))
                NoticeWords(shortTitle(first.title), next + sentenceGap(language) + due, link(first, edition))
            }
            // A recall names only the title; from the seventh day on it uses the longer-interval text.
            is ReadingReminderPlan.Item.Recall -> NoticeWords(
                title = strings.text(HabitText.NOTIFY_RECALL_TITLE),
                body = strings.text(if (first.after >= 7) HabitText.NOTIFY_RECALL_BODY_7 else HabitText.NOTIFY_RECALL_BODY_3, shortTitle(first.title)),
                link = link(first, edition),
            )
        }
    }

    /** One notification's words: a title, the body text, and where the banner leads. */
    data class NoticeWords(val title: String, val body: String, val link: String?)

    /**
     * Negative means the deadline has passed; zero means it is today.
     */
    fun deadlineLine(daysLeft: Int?): String? = when {
        daysLeft == null -> null
        daysLeft < 0 -> strings.text(HabitText.WIDGET_PAST)
        daysLeft == 0 -> strings.text(HabitText.WIDGET_DUE_TODAY)
        else -> strings.text(HabitText.WIDGET_DAYS_LEFT, daysLeft)
    }

    companion object {
        /** The longest a title may run before it is shortened. */
        const val TITLE_CHARS = 40

        /**
         * The list separator for [language]: the ideographic enumeration comma for Japanese and Chinese,
         * a comma and a space otherwise.
         */
        fun separator(language: String): String =
            if (language.lowercase(Locale.ROOT).split("-", "_").firstOrNull() in setOf("ja", "zh")) "、" else ", "

        /** The space between two sentences: none where the separator is the ideographic comma. */
        fun sentenceGap(language: String): String = if (separator(language) == "、") "" else " "

        /**
         * Cap a title at [TITLE_CHARS] characters as [BreakIterator] counts them, dropping trailing spaces
         * and tabs before the ellipsis.
         */
        fun shortened(title: String): String {
            // Character breaks count user-perceived characters, so a surrogate pair or a letter
            // with combining marks counts as one and is never cut.
            val breaks = BreakIterator.getCharacterInstance(Locale.ROOT)
            breaks.setText(title)
            var end = 0
            repeat(TITLE_CHARS) {
                end = breaks.next()
                // A title of fewer than forty characters is kept whole.
                if (end == BreakIterator.DONE) return title
            }
            // Exactly forty characters also stays whole; at forty-one, the first forty are kept
            // and the ellipsis is added.
            if (breaks.next() == BreakIterator.DONE) return title
            // Only space separators and tabs are trimmed before the ellipsis.
            return title.substring(0, end).trimEnd { Character.getType(it) == Character.SPACE_SEPARATOR.toInt() || it == '\t' } + "…"
        }

        /** Where the banner leads: the paper's next step for a plan, its recall for a recall. */
        fun link(item: ReadingReminderPlan.Item, edition: BradaniaEdition = BradaniaEdition.current): String? = when (item) {
            is ReadingReminderPlan.Item.Plan -> ReadingGuideLink.url(item.key, ReadingGuideLink.Open.STEP, ReadingGuideLink.Via.PLAN, edition)
            is ReadingReminderPlan.Item.Recall -> ReadingGuideLink.url(item.key, ReadingGuideLink.Open.RECALL, ReadingGuideLink.Via.RECALL, edition)
        }
    }
}
