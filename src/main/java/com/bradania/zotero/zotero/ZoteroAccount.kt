package com.bradania.zotero.zotero

/** A Zotero account with when it was added and last used. */
data class ZoteroAccount(
    val id: String,
    val displayName: String,
    val addedAt: Long,
    val lastUsedAt: Long
)
