/*
 * Turns each HabitText into an Android string resource and formats it through a Context, so the
 * habit code gets its words from the app's resources. The companion's id table is a plain lookup
 * that needs no Context. The words function pairs these strings with the context's locale to build
 * ReadingHabitWords.
 */
package com.bradania.zotero.reading.habit

import android.content.Context
import com.bradania.zotero.R
import java.util.Locale

/** Resolves habit texts from the Android string resources. */
class AndroidHabitStrings(private val context: Context) : HabitStrings {
    /**
     * The spread operator hands each argument to getString's format arguments separately; without
     * it the whole array would arrive as one single format argument.
     */
    override fun text(text: HabitText, vararg args: Any): String =
        context.getString(id(text), *args)

    companion object {
        // The when has no else branch, so it must cover every HabitText; a new value fails to
        // compile until it is given a resource here.
        fun id(text: HabitText): Int = when (text) {
            HabitText.NEXT_TITLE -> R.string.reader_guide_next_title
            HabitText.NEXT_ABSTRACT -> R.string.reader_guide_next_abstract
            HabitText.NEXT_FIGURES -> R.string.reader_guide_next_figures
            HabitText.NEXT_CONCLUSION -> R.string.reader_guide_next_conclusion
            HabitText.NEXT_SUMMARY -> R.string.reader_guide_next_summary
            HabitText.NEXT_FIGURE -> R.string.reader_guide_next_figure
            HabitText.NEXT_FIGURE_LINKS -> R.string.reader_guide_next_figure_links
            HabitText.NEXT_FIND -> R.string.reader_guide_next_find
            HabitText.NEXT_METHODS -> R.string.reader_guide_next_methods
            HabitText.PLAN_LINE -> R.string.reader_guide_plan_line
            HabitText.PLAN_LINE_DONE -> R.string.reader_guide_plan_line_done
            HabitText.PLAN_LINE_PAST -> R.string.reader_guide_plan_line_past
            // Some entries reuse resources named for other screens (library guide, AI cards,
            // themes outline), so editing one of those strings changes this text too.
            HabitText.WEEK -> R.string.library_guide_week
            HabitText.NOTIFY_NEXT -> R.string.guide_notify_next
            HabitText.NOTIFY_DEADLINE -> R.string.guide_notify_deadline
            HabitText.NOTIFY_DEADLINE_TODAY -> R.string.guide_notify_deadline_today
            HabitText.NOTIFY_SEVERAL_TITLE -> R.string.guide_notify_several_title
            HabitText.NOTIFY_RECALL_TITLE -> R.string.guide_notify_recall_title
            HabitText.NOTIFY_RECALL_BODY_3 -> R.string.guide_notify_recall_body_3
            HabitText.NOTIFY_RECALL_BODY_7 -> R.string.guide_notify_recall_body_7
            HabitText.FIELD_QUESTION -> R.string.ai_cards_field_question
            HabitText.FIELD_METHOD -> R.string.ai_cards_field_method
            HabitText.FIELD_DATA -> R.string.ai_cards_field_data
            HabitText.FIELD_FINDINGS -> R.string.ai_cards_field_findings
            HabitText.FIELD_LIMITATIONS -> R.string.ai_cards_field_limitations
            HabitText.UNTITLED -> R.string.themes_outline_untitled
            HabitText.LIBRARY_RECALL_WHEN_3 -> R.string.library_guide_recall_when_3
            HabitText.LIBRARY_RECALL_WHEN_7 -> R.string.library_guide_recall_when_7
            HabitText.WIDGET_NEXT_STEP_NAME -> R.string.widget_next_step_name
            HabitText.WIDGET_DAYS_LEFT -> R.string.widget_next_step_days_left
            HabitText.WIDGET_DUE_TODAY -> R.string.widget_next_step_due_today
            HabitText.WIDGET_PAST -> R.string.widget_next_step_past
        }

        /** The habit words for the context's first configured locale, or the default locale if there is none. */
        fun words(context: Context): ReadingHabitWords {
            // get(0) yields null when the configured locale list is empty, and the Elvis then
            // falls back to the JVM default locale.
            val locale = context.resources.configuration.locales.get(0) ?: Locale.getDefault()
            return ReadingHabitWords(AndroidHabitStrings(context), locale)
        }
    }
}
