package com.bradania.zotero.zotero

/**
 * Zotero account credentials: API key, user id and username.
 */
data class ZoteroCredentials(
    val apiKey: String,
    val userId: String,
    val username: String,
)
