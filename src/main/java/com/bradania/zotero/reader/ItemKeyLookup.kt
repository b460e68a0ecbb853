package com.bradania.zotero.reader

/** Maps an index to the [key] of the item at that index in [items]. */
private class ItemKeyLookup<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key is called.
     */
    override fun invoke(index: Int) = key(items[index])
}
