package com.bradania.zotero.reading

/** One style's footprint in the whole document, and how it is being read. */
data class Style(
    val key: StyleKey,
    val lines: Int,
    val characters: Int,
    val pages: Int,
    val role: StyleRole,
    /** Present when the style reads as a heading level. */
    val headingLevel: Int? = null,
)
