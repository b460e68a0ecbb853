package com.bradania.zotero.reader

import com.bradania.zotero.pdf.MarginStamps
import java.util.BitSet
import kotlin.math.abs

/**
 * Pure selection span computation for cross-page drag.
 *
 * Given a start and end [TextPoint], produces the per-page [SelectionSpan]s.
 * Each span maps to one page and contains only that page's runs. The math is
 * page-aware: the first page spans from start.char to the end of the text,
 * middle pages are full, the last page goes from 0 to end.char. Page cap and
 * stamp filtering live here so the caller just applies the result.
 */
internal object CrossPageSelection {

    /** How many pages away from the fixed end a dragged end may go. */
    const val MAX_PAGE_SPAN = 1

    /**
     * Compute the per-page [SelectionSpan]s that cover the range between
     * [start] and [end] across potentially many pages.
     *
     * @param start where the drag started (anchor)
     * @param end where the drag currently is (focus)
     * @param stamps batch margin-stamp source. Default null = no filtering.
     * @param charCount per-page character count source; pages with no
     *   characters get no span.
     */
    fun spans(
        start: TextPoint,
        end: TextPoint,
        stamps: (Int) -> BitSet? = { null },
        charCount: (Int) -> Int,
    ): List<SelectionSpan> {
        // On one page the chars are not clamped to the page length, and a reversed pair gives no
        // span at all.
        val sameChar = start.page == end.page
        if (sameChar) {
            if (end.char < start.char) return emptyList()
            val runs = MarginStamps.selectedRuns(start.char..end.char, stamps(start.page))
            return listOf(SelectionSpan.of(start.page, runs))
        }

        val out = mutableListOf<SelectionSpan>()
        // If end.page is before start.page this range is empty and the result is an empty list.
        for (page in start.page..end.page) {
            val pageCharCount = charCount(page)
            // Also required because coerceIn(0, -1) would throw on an empty page.
            if (pageCharCount <= 0) continue
            // For example, a 100-char page with start.char 150 clamps to 99.
            val startIdx = if (page == start.page) start.char.coerceIn(0, pageCharCount - 1) else 0
            val endIdx = if (page == end.page) end.char.coerceIn(0, pageCharCount - 1) else pageCharCount - 1
            if (endIdx < startIdx) continue
            val runs = MarginStamps.keptRuns(startIdx..endIdx, stamps(page))
            // Stamp filtering can remove every run; such a page gets no span.
            if (runs.isNotEmpty()) out.add(SelectionSpan.of(page, runs))
        }
        return out
    }

    /**
     * Build the new (start, end) anchor/focus pair when a drag grows or
     * shrinks. [start] and [end] are the existing selection endpoints; [to]
     * is where the dragged end now sits. [movingStart] tells which end is
     * being dragged.
     *
     * Returns null when [to] is more than [MAX_PAGE_SPAN] pages away from the
     * fixed end.
     */
    fun extend(
        start: TextPoint,
        end: TextPoint,
        to: TextPoint,
        movingStart: Boolean,
    ): Pair<TextPoint, TextPoint>? {
        // Only one end moves; the other stays as the anchor.
        val anchorEnd = if (movingStart) end else start
        // Give up when the dragged end leaves MAX_PAGE_SPAN of the anchor.
        if (abs(to.page - anchorEnd.page) > MAX_PAGE_SPAN) return null
        // For example, a start dragged past an end at (page 3, char 10) collapses onto that end,
        // so the start never passes the end.
        return if (movingStart) {
            // Start moved to the new point; the end stays.
            val newStart = minOf(to, end)
            val newEnd = end
            newStart to newEnd
        } else {
            // A dragged end never falls before the start; dragging back past it collapses onto the
            // start.
            val newEnd = maxOf(to, start)
            val newStart = start
            newStart to newEnd
        }
    }
}
