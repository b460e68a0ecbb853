package com.bradania.zotero.reading.habit

import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.reading.guide.ReadingGuide

/**
 * Where a guide stands, as read by the habit.
 */
interface ReadingGuideProgress {

    /** null until the guide is started. */
    val startedAt: Long?

    /** null until the guide is read. */
    val readAt: Long?

    val closedAt: Long?
    val completedPasses: List<Int>

    /** The guide's current step. */
    val step: ReadingGuide.Step
    val updatedAt: Long

    /**
     * Both foundCount and nextUnfound call this for every PaperCardField entry.
     */
    fun isFound(field: PaperCardField): Boolean

    /**
     * This depends only on startedAt, so it stays true once the guide is read or closed.
     */
    val isStarted: Boolean get() = startedAt != null
    val isRead: Boolean get() = readAt != null

    /** How many of the fields are found. */
    val foundCount: Int get() = PaperCardField.entries.count(::isFound)

    /** The first field not yet found, in the order of [PaperCardField]. */
    val nextUnfound: PaperCardField? get() = PaperCardField.entries.firstOrNull { !isFound(it) }
}
