/*
 * Adapts SwiftText.isWhitespaceOrNewline into an (Int) -> Boolean function over indices.
 */
package com.bradania.zotero.reading

internal class WhitespaceOrNewlineCheck(private val receiver: SwiftText) : (Int) -> Boolean {
    override fun invoke(index: Int): Boolean = receiver.isWhitespaceOrNewline(index)
}
