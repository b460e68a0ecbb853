package com.bradania.zotero.reader

/** Maps a row index to the key of the item at that index. */
private class ItemKeyAt2<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
