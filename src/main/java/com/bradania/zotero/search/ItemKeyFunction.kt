package com.bradania.zotero.search

// Lazy list key provider: hands each item with its index to the key lambda.
internal class ItemKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * An index outside items throws before the key lambda runs.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
