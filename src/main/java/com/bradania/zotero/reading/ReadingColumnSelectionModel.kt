/*
 * Flattens the text-bearing reading items into one global character space, with one separator slot
 * between entries, so that a selection held as two global offsets can be mapped back to ranges
 * within each item. Construction fixes the entries, the total length and an id lookup. slices does
 * the mapping by binary-searching the start entry with entryIndex and walking forward. spans, text
 * and pasteboardText are all built on slices.
 */
package com.bradania.zotero.reading

internal class ReadingColumnSelectionModel(items: List<ReadingItem>) {
    class Entry(
        val itemId: String,
        val item: Int,
        val text: String,
        val isReference: Boolean,
        val globalStart: Int
    ) {
        val globalEnd: Int get() = globalStart + text.length
    }

    val entries: List<Entry>
    val length: Int
    private val byItemId: Map<String, Entry>

    class Slice(val entry: Entry, val start: Int, val end: Int)

    init {
        val kept = ArrayList<Entry>()
        var slot = 0
        // index is the item's position in the full list, skipped items included, so Entry.item can
        // point back into items.
        items.forEachIndexed { index, item ->
            if (item.type !in TEXT_KINDS) return@forEachIndexed
            val text = item.text
            if (text.isNullOrEmpty()) return@forEachIndexed
            // One separator character between consecutive entries.
            if (kept.isNotEmpty()) slot += 1
            // E.g. items "ab" and "cde" get globalStart 0 and 3, and length becomes 6; offset 2 is
            // the separator and falls in no slice.
            kept.add(Entry(item.id, index, text, item.type == "reference", slot))
            slot += text.length
        }
        entries = kept
        length = slot
        // associateBy keeps the last entry when two items share an id.
        byItemId = kept.associateBy { it.itemId }
    }

    fun entry(itemId: String): Entry? = byItemId[itemId]

    fun clamp(offset: Int): Int = offset.coerceIn(0, length)

    /**
     * Largest index whose `globalStart` is `<= offset` (or 0 when the offset precedes every
     * entry). Returns null only when there are no entries.
     */
    fun entryIndex(offset: Int): Int? {
        if (entries.isEmpty()) return null
        var lo = 0
        var hi = entries.lastIndex
        while (lo < hi) {
            // Rounding mid up makes sure the range shrinks when hi = lo + 1; rounding down could
            // set lo = mid again and loop forever.
            val mid = (lo + hi + 1) / 2
            if (entries[mid].globalStart <= offset) lo = mid else hi = mid - 1
        }
        return lo
    }

    fun slices(start: Int, end: Int): List<Slice> {
        val out = ArrayList<Slice>()
        val index = entryIndex(start) ?: return out
        for (i in index until entries.size) {
            val entry = entries[i]
            if (entry.globalStart >= end) break
            val s = maxOf(start, entry.globalStart)
            val e = minOf(end, entry.globalEnd)
            // Slice bounds are local to the entry's text; a range that lies only on a separator,
            // or is empty, adds nothing.
            if (s < e) out.add(Slice(entry, s - entry.globalStart, e - entry.globalStart))
        }
        return out
    }

    fun spans(start: Int, end: Int): List<ReadingTextSpan> =
        slices(start, end).map { ReadingTextSpan(it.entry.itemId, it.start, it.end) }

    /**
     * Joins slices with a single newline whatever the item kind, unlike pasteboardText.
     */
    fun text(start: Int, end: Int): String =
        slices(start, end).joinToString("\n") { it.entry.text.substring(it.start, it.end) }

    /**
     * The string written to the clipboard. Consecutive reference items are separated by a
     * single newline; everything else by a blank line.
     */
    fun pasteboardText(start: Int, end: Int): String {
        val out = StringBuilder()
        var previousWasReference = false
        for (slice in slices(start, end)) {
            if (out.isNotEmpty()) {
                val separator = if (previousWasReference && slice.entry.isReference) "\n" else "\n\n"
                out.append(separator)
            }
            out.append(slice.entry.text, slice.start, slice.end)
            previousWasReference = slice.entry.isReference
        }
        return out.toString()
    }

    companion object {
        val TEXT_KINDS = setOf("heading", "paragraph", "reference")
    }
}
