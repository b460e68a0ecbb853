package com.bradania.zotero.manuscript

internal class IndexedItemReader(private val items: List<Any>) : (Int) -> Any? {
    // No content type: the item is only looked up, and null is returned.
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, though the value is discarded.
        items[index]
        return null
    }
}
