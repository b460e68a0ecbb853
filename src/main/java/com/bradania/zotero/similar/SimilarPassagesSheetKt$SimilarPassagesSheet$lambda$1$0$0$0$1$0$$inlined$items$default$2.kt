package com.bradania.zotero.similar

class SimilarItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The item at index is passed to key; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
