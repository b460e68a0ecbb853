package com.bradania.zotero.similar

class SimilarItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same lookup as the key, but the item is passed to contentType.
     */
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
