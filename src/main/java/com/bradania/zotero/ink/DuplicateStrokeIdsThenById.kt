/*
 * Wraps another stroke comparator and, when that comparator reports a tie, breaks the tie by
 * comparing stroke ids, so strokes it treats as equal still come out in a fixed order.
 */
package com.bradania.zotero.ink

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Falls back to ordering by id when [previous] ties. */
internal class DuplicateStrokeIdsThenById(
    private val previous: Comparator<ZoteroInkItemSync.LocalStroke>,
) : Comparator<ZoteroInkItemSync.LocalStroke> {
    override fun compare(
        left: ZoteroInkItemSync.LocalStroke,
        right: ZoteroInkItemSync.LocalStroke,
    ): Int {
        val beforeId = previous.compare(left, right)
        return if (beforeId != 0) beforeId else compareValues(left.id, right.id)
    }
}
