package com.bradania.zotero.reading

/**
 * Learned running-head and running-foot bands, with the pages they recur on
 * and the rows seen in them.
 */
data class MarginBands(
    val head: Float? = null,
    val foot: Float? = null,
    val headPages: Set<Int> = emptySet(),
    val footPages: Set<Int> = emptySet(),
    val rows: List<Row> = emptyList(),
) {
    data class Row(val top: Float, val pages: Int, val text: String, val atHead: Boolean)

    /**
     * Either band being set counts as learned. The page sets and rows are not checked.
     */
    val isLearned: Boolean get() = head != null || foot != null

    companion object {
        /** Band knowledge with nothing learned. */
        val FIXED: MarginBands = MarginBands()
    }
}
