package com.bradania.zotero.zotero

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ZoteroClient(
    private val transport: ZoteroTransport,
) {

    suspend fun fetchItem(key: String, groupId: String): ItemResponse =
        parseItem(transport.getObject("${lib(groupId)}/items/$key"))

    suspend fun childItems(
        itemKey: String,
        itemType: String?,
        groupId: String,
    ): List<ItemResponse> = childListing(itemKey, itemType, groupId).items

    /** All child items under [itemKey], optionally narrowed to one [itemType]. */
    suspend fun childListing(
        itemKey: String,
        itemType: String?,
        groupId: String,
    ): ChildListing {
        // A null [itemType] adds no parameter, so every child type is listed.
        val pages = transport.getAllPages(
            "${lib(groupId)}/items/$itemKey/children",
            listOfNotNull(itemType?.let { "itemType" to it }),
        )
        return ChildListing(pages.items.map { parseItem(it) }, pages.answeredByNearer)
    }

    /** Which of [keys] this library holds, by key. One query for the page, not one per item. */
    suspend fun heldKeys(keys: List<String>, groupId: String): HeldKeys {
        // All keys go in one comma-joined itemKey parameter, and duplicates collapse in the result
        // set.
        val pages = transport.getAllPages(
            "${lib(groupId)}/items",
            listOf(
                "itemKey" to keys.joinToString(","),
                "format" to "json",
            ),
        )
        // Items without a key are skipped.
        val held = pages.items.mapNotNull { it.optString("key").ifEmpty { null } }.toSet()
        return HeldKeys(held, pages.answeredByNearer)
    }

    /** One `/items?itemType=annotation` page, sorted oldest-first by date added. */
    suspend fun annotationPage(groupId: String, start: Int, limit: Int): AnnotationPage {
        // An ascending dateAdded sort puts newly added annotations after existing ones, so earlier
        // start offsets keep pointing at the same items.
        val (annotations, reply) = transport.getArray(
            "${lib(groupId)}/items",
            listOf(
                "itemType" to "annotation",
                "sort" to "dateAdded",
                "direction" to "asc",
                "limit" to limit.toString(),
                "start" to start.toString(),
            ),
        )
        // The total lets the caller step through pages; with limit 50 and a total of 120, pages
        // start at 0, 50 and 100.
        return AnnotationPage(annotations.map { parseListedAnnotation(it) }, reply.totalResults)
    }

    /** Attachments carrying [tag]. */
    suspend fun searchAttachments(tag: String, groupId: String): List<ItemResponse> =
        transport.getAllPages(
            "${lib(groupId)}/items",
            listOf(
                "itemType" to "attachment",
                "tag" to tag,
            ),
        ).items.map { parseItem(it) }

    // region ---------------------------------------------------------------------------------- Writes

    /** Creates [writes] in one POST and returns the keys the server assigned to them. */
    suspend fun createItems(writes: List<JSONObject>, groupId: String): List<String> {
        val reply = transport.request(
            "POST",
            "${lib(groupId)}/items",
            body = jsonBody(JSONArray(writes)),
        )
        val response = try {
            JSONObject(reply.body)
        } catch (e: JSONException) {
            // A reply body that is not a JSON object surfaces as a decoding error.
            throw ZoteroDecodingException("items: ${e.message}")
        }
        return createdKeys(response, writes.size)
    }

    /**
     * Patches one item, guarded by [version]. Returns the library version the reply reports,
     * or [version] when the reply carries none.
     */
    suspend fun patchItem(key: String, patch: JSONObject, version: Int, groupId: String): Int {
        // The Zotero API refuses this write when the item has changed since [version], so a stale
        // edit is not applied over a newer one.
        val reply = transport.request(
            "PATCH",
            "${lib(groupId)}/items/$key",
            body = jsonBody(patch),
            headers = mapOf("If-Unmodified-Since-Version" to version.toString()),
        )
        // A reply without a library version falls back to the caller's [version] rather than
        // failing.
        return reply.libraryVersion ?: version
    }

    // endregion
}
