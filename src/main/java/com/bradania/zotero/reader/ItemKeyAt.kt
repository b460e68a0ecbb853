package com.bradania.zotero.reader

/** Maps a row index to the key of the item at that index. */
private class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * No bounds check; an index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
