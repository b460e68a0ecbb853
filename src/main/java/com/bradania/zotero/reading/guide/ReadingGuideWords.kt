package com.bradania.zotero.reading.guide

import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.export.SectionExtractor
import com.bradania.zotero.reading.habit.ReadingHabitWords

/** Where the labels and button words of the reading guide come from. */
interface ReadingGuideWords {
    /**
     * Resolves a key to its text with args filled in; roleName builds keys like
     * "reader.guide.role.<wire>" on top of this.
     */
    fun text(key: String, vararg args: Any): String
    fun fieldName(field: PaperCardField): String
    fun sectionName(canon: SectionExtractor.Canon): String
    fun close(): String
    /** Looks the role's label up under its wire name. */
    fun roleName(role: ReadingGuide.ParagraphRole): String = text("reader.guide.role.${role.wire}")

    /** The platform's own words for the reading habit, or null where the platform supplies none. */
    fun habitWords(): ReadingHabitWords? = null
}

// An extension, since an interface member can be neither internal nor take the internal session.
/** Uses the lesson variant of [key] while the session has a lesson card. */
internal fun ReadingGuideWords.cardKey(key: String, session: ReadingGuideSession): String =
    if (session.lessonCard != null) "$key.lesson" else key
