package com.bradania.zotero.widget

/**
 * One row of the "Continue reading" widget list: a recently opened paper with its title, reading
 * position and the link that opens it (see [ContinueReadingFeedBuilder]).
 */
data class ContinueReadingEntry(
    val id: String,
    val title: String,
    /** 1-based reading-order page. */
    val page: Int,
    /** Total pages, `0` when unknown. */
    val pageCount: Int,
    /** When the paper was last opened, epoch millis — the order the list is shown in. */
    val openedAt: Long,
    /** Opener link with the reading position. */
    val link: String,
) {
    /** Whether [page] lies within a known page range. */
    val showsPage: Boolean get() = pageCount > 0 && page in 1..pageCount
    /**
     * Fraction of the paper read, e.g. page 3 of 12 gives 0.25. It is 0 when the page count is
     * unknown or the page is out of range, so there is never a division by zero.
     */
    val progress: Float get() = if (showsPage) page.toFloat() / pageCount else 0f
}
