package com.bradania.zotero.reading

/** A range of text, from [start] to [end], within the item identified by [itemId]. */
data class ReadingTextSpan(
    val itemId: String,
    val start: Int,
    val end: Int,
)
