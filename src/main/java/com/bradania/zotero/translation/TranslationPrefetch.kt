package com.bradania.zotero.translation

/** Page orders for translating around where the reader is. */
object TranslationPrefetch {
    /** Pages translated behind the visible ones. */
    const val BEHIND = 1
    /** Pages translated ahead of the visible ones. */
    const val AHEAD = 3

    /** Every page, starting after [anchor] and wrapping round to it; from the first page when [anchor] is null. */
    fun order(count: Int, anchor: Int?): List<Int> {
        if (count <= 0) return emptyList()
        // With count 5 and anchor 2, here is 3, giving [3, 4, 0, 1, 2]. A null anchor gives here
        // 0. An anchor at or past the last page clamps to count, giving 0 until count.
        val here = ((anchor ?: -1) + 1).coerceIn(0, count)
        return (here until count) + (0 until here)
    }

    /** The visible pages first, then up to [AHEAD] pages in the reading direction, then [BEHIND] page against it. */
    fun visibleFirst(count: Int, visible: IntRange, forward: Boolean = true): List<Int> {
        if (count <= 0) return emptyList()
        val shown = visible.filter { it in 0 until count }
        // A visible range lying wholly outside the document yields nothing, not even pages ahead.
        val first = shown.firstOrNull() ?: return emptyList()
        // The reading direction first.
        val lookAhead = if (forward) (shown.last() + 1..shown.last() + AHEAD)
            else (shown.first() - AHEAD until shown.first()).reversed()
        // Then the page just behind.
        val nearBack = if (forward) (shown.first() - BEHIND until shown.first()).reversed()
            else (shown.last() + 1..shown.last() + BEHIND)
        // With count 10 and visible 4..5, forward gives [4, 5, 6, 7, 8, 3] and backward gives [4,
        // 5, 3, 2, 1, 6]. distinct keeps the first occurrence.
        return (shown + lookAhead.filter { it in 0 until count } + nearBack.filter { it in 0 until count })
            .distinct()
    }

    /** The device's power source. */
    enum class Power { MAINS, BATTERY, UNKNOWN }
}
