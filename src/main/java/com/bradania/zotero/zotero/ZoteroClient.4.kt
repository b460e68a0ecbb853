package com.bradania.zotero.zotero

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ZoteroClient(
    private val transport: ZoteroTransport,
) {

    // ---- Folders ------------------------------------------------------------

    /**
     * Create a Zotero collection and return the parsed identity with its server version.
     *
     * With `groupId` the collection lives in the group library; absent, in the personal
     * library. The version comes from the response (`successful.0.version`, falling back to
     * the reply's library version).
     */
    suspend fun createFolder(
        name: String,
        parentId: String?,
        groupId: String?,
    ): RemoteFolder {
        val requestBody = jsonBody(
            JSONArray()
                .put(JSONObject().put("name", name).put("parentCollection", parentId ?: false))
        )
        val response = transport.request(
            method = "POST",
            path = "${lib(groupId)}/collections",
            body = requestBody,
        )
        // A JSONException is rethrown as ZoteroDecodingException, so callers get one decoding
        // error type for a malformed reply.
        val json = try {
            JSONObject(response.body)
        } catch (t: JSONException) {
            throw ZoteroDecodingException("collections: ${t.message}")
        }
        // Only one collection is posted, so only the first key is used; no key at all is a
        // decoding failure.
        val id = createdKeys(json, 1).firstOrNull()
            ?: throw ZoteroDecodingException("Collection create returned no key")
        // Prefer the positive per-entry `version`, then the reply's library version, else 0.
        val version = json.optJSONObject("successful")
            ?.optJSONObject("0")
            ?.optInt("version", 0)
            ?.takeIf { it > 0 }
            ?: response.libraryVersion
            ?: 0
        return RemoteFolder(
            id = id,
            name = name,
            parentFolderId = parentId,
            version = version,
        )
    }

    /** Add a document itemKey to a folder (no-op if already present). */
    suspend fun addDocumentToFolder(folderId: String, itemKey: String, groupId: String?) {
        // optString gives "" for entries that are not strings, and those are filtered out so they
        // are not written back.
        patchWithVersionRetry(itemKey, groupId) { item ->
            val current = item.data.optJSONArray("collections")
                ?.let { arr -> (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() } }
                ?: emptyList()
            if (folderId in current) {
                null // already a member — nothing to do
            } else {
                // The whole existing list is sent with folderId appended, so the item keeps its
                // other folder memberships.
                JSONObject().put("collections", JSONArray(current + folderId))
            }
        }
    }

    /**
     * Remove a document itemKey from a folder. Idempotent: removing a key that is already
     * absent is a no-op, and a missing item is treated as success.
     */
    suspend fun removeDocumentFromFolder(folderId: String, itemKey: String, groupId: String?) {
        try {
            patchWithVersionRetry(itemKey, groupId) { item ->
                val current = item.data.optJSONArray("collections")
                    ?.let { arr -> (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() } }
                    ?: emptyList()
                if (folderId !in current) null // already absent — nothing to do
                else JSONObject().put("collections", JSONArray(current.filter { it != folderId }))
            }
        } catch (t: ZoteroNotFoundException) {
            // The item no longer exists, so it is not in the folder either.
        }
    }

    // ---- Trash / delete ------------------------------------------------------

    /** Move an item to the Zotero trash (optimistic-locked PATCH `{deleted: 1}`). */
    suspend fun moveToTrash(itemKey: String, groupId: String?) {
        patchWithVersionRetry(itemKey, groupId) { JSONObject().put("deleted", 1) }
    }

    /**
     * Restore an item from Zotero trash (optimistic-locked PATCH `{deleted: 0}`).
     * Unlike [removeDocumentFromFolder] this does not swallow [ZoteroNotFoundException].
     */
    suspend fun restoreFromTrash(itemKey: String, groupId: String?) {
        patchWithVersionRetry(itemKey, groupId) { JSONObject().put("deleted", 0) }
    }

    /** Permanently delete a single item (uses current item version). */
    suspend fun deleteItemPermanently(itemKey: String, groupId: String?) {
        // The item is read first to get its current version for the delete.
        val freshItem = try {
            fetchItem(itemKey, groupId)
        } catch (t: ZoteroNotFoundException) {
            // Already gone — treat as success.
            return
        }
        deleteItem(itemKey, freshItem.version, groupId)
    }

}
