package com.bradania.zotero.reader

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * An annotated page: its page index, how many marks live there, and the colours
 * present, most common first.
 *
 * Colours hold fully opaque ARGB ints.
 */
data class PageMark(val pageIndex: Int, val count: Int, val colors: List<Int>)

/** A contiguous run of annotated pages. */
data class PageMarkCluster(
    val startPage: Int,
    val endPage: Int,
    val colors: List<Int>,
    val count: Int,
)

/**
 * Where the existing marks of the open paper sit: pure math, no Compose/Android UI.
 */
object PageMarks {
    /** Distinct colours a single mark keeps before dropping the rest. */
    private const val MAX_COLORS = 3

    /**
     * Both directions: a mark this many pages above or below a position counts as
     * "around here".
     */
    const val NEARBY_PAGES = 2

    /**
     * [rows] is one (annotation id, page index, colour) triple per annotation; the
     * (id, page) pair keeps one annotation from counting twice on a page. Negative
     * page indices are dropped.
     */
    fun aggregate(rows: List<Triple<String, Int, Int>>): List<PageMark> {
        val seen = HashSet<Pair<String, Int>>()
        // Sorted by page, so the result is in ascending page order, which clusters relies on.
        val byPage = sortedMapOf<Int, MutableMap<Int, Int>>()
        for ((id, page, color) in rows) {
            // A repeated (id, page) pair is skipped, but the same id on two different pages counts
            // once on each. Negative pages are skipped before being recorded as seen.
            if (page < 0 || !seen.add(id to page)) continue
            val counts = byPage.getOrPut(page) { mutableMapOf() }
            // Alpha is stripped so that one colour at different opacities counts as a single
            // colour. topColors makes the result opaque again.
            counts[color and 0x00FFFFFF] = (counts[color and 0x00FFFFFF] ?: 0) + 1
        }
        return byPage.map { (page, counts) -> PageMark(page, counts.values.sum(), topColors(counts)) }
    }

    /**
     * Ink as marks: [pages] maps a page index to one colour per stroke. One mark per
     * page, counting its strokes; empty and negative pages are dropped.
     */
    fun fromInkPages(pages: Map<Int, List<Int>>): List<PageMark> =
        pages.filter { (page, colors) -> colors.isNotEmpty() && page >= 0 }.toSortedMap()
            .map { (page, colors) ->
                val counts = mutableMapOf<Int, Int>()
                for (color in colors) {
                    val rgb = color and 0x00FFFFFF
                    counts[rgb] = (counts[rgb] ?: 0) + 1
                }
                // The count is strokes, not distinct colours. For example, red, red, blue gives
                // count 3 and colours [red, blue].
                PageMark(page, colors.size, topColors(counts))
            }

    /**
     * Union of two mark lists: marks on the same page add their counts, and the
     * colours of [rhs] join those of [lhs] up to [MAX_COLORS].
     */
    fun merging(lhs: List<PageMark>, rhs: List<PageMark>): List<PageMark> {
        val byPage = sortedMapOf<Int, PageMark>()
        // If a page appears more than once within lhs, only its last mark is kept.
        for (mark in lhs) byPage[mark.pageIndex] = mark
        for (mark in rhs) {
            byPage[mark.pageIndex] = byPage[mark.pageIndex]?.let { keep ->
                val colors = keep.colors.toMutableList()
                // The lhs colours keep their order and priority, and rhs colours only fill any
                // remaining slots.
                for (color in mark.colors) if (color !in colors && colors.size < MAX_COLORS) colors.add(color)
                keep.copy(
                    colors = colors,
                    count = keep.count + mark.count,
                )
            } ?: mark
        }
        return byPage.values.toList()
    }

    /**
     * Contiguous annotated pages collapse into one cluster with summed counts. The
     * colour union is capped at [MAX_COLORS].
     */
    fun clusters(marks: List<PageMark>): List<PageMarkCluster> {
        // Marks must be in ascending page order, as aggregate, fromInkPages and merging return
        // them. For example, pages 3, 4 and 6 give the clusters 3..4 and 6..6.
        val first = marks.firstOrNull() ?: return emptyList()
        val bands = mutableListOf<PageMarkCluster>()
        var start = first.pageIndex
        var end = first.pageIndex
        // This is a copy, so adding colours never changes the PageMark's own list.
        var colors = first.colors.toMutableList()
        var count = first.count
        for (mark in marks.drop(1)) {
            if (mark.pageIndex <= end + 1) {
                end = mark.pageIndex
                count += mark.count
                for (color in mark.colors) if (color !in colors && colors.size < MAX_COLORS) colors.add(color)
            } else {
                bands += PageMarkCluster(start, end, colors, count)
                start = mark.pageIndex
                end = mark.pageIndex
                // A fresh list is taken here because the previous one now belongs to the emitted
                // cluster and must not change.
                colors = mark.colors.toMutableList()
                count = mark.count
            }
        }
        bands += PageMarkCluster(start, end, colors, count)
        return bands
    }

    /** Nearest mark within [NEARBY_PAGES] of [focusPage]; the lower page wins ties. */
    fun nearby(marks: List<PageMark>, focusPage: Int): PageMark? =
        marks.filter { abs(it.pageIndex - focusPage) <= NEARBY_PAGES }
            .minWithOrNull(compareBy({ abs(it.pageIndex - focusPage) }, { it.pageIndex }))

    /** Page under a track x-offset. */
    fun pageAt(x: Float, width: Float, pageCount: Int): Int {
        // A width of zero or less would make the division meaningless, so page 0 is returned.
        if (pageCount <= 1 || width <= 0f) return 0
        // x is clamped to the track, so any offset past either end maps to the first or last page.
        // For example, x 60 on width 200 with 11 pages gives 0.3 × 10 = page 3.
        return ((x / width).coerceIn(0f, 1f) * (pageCount - 1)).roundToInt()
    }

    /** Horizontal offset of a page's dot. */
    fun xFor(page: Int, width: Float, pageCount: Int): Float {
        // A single page sits in the middle of the track.
        if (pageCount <= 1) return width / 2f
        // This is the inverse of pageAt. For example, page 3 of 11 on width 200 gives 60.
        return (page.toFloat() / (pageCount - 1)).coerceIn(0f, 1f) * width
    }

    /** Up to [MAX_COLORS] colours, most common first, ties ordered by red, green, blue; made opaque. */
    private fun topColors(counts: Map<Int, Int>): List<Int> =
        counts.entries
            .sortedWith(
                compareByDescending<Map.Entry<Int, Int>> { it.value }
                    .thenBy { (it.key shr 16) and 0xFF }
                    .thenBy { (it.key shr 8) and 0xFF }
                    .thenBy { it.key and 0xFF },
            )
            .take(MAX_COLORS)
            .map { (rgb, _) -> (0xFF000000L or rgb.toLong()).toInt() }
}
