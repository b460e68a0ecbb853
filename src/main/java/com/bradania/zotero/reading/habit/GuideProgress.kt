/*
 * Holds one paper's reading-guide progress as an immutable record: the current step, the completed
 * passes, the card fields found so far and the timestamps, with isFound answered from the found
 * set.
 */
package com.bradania.zotero.reading.habit

import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.reading.guide.ReadingGuide

data class GuideProgress(
    override val step: ReadingGuide.Step = ReadingGuide.Step.TITLE,
    override val completedPasses: List<Int> = emptyList(),
    val found: Set<PaperCardField> = emptySet(),
    override val startedAt: Long? = null,
    override val closedAt: Long? = null,
    override val readAt: Long? = null,
    override val updatedAt: Long = 0,
) : ReadingGuideProgress {
    override fun isFound(field: PaperCardField): Boolean = field in found
}
