package com.bradania.zotero.library

/* Default per-item function for the library list: yields null for every item. */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * As a key function, this gives every item the same null key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
