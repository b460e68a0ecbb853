/*
 * Maps an index to key(index, items[index]); an out-of-range index throws.
 */
package com.bradania.zotero.manuscript

internal class IndexedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
