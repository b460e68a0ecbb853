package com.bradania.zotero.reader

/**
 * A two-pane spread: the page shown in each pane, with [focus] naming the focused pane.
 */
internal data class SplitPages(val left: Int, val right: Int, val focus: ReaderPane)
