package com.bradania.zotero.reader

import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.cite.styles.CiteLocator
import com.bradania.zotero.reading.ReadingText

/**
 * A quoted excerpt plus the source page indices it came from.
 */
data class QuotedPassage(
    val text: String,
    val pages: List<Int>,
    val labels: PageLabels = PageLabels.NONE,
) {
    /** The passage followed by its page reference. */
    val withPage: String get() = ReadingText.citation(text, pages, labels)

    /** The page locator parsed from the labels' citation of the passage's pages. */
    val locator: CiteLocator? get() = CiteLocator.parse(labels.citation(pages))

    companion object {
        /**
         * The quote back from merged highlight rows. Null for a sticky note, missing or blank
         * text, or no rows.
         */
        fun ofMarkup(rows: List<StoredHighlight>, labels: PageLabels): QuotedPassage? {
            // Only the first row decides the kind and the text; later rows add only their pages.
            val first = rows.firstOrNull() ?: return null
            if (first.kind == "sticky_note") return null
            val text = first.displayText?.takeIf { it.isNotBlank() } ?: return null
            // Pages are deduplicated and sorted, so rows on pages 3, 1, 3 give [1, 3].
            return QuotedPassage(text, rows.map { it.pageIndex }.distinct().sorted(), labels)
        }
    }
}
