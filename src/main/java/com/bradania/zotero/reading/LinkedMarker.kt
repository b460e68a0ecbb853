package com.bradania.zotero.reading

/** A marker rect on a page, linked to an entry block by its id. */
data class LinkedMarker(
    val pageIndex: Int,
    val left: Float,
    val bottom: Float,
    val right: Float,
    val top: Float,
    val entryBlockId: String,
) {
    /**
     * This is positive only when top lies above bottom.
     */
    val height: Float get() = top - bottom
    val midY: Float get() = (top + bottom) / 2f
}
