package com.bradania.zotero.reader

/** Maps a row index to the content type of the item at that index. */
private class ItemTypeAt2<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * Returns whatever contentType yields, null included; index must be in range.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
