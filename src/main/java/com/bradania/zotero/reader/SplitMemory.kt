package com.bradania.zotero.reader

/**
 * What reopening a split turns on: which pane was focused, and what the
 * other was showing.
 */
data class SplitMemory(val focus: ReaderPane, val companionPage: Int)
