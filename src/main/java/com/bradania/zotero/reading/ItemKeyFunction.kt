/*
 * Wraps a key function so that callers pass only an index into the items.
 */
package com.bradania.zotero.reading

class ItemKeyFunction(
    private val key: (index: Int, Any) -> Any,
    private val items: List<ReadingItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
