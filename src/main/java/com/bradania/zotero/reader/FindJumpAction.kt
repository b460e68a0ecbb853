/*
 * Binds one find-match index to the model as a no-argument callback.
 */
package com.bradania.zotero.reader

/** One find-bar jump target. */
internal class FindJumpAction(private val model: ReaderFindModel, private val index: Int) : () -> Unit {
    override fun invoke() = model.jumpTo(index)
}
