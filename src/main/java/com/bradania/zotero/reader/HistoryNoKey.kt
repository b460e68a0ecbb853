/*
 * Key function that returns null for every item it receives.
 */
package com.bradania.zotero.reader

internal object HistoryNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
