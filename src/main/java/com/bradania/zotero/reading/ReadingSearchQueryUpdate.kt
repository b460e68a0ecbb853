/*
 * Adapts the search state's query update into a callback that takes one string.
 */
package com.bradania.zotero.reading

internal class ReadingSearchQueryUpdate(private val search: ReadingSearchState) : (String) -> Unit {
    override fun invoke(query: String) = search.updateQuery(query)
}
