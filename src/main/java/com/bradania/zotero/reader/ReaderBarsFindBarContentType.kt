/*
 * Gives every item the null content type; indexing still checks bounds.
 */
package com.bradania.zotero.reader

internal class ReaderBarsFindBarContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
