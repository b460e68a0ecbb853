package com.bradania.zotero.filesync

/** A linked file's size and modification time. */
data class LinkedFileStat(
    val size: Long,
    val mtimeMs: Long,
)
