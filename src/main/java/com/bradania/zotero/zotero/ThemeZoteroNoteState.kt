package com.bradania.zotero.zotero

/** Live state of a theme note: its version and its HTML. */
data class ThemeZoteroNoteState(
    val version: Int,
    val html: String
)
