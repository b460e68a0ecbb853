package com.bradania.zotero.reader

/** One structure entry: its id, with an optional title and method. */
data class StructureEntry(val id: String, val title: String?, val method: String?)
