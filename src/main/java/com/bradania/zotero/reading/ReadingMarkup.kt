package com.bradania.zotero.reading

import com.bradania.zotero.annotations.AnnotationKind
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reader.ReaderController

/**
 * Builds a markup snapshot for the [start, end) slice of [item]'s text, or returns null when
 * the selection is empty or can't be resolved on the page.
 */
suspend fun readingMarkup(
    document: OpenPdfDocument,
    item: ReadingItem,
    block: SourceBlock,
    start: Int,
    end: Int,
): ReaderController.ReadingMarkup? {
    // An empty or reversed range is rejected before any page lookup.
    if (end <= start) return null
    val resolved = resolveSelection(document, block, start, end) ?: return null
    val (rects, byPage) = resolved
    val text = item.text ?: ""
    // Clamping keeps offsets past the text, or a null text, from throwing. The stored range below
    // stays unclamped.
    val selectedText = text.substring(
        start.coerceIn(0, text.length),
        end.coerceIn(0, text.length),
    ).trim()
    return ReaderController.ReadingMarkup(
        rects,
        selectedText,
        byPage,
        block.id,
        start..<end,
    )
}

/**
 * Ids of text-markup annotations whose block-local range overlaps any of [spans], in
 * first-seen order.
 */
fun readingOverlappingMarkupIds(
    spans: List<ReadingTextSpan>,
    items: Map<String, ReadingItem>,
    sources: Map<String, SourceBlock>,
    annotations: List<StoredHighlight>,
): List<String> {
    // distinctBy keeps the first annotation for each duplicated id.
    val markupById = annotations
        .filter { AnnotationKind.isTextMarkup(it.kind) }
        .distinctBy { it.id }
    if (markupById.isEmpty()) return emptyList()
    // Deduplicates ids found through several spans while keeping first-seen order.
    val found = LinkedHashSet<String>()
    spans.forEach { span ->
        val item = items[span.itemId] ?: return@forEach
        val block = sources[item.sourceBlockId] ?: return@forEach
        // markupRange is inclusive. A range of 5..9 against the span [10, 12) does not match.
        markupById.forEach { markup ->
            val range = block.markupRange(markup) ?: return@forEach
            // Ranges that only touch don't overlap; span ends are exclusive.
            if (range.first < span.end && range.last + 1 > span.start) found.add(markup.id)
        }
    }
    return found.toList()
}
