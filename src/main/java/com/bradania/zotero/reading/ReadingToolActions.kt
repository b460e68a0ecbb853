package com.bradania.zotero.reading

/** Callbacks the reading tools route to. [markSelection] reports whether the
 * given selection was marked. */
class ReadingToolActions(
    val openPalette: () -> Unit,
    val toggleSearch: () -> Unit,
    val openOutline: () -> Unit,
    val markSelection: (String) -> Boolean,
)
