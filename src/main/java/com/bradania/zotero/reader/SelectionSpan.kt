package com.bradania.zotero.reader

/**
 * A character range on one page. [runs] are its segments; [of] builds [range] as their hull,
 * from the first run's start to the last run's end.
 */
data class SelectionSpan(val pageIndex: Int, val range: IntRange, val runs: List<IntRange> = listOf(range)) {
    companion object {
        fun of(page: Int, runs: List<IntRange>) =
            SelectionSpan(page, runs.first().first..runs.last().last, runs)
    }
}
