package com.bradania.zotero.similar

/**
 * Always returns null, whatever value it is given.
 */
object SimilarItemNullKey : (Any?) -> Void? {
    override fun invoke(value: Any?): Void? {
        return null
    }
}
