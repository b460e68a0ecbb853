package com.bradania.zotero.reading

/**
 * Groups of overlaid line indices on a page.
 *
 * [twins] — copies of one printed line.
 *
 * [shadows] — overprinted lines.
 *
 * [spared] — overlaps that are kept.
 */
data class OverlaidLines(
    val twins: List<Set<Int>>,
    val shadows: List<Set<Int>>,
    val spared: List<Set<Int>>,
)
