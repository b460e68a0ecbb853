/*
 * Yields the first read-aloud span that matches this item as an end-exclusive range, or null when
 * no span matches.
 */
package com.bradania.zotero.reading

internal class SpokenRangeProvider(
    private val readAloud: ReadAloudController?,
    private val item: ReadingItem,
) : () -> IntRange? {
    override fun invoke(): IntRange? {
        val current = readAloud?.current
        return current?.spans?.firstOrNull { it.blockId == item.id }?.let { it.start until it.end }
    }
}
