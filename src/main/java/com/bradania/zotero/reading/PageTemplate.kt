package com.bradania.zotero.reading

/** The measured text frame of an article, its column count and its page count. */
data class PageTemplate(val frame: Box, val columns: Int, val pages: Int)
