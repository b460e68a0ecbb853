package com.bradania.zotero.reader

/** Maps an index to the [contentType] of the item at that index in [items]. */
private class ItemContentTypeLookup<T>(private val contentType: (T) -> Any, private val items: List<T>) : (Int) -> Any? {
    /**
     * An out-of-range index throws before contentType runs; the result is never null.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
