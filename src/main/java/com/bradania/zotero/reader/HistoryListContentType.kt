package com.bradania.zotero.reader

// Lambda class: contentType lambda for history rows
class HistoryListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the item at position i before applying contentType, so an index outside items
     * throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
