package com.bradania.zotero.reader

/**
 * Where the translation's reading face sits relative to the paper.
 */
internal enum class ReadingFace { COLUMN, SIDE }
