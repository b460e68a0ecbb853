package com.bradania.zotero.zotero

import com.bradania.zotero.library.CatalogChanges
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

class ZoteroClient(
    private val transport: ZoteroTransport,
) {
    /**
     * One sync round-trip, run concurrently: the version-limited item page, the changed collections
     * and the tombstones. The item page is always a single page (`limit` 50). Underfetching is
     * detected by comparing the size of the response body to the `Total-Results` header
     * (`totalResults`).
     */
    suspend fun catalogChanges(version: Int, groupId: String?): CatalogChanges {
        val lib = lib(groupId)
        // If any of the three fetches throws, the scope cancels the others and rethrows.
        return coroutineScope {
            // Collections and tombstones start first so they overlap the item page request.
            val collectionsDeferred = async { catalogCollections(lib, version) }
            val deletedDeferred = async { catalogDeleted(lib, version) }

            // One page, not getAllPages; `format=json` asks for plain JSON items.
            // includeTrashed=1 pulls the trash in too.
            val (itemsJson, itemsReply) = transport.getArray(
                "$lib/items",
                listOf("since" to version.toString(), "itemType" to "-annotation", "includeTrashed" to "1", "format" to "json", "limit" to "50"),
            )

            val deleted = deletedDeferred.await()
            val items = itemsJson.map(::parseItem)
            // Total-Results above the body size means more changed items than this one page holds:
            // a header of 120 against 50 items sets the flag, and a missing header falls back to
            // the body size, so it stays false. Blank tombstone keys are dropped and duplicates
            // collapse in the set.
            CatalogChanges(
                items.count(::showsInCatalog),
                (itemsReply.totalResults ?: itemsJson.size) > itemsJson.size,
                collectionsDeferred.await().length() > 0 || (deleted.optJSONArray("collections")?.length() ?: 0) > 0,
                deleted.optJSONArray("items")?.let { arr ->
                    List(arr.length()) { arr.optString(it) }.filter(String::isNotEmpty).toSet()
                } ?: emptySet(),
            )
        }
    }

    /**
     * The trash as delete candidates, cross-checked against the attachments elsewhere in the
     * library. The two fetches are independent, so they run concurrently.
     */
    suspend fun trashedDocuments(groupId: String?): List<RemoteDocument> {
        val lib = lib(groupId)
        return coroutineScope {
            val liveAttachmentsDeferred = async { trashAttachments(lib) }
            val trash = transport.getAllPages("$lib/items/trash", listOf("format" to "json")).items.map(::parseItem)
            val liveAttachments = liveAttachmentsDeferred.await().items.map(::parseItem)
            trashListing(trash, liveAttachments, groupId)
        }
    }

    /** All groups of the current user. */
    suspend fun groups(): List<RemoteGroup> =
        transport.getAllPages("/users/${getUserId()}/groups").items.mapNotNull { o ->
            val groupId = o.opt("id")?.toString()?.takeIf(String::isNotBlank) ?: return@mapNotNull null
            // Without a data object the name falls back to "(group)" and the type to null.
            val data = o.optJSONObject("data") ?: JSONObject()
            RemoteGroup(groupId, data.optString("name").ifBlank { "(group)" }, data.optString("type").takeIf(String::isNotBlank))
        }

    /** Every live collection of the library. */
    suspend fun folders(groupId: String?): List<RemoteFolder> =
        liveFolders(transport.getAllPages("${lib(groupId)}/collections").items)

    /** Single collection fetch, null if it isn't found. */
    suspend fun fetchCollection(key: String, groupId: String?): RemoteFolder? = try {
        parseCollectionWithTrash(transport.getObject("${lib(groupId)}/collections/$key"))
    } catch (_: ZoteroNotFoundException) {
        // Only not-found maps to null; other transport errors propagate.
        null
    }

    companion object
}
