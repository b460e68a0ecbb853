package com.bradania.zotero.reading

/**
 * The identity of a list entry: its kind and its number.
 */
data class EntryLabel(val kind: Int, val number: Int)
