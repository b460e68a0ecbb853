/*
 * Maps an index to the key computed for its item in items.
 */
package com.bradania.zotero.ai

private class NoteOrganizeItemKeyAtUnplaced(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
