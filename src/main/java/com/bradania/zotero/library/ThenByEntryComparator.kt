package com.bradania.zotero.library

/** Breaks ties of [first] by comparing the map entries' string keys with [second]. */
internal class ThenByEntryComparator<T>(
    private val first: Comparator<T>,
    private val second: java.util.Comparator<String>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val byFirst = first.compare(a, b)
        if (byFirst != 0) {
            return byFirst
        }
        // Reached only on a tie. T must be a Map.Entry with String keys, or this cast throws.
        return second.compare((a as Map.Entry<String, *>).key, (b as Map.Entry<String, *>).key)
    }
}
