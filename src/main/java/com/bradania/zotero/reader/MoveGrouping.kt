/*
 * Adapts reanchor moves to Kotlin's Grouping keyed by confidence, so callers can count or fold
 * moves per confidence level.
 */
package com.bradania.zotero.reader

import com.bradania.zotero.annotations.AnchorConfidence
import com.bradania.zotero.annotations.ReanchorPlan
import kotlin.collections.Grouping

// Groups reanchor moves by their confidence.
private class MoveGrouping(private val source: Iterable<ReanchorPlan.Move>) :
    Grouping<ReanchorPlan.Move, AnchorConfidence> {
    /**
     * Each call asks the source for a new iterator.
     */
    override fun sourceIterator(): Iterator<ReanchorPlan.Move> = source.iterator()

    override fun keyOf(element: ReanchorPlan.Move): AnchorConfidence = element.confidence
}
