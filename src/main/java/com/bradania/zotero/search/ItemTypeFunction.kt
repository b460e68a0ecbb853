package com.bradania.zotero.search

// Lazy list content type provider: every item gets the default (null) type.
internal class ItemTypeFunction(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        // Null gives every row the same content type, so any row's composition can be reused for
        // another.
        return null
    }
}
