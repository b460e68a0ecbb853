package com.bradania.zotero.reader

/** Maps a row index to the content type of the item at that index. */
private class ItemTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * A null content type passes through; an out-of-range index throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
