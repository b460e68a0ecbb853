/*
 * A value type holding one block's id, type and optional text.
 */
package com.bradania.zotero.reading

/**
 * Text may be null, and continuesIntoNext is false unless set.
 */
data class ReadAloudBlock(val id: String, val type: String, val text: String?, val continuesIntoNext: Boolean = false)
