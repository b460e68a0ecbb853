package com.bradania.zotero.reader

// Lambda class: key lambda for outline list
class OutlineListKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key function receives both the position and the item at that position.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
