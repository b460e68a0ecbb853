package com.bradania.zotero.pdf

/**
 * Tiny LRU of per-page char boxes, kept in access order. Holds at most three
 * pages and evicts only the least-recently-accessed one.
 */
internal class CharBoxesCache :
    LinkedHashMap<Int, FloatArray>(8, 0.75f, true) {

    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, FloatArray>?): Boolean {
        // Runs after each insert, so a fourth page evicts the least-recently-accessed one.
        return size > 3
    }
}
