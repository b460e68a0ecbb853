/*
 * Supplies the reading guide's words on Android by turning the guide's dotted text keys, section
 * canons and paper-card fields into the app's string resources. Dotted keys go through the private
 * key table to a resource id and are formatted with the caller's arguments; a key missing from the
 * table comes back as the key itself. Section and field names use `when` expressions with no
 * `else` branch, so the compiler demands a resource for every case. Habit-tracker words are built
 * once from AndroidHabitStrings on first use and then reused. All other lookups read resources
 * through the held Context at call time.
 */
package com.bradania.zotero.reader

import android.content.Context
import com.bradania.zotero.R
import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.export.SectionExtractor
import com.bradania.zotero.reading.guide.ReadingGuideWords
import com.bradania.zotero.reading.habit.AndroidHabitStrings
import com.bradania.zotero.reading.habit.ReadingHabitWords

/**
 * The phone's [ReadingGuideWords]: the reader guide's words, from the app's string resources, so the
 * guide follows the phone language. The habit tracker's words are reused straight from
 * [AndroidHabitStrings].
 */
internal class AndroidReadingGuideWords(private val context: Context) : ReadingGuideWords {

    /**
     * Built on the first habitWords() call and kept for the lifetime of this object, so every
     * later call returns the same ReadingHabitWords instance. Kotlin's default `lazy` is
     * synchronized, so concurrent first calls still create only one instance.
     */
    private val habit: ReadingHabitWords by lazy { AndroidHabitStrings.words(context) }

    /**
     * Resolves a dotted guide key to localized text, filling any placeholders from args. For
     * example, text("reader.guide.close") returns the string for R.string.reader_guide_close. An
     * unmapped key such as "reader.guide.unknown" is returned unchanged and its args are ignored.
     * An unmapped key therefore shows up on screen as raw text instead of throwing.
     */
    override fun text(key: String, vararg args: Any): String {
        // Key matching is exact and case-sensitive against the table in resource(). A typo in a
        // caller's key silently yields the key text rather than an error.
        val id = resource(key) ?: return key
        // With no args, the plain getString(id) returns the resource as written, so a literal
        // percent sign in a string without placeholders is not run through String.format. With
        // args, the string is formatted: a resource containing "%1$d" called with 3 gives "3". The
        // argument count and types must match the resource's placeholders, or formatting can
        // throw.
        return if (args.isEmpty()) context.getString(id) else context.getString(id, *args)
    }

    /**
     * Gives the display name for a section canon, drawn from the extract_sections_column_*
     * resources. Because the `when` has no `else`, adding a new Canon constant stops compilation
     * here until it is mapped.
     */
    override fun sectionName(canon: SectionExtractor.Canon): String = context.getString(
        when (canon) {
            // Each of the canons from ABSTRACT through FUTURE has its own label resource. The
            // three canons at the end of the `when` share one label.
            SectionExtractor.Canon.ABSTRACT -> R.string.extract_sections_column_abstract
            SectionExtractor.Canon.INTRODUCTION -> R.string.extract_sections_column_introduction
            SectionExtractor.Canon.RELATED -> R.string.extract_sections_column_related
            SectionExtractor.Canon.METHODS -> R.string.extract_sections_column_methods
            SectionExtractor.Canon.RESULTS -> R.string.extract_sections_column_results
            SectionExtractor.Canon.DISCUSSION -> R.string.extract_sections_column_discussion
            SectionExtractor.Canon.CONCLUSION -> R.string.extract_sections_column_conclusion
            SectionExtractor.Canon.LIMITATIONS -> R.string.extract_sections_column_limitations
            SectionExtractor.Canon.FUTURE -> R.string.extract_sections_column_future
            // ACKNOWLEDGMENTS, REFERENCES and APPENDIX all resolve to the generic
            // extract_sections_column_text label. The guide therefore cannot tell these three
            // apart by name; giving one its own label means splitting it out of this branch.
            SectionExtractor.Canon.ACKNOWLEDGMENTS,
            SectionExtractor.Canon.REFERENCES,
            SectionExtractor.Canon.APPENDIX -> R.string.extract_sections_column_text
        },
    )

    /**
     * Gives the label for a paper-card field from the ai_cards_field_* resources, so the guide
     * shows the same field names as the cards elsewhere in the app. The exhaustive `when` makes a
     * new PaperCardField value a compile error until it is mapped.
     */
    override fun fieldName(field: PaperCardField): String = context.getString(
        when (field) {
            // Each of the five fields maps one-to-one to its own resource, and no two fields share
            // a label.
            PaperCardField.QUESTION -> R.string.ai_cards_field_question
            PaperCardField.METHOD -> R.string.ai_cards_field_method
            PaperCardField.DATA -> R.string.ai_cards_field_data
            PaperCardField.FINDINGS -> R.string.ai_cards_field_findings
            PaperCardField.LIMITATIONS -> R.string.ai_cards_field_limitations
        },
    )

    /**
     * Uses the app-wide common_close resource. This is a different resource from
     * reader_guide_close, which is what text("reader.guide.close") returns, so the two can differ
     * in wording.
     */
    override fun close(): String = context.getString(R.string.common_close)

    /**
     * Returns the cached habit words from the lazy property, creating them on the first call only.
     */
    override fun habitWords(): ReadingHabitWords = habit

    /** The string-resource id for [key], or null for a key without one (so [text] shows the raw key
     *  rather than crashing). */
    private fun resource(key: String): Int? = when (key) {
        "reader.guide.own.compare" -> R.string.reader_guide_own_compare
        "reader.guide.next.figure_links" -> R.string.reader_guide_next_figure_links
        "reader.guide.ai.body.incapable" -> R.string.reader_guide_ai_body_incapable
        "reader.guide.find.question" -> R.string.reader_guide_find_question
        "reader.guide.own.rewrite" -> R.string.reader_guide_own_rewrite
        "reader.guide.next.summary" -> R.string.reader_guide_next_summary
        "reader.guide.find.limitations" -> R.string.reader_guide_find_limitations
        "reader.guide.plan.time_label" -> R.string.reader_guide_plan_time_label
        "reader.guide.recall.header" -> R.string.reader_guide_recall_header
        "reader.guide.plan.pick_date" -> R.string.reader_guide_plan_pick_date
        "reader.guide.check.usual.limitations" -> R.string.reader_guide_check_usual_limitations
        "reader.guide.roles.setting.footer" -> R.string.reader_guide_roles_setting_footer
        "reader.guide.next.conclusion" -> R.string.reader_guide_next_conclusion
        "reader.guide.quote.translating" -> R.string.reader_guide_quote_translating
        "reader.guide.quote.translation" -> R.string.reader_guide_quote_translation
        "reader.guide.recall.review" -> R.string.reader_guide_recall_review
        "reader.guide.next.abstract" -> R.string.reader_guide_next_abstract
        "reader.guide.step.methods" -> R.string.reader_guide_step_methods
        "reader.guide.offer.start" -> R.string.reader_guide_offer_start
        "reader.guide.offer.title" -> R.string.reader_guide_offer_title
        "reader.guide.course.about" -> R.string.reader_guide_course_about
        "reader.guide.find.findings" -> R.string.reader_guide_find_findings
        "reader.guide.review.header" -> R.string.reader_guide_review_header
        "reader.guide.check.usual.question" -> R.string.reader_guide_check_usual_question
        "reader.guide.review.to_page" -> R.string.reader_guide_review_to_page
        "reader.guide.action.citing" -> R.string.reader_guide_action_citing
        "reader.guide.plan.time_ask" -> R.string.reader_guide_plan_time_ask
        "reader.guide.action.figure" -> R.string.reader_guide_action_figure
        "reader.guide.action.finish" -> R.string.reader_guide_action_finish
        "reader.guide.own.prompt" -> R.string.reader_guide_own_prompt
        "reader.guide.role.purpose" -> R.string.reader_guide_role_purpose
        "reader.guide.check.retry" -> R.string.reader_guide_check_retry
        "reader.guide.own.card" -> R.string.reader_guide_own_card
        "reader.guide.own.save" -> R.string.reader_guide_own_save
        "reader.guide.ai.title" -> R.string.reader_guide_ai_title
        "reader.guide.five.found_row" -> R.string.reader_guide_five_found_row
        "reader.guide.ai.own_key" -> R.string.reader_guide_ai_own_key
        "reader.guide.step.figure_links.none" -> R.string.reader_guide_step_figure_links_none
        "reader.guide.check.section_card.lesson" -> R.string.reader_guide_check_section_card_lesson
        "reader.guide.next.figures" -> R.string.reader_guide_next_figures
        "reader.guide.close" -> R.string.reader_guide_close
        "reader.guide.step.conclusion" -> R.string.reader_guide_step_conclusion
        "reader.guide.check.usual.findings" -> R.string.reader_guide_check_usual_findings
        "reader.guide.plan.this_week" -> R.string.reader_guide_plan_this_week
        "reader.guide.plan.ask" -> R.string.reader_guide_plan_ask
        "reader.guide.plan.time_confirm" -> R.string.reader_guide_plan_time_confirm
        "reader.guide.role.method" -> R.string.reader_guide_role_method
        "reader.guide.action.section" -> R.string.reader_guide_action_section
        "reader.guide.check.card" -> R.string.reader_guide_check_card
        "reader.guide.check.here" -> R.string.reader_guide_check_here
        "reader.guide.check.kept" -> R.string.reader_guide_check_kept
        "reader.guide.own.yours.by_hand" -> R.string.reader_guide_own_yours_by_hand
        "reader.guide.role.result" -> R.string.reader_guide_role_result
        "reader.guide.step.summary.placeholder" -> R.string.reader_guide_step_summary_placeholder
        "reader.guide.find.method" -> R.string.reader_guide_find_method
        "reader.guide.recall.ask.3" -> R.string.reader_guide_recall_ask_3
        "reader.guide.recall.ask.7" -> R.string.reader_guide_recall_ask_7
        "reader.guide.recall.yours" -> R.string.reader_guide_recall_yours
        "reader.guide.step.abstract" -> R.string.reader_guide_step_abstract
        "reader.guide.ai.body.no_model" -> R.string.reader_guide_ai_body_no_model
        "reader.guide.action.open_figures" -> R.string.reader_guide_action_open_figures
        "reader.guide.plan.no_deadline" -> R.string.reader_guide_plan_no_deadline
        "reader.guide.action.continue" -> R.string.reader_guide_action_continue
        "reader.guide.plan.time_none" -> R.string.reader_guide_plan_time_none
        "reader.guide.find.data" -> R.string.reader_guide_find_data
        "reader.guide.next.figure" -> R.string.reader_guide_next_figure
        "reader.guide.plan.tomorrow" -> R.string.reader_guide_plan_tomorrow
        "reader.guide.pass.choose" -> R.string.reader_guide_pass_choose
        "reader.guide.step.summary" -> R.string.reader_guide_step_summary
        "reader.guide.ai.this_device" -> R.string.reader_guide_ai_this_device
        "reader.guide.offer.body" -> R.string.reader_guide_offer_body
        "reader.guide.step.done.remaining" -> R.string.reader_guide_step_done_remaining
        "reader.guide.roles.legend" -> R.string.reader_guide_roles_legend
        "reader.guide.plan.header" -> R.string.reader_guide_plan_header
        "reader.guide.roles.setting" -> R.string.reader_guide_roles_setting
        "reader.guide.review.again" -> R.string.reader_guide_review_again
        "reader.guide.review.other" -> R.string.reader_guide_review_other
        "reader.guide.review.right" -> R.string.reader_guide_review_right
        "reader.guide.action.save_summary" -> R.string.reader_guide_action_save_summary
        "reader.guide.ai.key_guide" -> R.string.reader_guide_ai_key_guide
        "reader.guide.own.card.lesson" -> R.string.reader_guide_own_card_lesson
        "reader.guide.action.to_source" -> R.string.reader_guide_action_to_source
        "reader.guide.review.done" -> R.string.reader_guide_review_done
        "reader.guide.review.open" -> R.string.reader_guide_review_open
        "reader.guide.step.figure_links" -> R.string.reader_guide_step_figure_links
        "reader.guide.course.read_up_to" -> R.string.reader_guide_course_read_up_to
        "reader.guide.next.find" -> R.string.reader_guide_next_find
        "reader.guide.ai.footnote" -> R.string.reader_guide_ai_footnote
        "reader.guide.step.done" -> R.string.reader_guide_step_done
        "reader.guide.step.five" -> R.string.reader_guide_step_five
        "reader.guide.action.find" -> R.string.reader_guide_action_find
        "reader.guide.action.keep" -> R.string.reader_guide_action_keep
        "reader.guide.action.next" -> R.string.reader_guide_action_next
        "reader.guide.action.skip" -> R.string.reader_guide_action_skip
        "reader.guide.action.read_here" -> R.string.reader_guide_action_read_here
        "reader.guide.check.section_card" -> R.string.reader_guide_check_section_card
        "reader.guide.review.progress" -> R.string.reader_guide_review_progress
        "reader.guide.five.label" -> R.string.reader_guide_five_label
        "reader.guide.find.how" -> R.string.reader_guide_find_how
        "reader.guide.next.methods" -> R.string.reader_guide_next_methods
        "reader.guide.step.figures" -> R.string.reader_guide_step_figures
        "reader.guide.role.limitation" -> R.string.reader_guide_role_limitation
        "reader.guide.own.placeholder" -> R.string.reader_guide_own_placeholder
        "reader.guide.pass.1" -> R.string.reader_guide_pass_1
        "reader.guide.pass.2" -> R.string.reader_guide_pass_2
        "reader.guide.pass.3" -> R.string.reader_guide_pass_3
        "reader.guide.recall.only" -> R.string.reader_guide_recall_only
        "reader.guide.five.find_row" -> R.string.reader_guide_five_find_row
        "reader.guide.check.card.lesson" -> R.string.reader_guide_check_card_lesson
        "reader.guide.card.unfound" -> R.string.reader_guide_card_unfound
        "reader.guide.action.highlight" -> R.string.reader_guide_action_highlight
        "reader.guide.plan.notifications_off" -> R.string.reader_guide_plan_notifications_off
        "reader.guide.own.by_hand.body" -> R.string.reader_guide_own_by_hand_body
        "reader.guide.step.figure_links.waiting" -> R.string.reader_guide_step_figure_links_waiting
        "reader.guide.recall.placeholder" -> R.string.reader_guide_recall_placeholder
        "reader.guide.recall.no_highlight" -> R.string.reader_guide_recall_no_highlight
        "reader.guide.role.background" -> R.string.reader_guide_role_background
        "reader.guide.step.figure_links.no_figures" -> R.string.reader_guide_step_figure_links_no_figures
        "reader.guide.definition.go" -> R.string.reader_guide_definition_go
        "reader.guide.quote.failed" -> R.string.reader_guide_quote_failed
        "reader.guide.plan.made" -> R.string.reader_guide_plan_made
        "reader.guide.check.usual.method" -> R.string.reader_guide_check_usual_method
        "reader.guide.step.title" -> R.string.reader_guide_step_title
        "reader.guide.plan.date_confirm" -> R.string.reader_guide_plan_date_confirm
        "reader.guide.step.five.all" -> R.string.reader_guide_step_five_all
        "reader.guide.own.by_hand" -> R.string.reader_guide_own_by_hand
        "reader.guide.check.usual.data" -> R.string.reader_guide_check_usual_data
        "reader.guide.action.cancel_find" -> R.string.reader_guide_action_cancel_find
        "reader.guide.next.title" -> R.string.reader_guide_next_title
        "reader.guide.ai.section" -> R.string.reader_guide_ai_section
        "reader.guide.own.offer" -> R.string.reader_guide_own_offer
        "reader.guide.check.cannot_tell" -> R.string.reader_guide_check_cannot_tell
        "reader.guide.own.write" -> R.string.reader_guide_own_write
        "reader.guide.own.yours" -> R.string.reader_guide_own_yours
        "reader.guide.menu" -> R.string.reader_guide_menu
        "reader.guide.read" -> R.string.reader_guide_read
        "reader.guide.plan.date_label" -> R.string.reader_guide_plan_date_label
        else -> null
    }
}
