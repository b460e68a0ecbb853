package com.bradania.zotero.course

import com.bradania.zotero.ai.PaperCard
import com.bradania.zotero.reading.guide.AbbreviationDefinition

/** Whether this card is a reviewed course lesson. */
fun PaperCard.isCourseLesson(): Boolean = modelID == "bradania.course.reviewed"

/**
 * The lesson's abbreviations as glossary definitions. Pages are 1-based in the
 * lesson (defaulting to 1) and are turned 0-based here.
 */
fun CourseLesson.abbreviationDefinitions(): List<AbbreviationDefinition> =
    abbreviations.map { definition ->
        AbbreviationDefinition(
            definition.short,
            definition.long,
            definition.long,
            maxOf(0, (definition.page ?: 1) - 1),
            null,
        )
    }
