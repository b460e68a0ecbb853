package com.bradania.zotero.reading

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * All mutable state behind the search system: the draft text, the submitted query, the resulting
 * hits and the current result pointer.
 */
class ReadingSearchState {
    /**
     * Only this class writes these. Callers change them through updateQuery, submit, step, onItems
     * and clear.
     */
    var query by mutableStateOf("")
        private set
    var submitted by mutableStateOf("")
        private set
    var hits by mutableStateOf<List<ReadingSearch.Hit>>(emptyList())
        private set
    var index by mutableIntStateOf(0)
        private set

    /** The result the user is currently on, or null when there are no hits. */
    val current: ReadingSearch.Hit? get() = hits.getOrNull(index)

    /** Hits grouped by the item they fall in. */
    val hitsByItem: Map<Int, List<ReadingSearch.Hit>> by derivedStateOf { hits.groupBy { it.itemIndex } }

    fun updateQuery(text: String) {
        query = text
        // Blanking the draft also drops the submitted search, so a later query equal to the old
        // one searches afresh instead of stepping.
        if (text.isBlank()) dropHits()
    }

    /**
     * Submit the current [query]. Pressing Enter again on the *same* query steps to the next hit
     * wrapping around; a new query searches from scratch on the first hit. [onSearched] receives
     * the trimmed query and its hit count so the caller can post its announcement.
     *
     * @return the hit the caller should scroll to, or null when nothing should move.
     */
    fun submit(
        items: List<ReadingItem>,
        onSearched: (query: String, count: Int) -> Unit = { _, _ -> },
    ): ReadingSearch.Hit? {
        val term = query.trim()
        if (term.isEmpty()) return null
        // A repeat needs hits. Re-submitting a query that found nothing searches again and calls
        // onSearched again.
        val repeat = term == submitted && hits.isNotEmpty()
        // Repeating the same query steps to the next hit, wrapping after the last.
        if (repeat) return step(1)
        submitted = term
        hits = ReadingSearch.hits(term, items)
        index = 0
        onSearched(term, hits.size)
        return hits.firstOrNull()
    }

    /**
     * Jump [delta] hits, wrapping around at either end. Returns the hit the caller should reveal,
     * or null when there is no search to step through.
     */
    fun step(delta: Int): ReadingSearch.Hit? {
        if (hits.isEmpty()) return null
        // floorMod keeps the result in 0 until size even for negative delta: index 0, delta -1, 5
        // hits gives 4.
        index = Math.floorMod(index + delta, hits.size)
        return hits[index]
    }

    /**
     * The page changed its items. Recompute the hits of the submitted query against them, keeping
     * the current position within the new range.
     */
    fun onItems(items: List<ReadingItem>) {
        // Nothing submitted, nothing to recompute. A blank draft has already emptied submitted.
        if (submitted.isEmpty()) return
        hits = ReadingSearch.hits(submitted, items)
        // With no hits the upper bound would be -1, which coerceIn rejects. Raising it to 0 leaves
        // index 0 and current null.
        index = index.coerceIn(0, (hits.size - 1).coerceAtLeast(0))
    }

    fun clear() {
        query = ""
        dropHits()
    }

    private fun dropHits() {
        submitted = ""
        hits = emptyList()
        index = 0
    }
}
