package com.bradania.zotero.library

/// Groups strings by themselves, so each distinct string is its own key.
class IterableGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    /**
     * Identity key, so eachCount() gives each distinct string's number of occurrences.
     */
    override fun keyOf(element: String): String = element
}
