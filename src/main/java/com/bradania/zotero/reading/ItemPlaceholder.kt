package com.bradania.zotero.reading

/**
 * Content type of each row: none.
 */
class ItemPlaceholder(private val items: List<ReadingItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, though every row gets null.
        items[index]
        return null
    }
}
