package com.bradania.zotero.reader

/**
 * The left or right pane of the reader.
 */
enum class ReaderPane { LEFT, RIGHT }
