package com.bradania.zotero.reading

/**
 * Reordering entries changes their ordinal and compareTo results.
 */
internal enum class ReadingToolMode { NONE, STICKY, AREA }
