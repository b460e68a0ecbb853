package com.bradania.zotero.ink

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Orders strokes sharing an id so that the one with the most points comes first.
 */
internal class DuplicateStrokeIdsByPointCount : Comparator<ZoteroInkItemSync.LocalStroke> {
    override fun compare(
        left: ZoteroInkItemSync.LocalStroke,
        right: ZoteroInkItemSync.LocalStroke,
    ): Int {
        // Arguments are swapped so more points sort first: 12 points before 5.
        return compareValues(right.points.size, left.points.size)
    }
}
