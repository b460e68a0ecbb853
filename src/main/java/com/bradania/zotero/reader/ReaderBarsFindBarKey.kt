/*
 * Derives each lazy-list key from the index and its item.
 */
package com.bradania.zotero.reader

internal class ReaderBarsFindBarKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
