package com.bradania.zotero.reading

import com.bradania.zotero.reader.PageLabels

/**
 * Pure operations on collected reading text.
 */
object ReadingText {
    /**
     * The zero-based pages a set of selected characters falls on, without duplicates and in
     * ascending order. Falls back to the item's source page when no PDF ranges are known.
     */
    fun pages(
        spans: List<ReadingTextSpan>,
        items: Map<String, ReadingItem>,
        sources: Map<String, SourceBlock>,
    ): List<Int> = spans.flatMap { span ->
        val item = items[span.itemId] ?: return@flatMap emptyList()
        val block = sources[item.sourceBlockId]
        // An unknown block or empty ranges fall back to the item's page. sourcePage is one-based,
        // so 1 is subtracted.
        val pdfRanges = block?.pdfRanges(span.start, span.end)
            ?.map { it.first }?.takeIf { it.isNotEmpty() }
            ?: return@flatMap listOf(item.sourcePage - 1)
        pdfRanges
    }.distinct().sorted()

    /**
     * A quoted passage for the clipboard, followed by its location in parentheses when [labels]
     * can name one for [pages].
     */
    fun citation(text: String, pages: List<Int>, labels: PageLabels = PageLabels.NONE): String {
        val quoted = "“${text.trim()}”"
        // With no label for these pages the quote goes out alone, without empty parentheses.
        val location = labels.citation(pages) ?: return quoted
        return "$quoted ($location)"
    }
}
