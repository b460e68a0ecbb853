/*
 * Read-only holder of text, pages, block id, range and page; compared by reference only, not being
 * a data class.
 */
package com.bradania.zotero.reading

internal class ReadingThemeCapture(
    val text: String,
    val pages: List<Int>,
    val blockId: String,
    val range: IntRange,
    val page: Int,
)
