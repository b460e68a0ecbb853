/*
 * Names every piece of text the reading-habit module shows and pairs each with a dotted copy key,
 * grouped by where it appears: next-step gating, the plan line, the library guide, notifications,
 * paper-card labels and the widget. Each constant carries its string in key, and nothing here
 * checks that keys are unique or exist in any copy table.
 */
package com.bradania.zotero.reading.habit

/**
 * Every piece of text this module shows, as stable copy keys.
 */
enum class HabitText(val key: String) {
    // Next-step gating.
    NEXT_TITLE("reader.guide.next.title"),
    NEXT_ABSTRACT("reader.guide.next.abstract"),
    NEXT_FIGURES("reader.guide.next.figures"),
    NEXT_CONCLUSION("reader.guide.next.conclusion"),
    NEXT_SUMMARY("reader.guide.next.summary"),
    NEXT_FIGURE("reader.guide.next.figure"),
    NEXT_FIGURE_LINKS("reader.guide.next.figure_links"),
    NEXT_FIND("reader.guide.next.find"),
    NEXT_METHODS("reader.guide.next.methods"),

    // The plan line.
    PLAN_LINE("reader.guide.plan.line"),
    PLAN_LINE_DONE("reader.guide.plan.line.done"),
    PLAN_LINE_PAST("reader.guide.plan.line.past"),

    // Library guide copy.
    WEEK("library.guide.week"),

    // Notifications.
    NOTIFY_NEXT("guide.notify.next"),
    NOTIFY_DEADLINE("guide.notify.deadline"),
    NOTIFY_DEADLINE_TODAY("guide.notify.deadline_today"),
    NOTIFY_SEVERAL_TITLE("guide.notify.several.title"),
    NOTIFY_RECALL_TITLE("guide.notify.recall.title"),
    /**
     * The 3 and 7 suffixes on these bodies line up with LIBRARY_RECALL_WHEN_3 and
     * LIBRARY_RECALL_WHEN_7 below.
     */
    NOTIFY_RECALL_BODY_3("guide.notify.recall.body.3"),
    NOTIFY_RECALL_BODY_7("guide.notify.recall.body.7"),

    // Paper-card field labels.
    FIELD_QUESTION("ai.cards.field.question"),
    FIELD_METHOD("ai.cards.field.method"),
    FIELD_DATA("ai.cards.field.data"),
    FIELD_FINDINGS("ai.cards.field.findings"),
    FIELD_LIMITATIONS("ai.cards.field.limitations"),

    // Shared.
    UNTITLED("library.untitled"),

    // Recall timing lines in the library guide.
    LIBRARY_RECALL_WHEN_3("library.guide.recall.when.3"),
    LIBRARY_RECALL_WHEN_7("library.guide.recall.when.7"),

    // The widget.
    WIDGET_NEXT_STEP_NAME("widget.next_step.name"),
    WIDGET_DAYS_LEFT("widget.next_step.days_left"),
    WIDGET_DUE_TODAY("widget.next_step.due_today"),
    /**
     * The semicolon closes the constant list; Kotlin needs it before the companion object.
     */
    WIDGET_PAST("widget.next_step.past");

    companion object {
        /**
         * Maps each paper-card field to its label constant. With no else branch, a new
         * PaperCardField value will not compile until it gets a branch here.
         */
        fun field(field: com.bradania.zotero.ai.PaperCardField): HabitText = when (field) {
            com.bradania.zotero.ai.PaperCardField.QUESTION -> FIELD_QUESTION
            com.bradania.zotero.ai.PaperCardField.METHOD -> FIELD_METHOD
            com.bradania.zotero.ai.PaperCardField.DATA -> FIELD_DATA
            com.bradania.zotero.ai.PaperCardField.FINDINGS -> FIELD_FINDINGS
            com.bradania.zotero.ai.PaperCardField.LIMITATIONS -> FIELD_LIMITATIONS
        }
    }
}
