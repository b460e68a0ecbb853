package com.bradania.zotero.zotero

import org.json.JSONObject

class ZoteroClient(private val transport: ZoteroTransport) {



    // MARK: - Writes

    // Patch an item, retrying once on a version conflict; returns the refreshed item.
    suspend fun patchItemRetrying(key: String, patch: JSONObject, groupId: String?): ItemResponse {
        patchWithVersionRetry(key, groupId) { patch }
        return fetchItem(key, groupId)
    }

    // Fetches the current version, builds the patch from it and applies it.
    // A null patch means nothing to write. On a version conflict the item is
    // fetched again and the patch retried once; a second conflict is rethrown.
    private suspend fun patchWithVersionRetry(
        key: String, groupId: String?, build: (ItemResponse) -> JSONObject?,
    ) {
        var attempt = 0
        while (true) {
            val current = fetchItem(key, groupId)
            // The patch is rebuilt from the freshly fetched item on every attempt, so a retry
            // writes against the latest version, not the stale one.
            val patch = build(current) ?: return
            try {
                patchItem(key, patch, current.version, groupId)
                return
            } catch (e: ZoteroConflictException) {
                // The first conflict retries and the second is rethrown, so at most two PATCH
                // requests are sent.
                if (attempt > 0) throw e
                attempt++
            }
        }
    }

    // Deletes an item at the given version; an item that is already gone is ignored.
    suspend fun deleteItem(key: String, version: Int, groupId: String?) {
        try {
            // The version header makes the delete conditional. Only not-found is swallowed, and
            // any other failure propagates.
            transport.request(
                "DELETE", "${lib(groupId)}/items/$key",
                headers = mapOf("If-Unmodified-Since-Version" to version.toString()),
            )
        } catch (e: ZoteroNotFoundException) {
            // Already deleted: nothing to do.
        }
    }

    // Uploads an item's file; the old MD5 is normalized before the upload.
    suspend fun uploadItemFile(
        itemKey: String, filename: String, contentType: String,
        data: ByteArray, oldMd5: String, groupId: String?, onStage: ((String) -> Unit)? = null,
    ): String = ZoteroFileTransfer.upload(
        transport, "${lib(groupId)}/items/$itemKey/file",
        filename, contentType, data, normalizedMd5(oldMd5), onStage,
    )

    // Create/update a note via the generic write API. A note is a synced item
    // like any other.
    suspend fun createNote(html: String, parentItemKey: String?, groupId: String): String {
        val noteItem = JSONObject().put("itemType", "note").put("note", html).apply {
            if (parentItemKey != null) put("parentItem", parentItemKey)
        }
        // An empty key list means the server created nothing, so it is treated as a decoding
        // failure.
        return createItems(listOf(noteItem), groupId).firstOrNull()
            ?: throw ZoteroDecodingException("Note create returned no key")
    }

    suspend fun updateNote(key: String, html: String, groupId: String) {
        // The note body ignores the fetched item, so on a retry this html overwrites whatever
        // changed in between.
        patchWithVersionRetry(key, groupId) { JSONObject().put("note", html) }
    }
    // MARK: - My Library note

    // Current version of a My-Library note; null = 404/trashed.
    suspend fun myLibraryItemVersion(key: String): Int? {
        val item = try { fetchItem(key, null) } catch (e: ZoteroNotFoundException) { return null }
        if (isTrashed(item.data)) return null
        return item.version
    }

    // Version and live content of a My-Library note; null = 404/trashed.
    suspend fun myLibraryNote(key: String): Pair<Int, String>? {
        val item = try { fetchItem(key, null) } catch (e: ZoteroNotFoundException) { return null }
        if (isTrashed(item.data)) return null
        // optString yields an empty string when the item has no note field.
        return item.version to item.data.optString("note")
    }

    // Create an unlinked My-Library note; returns its key and version.
    suspend fun createStandaloneNote(html: String): Pair<String, Int> {
        val note = JSONObject().put("itemType", "note").put("note", html)
        return createItem(note, null)
    }

    // Replace a My-Library note via version patch; returns the new version,
    // or null if the note is gone or trashed.
    suspend fun replaceMyLibraryNote(key: String, html: String, version: Int): Int? {
        // This is sent once with no conflict retry. The new version is then read back, and a trash
        // between the two calls yields null.
        patchItem(key, JSONObject().put("note", html), version, null)
        return myLibraryItemVersion(key)
    }

}
