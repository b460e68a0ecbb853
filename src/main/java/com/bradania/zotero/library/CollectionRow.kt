package com.bradania.zotero.library

/** A collection row with its depth in the collection hierarchy. */
internal data class CollectionRow(val id: String, val name: String, val depth: Int)
