package com.bradania.zotero.reader

/**
 * A band in the reader's side gutter: its title, whether it is lifted, the
 * reorder callbacks it hands out, and the swap action.
 */
class ReadingSideBand(
    val title: String,
    val lifted: Boolean,
    val callbacks: () -> ReorderCallbacks,
    val onSwap: () -> Unit,
)
