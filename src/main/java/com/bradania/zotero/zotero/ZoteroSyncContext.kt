/*
 * Carries one sync's client, keys and file hash; documentId uses itemKey, else attachmentKey.
 */
package com.bradania.zotero.zotero

data class ZoteroSyncContext(
    val client: ZoteroClient,
    val itemKey: String?,
    val attachmentKey: String,
    val filehash: String,
    val groupId: String? = null,
) {
    val documentId: String get() = itemKey ?: attachmentKey
}
