package com.bradania.zotero.zotero

import com.bradania.zotero.cite.styles.ZoteroFormattedItem
import org.json.JSONArray
import org.json.JSONObject

class ZoteroClient(private val transport: ZoteroTransport) {

    // ------------------------------------------------------------------
    // Generic item + notes
    // ------------------------------------------------------------------


    /** Version and HTML of the note [key]; null if it is trashed or missing. */
    suspend fun note(key: String, groupId: String): Pair<Int, String>? = try {
        val item = fetchItem(key, groupId)
        // A trashed note is reported the same way as a missing one.
        if (item.data.isTrashed()) null else item.version to item.data.optString("note")
    } catch (_: ZoteroNotFoundException) {
        null
    }


    /** Create a note carrying [tags], under [parentKey] if one is given. */
    suspend fun createTaggedNote(
        html: String,
        parentKey: String?,
        tags: List<String>,
        groupId: String
    ): Pair<String, Int> {
        val write = JSONObject().put("itemType", "note").put("note", html)
        if (parentKey != null) write.put("parentItem", parentKey)
        // With no tags, the field is left out rather than sent as an empty array.
        if (tags.isNotEmpty()) {
            write.put("tags", JSONArray(tags.map { JSONObject().put("tag", it) }))
        }
        return createItem(write, groupId)
    }

    /** Patches the note's HTML, then re-reads it; its version, or null if it is gone. */
    suspend fun replaceNote(key: String, html: String, version: Int, groupId: String): Int? {
        patchItem(key, JSONObject().put("note", html), version, groupId)
        // A second request; it yields null if the note was trashed or deleted between the patch
        // and the read.
        return note(key, groupId)?.first
    }

    // ------------------------------------------------------------------
    // Formatted items
    // ------------------------------------------------------------------

    /** Formatted references for up to 50 of [itemKeys]. */
    suspend fun formattedItems(
        itemKeys: List<String>,
        groupId: String,
        style: String,
        locale: String
    ): List<ZoteroFormattedItem> {
        // An empty key list returns at once without a request.
        if (itemKeys.isEmpty()) return emptyList()
        // Keys past the first 50 are dropped, and limit 50 keeps the answer to one page, so
        // callers must split longer lists themselves.
        val (items) = transport.getArray(
            path = "${lib(groupId)}/items",
            params = listOf(
                "itemKey" to itemKeys.take(50).joinToString(","),
                "format" to "json",
                "include" to "data,bib,citation",
                "style" to style,
                "locale" to locale,
                "limit" to "50"
            )
        )
        // Items that ZoteroFormattedItem.of cannot build are dropped, so the result may be shorter
        // than the keys asked for.
        return items.mapNotNull(ZoteroFormattedItem::of)
    }

    // ------------------------------------------------------------------
    // Delta management
    // ------------------------------------------------------------------

    /** itemKey -> version for up to 50 items. */
    suspend fun itemVersions(itemKeys: List<String>, groupId: String): Map<String, Int> {
        if (itemKeys.isEmpty()) return emptyMap()
        val json = transport.getObject(
            path = "${lib(groupId)}/items",
            params = listOf(
                "itemKey" to itemKeys.take(50).joinToString(","),
                "format" to "versions"
            )
        )
        // Entries whose value is not a number are skipped rather than failing the whole map;
        // numbers are truncated to Int.
        return json.keys().asSequence().mapNotNull { key ->
            (json.opt(key) as? Number)?.let { key to it.toInt() }
        }.toMap()
    }

    // ------------------------------------------------------------------
    // Annotations
    // ------------------------------------------------------------------

    /**
     * Every annotation in the library, across all pages.
     *
     * @param since Only annotations changed after this library version; null for all of them.
     */
    suspend fun libraryAnnotations(since: Int?, groupId: String): List<JSONObject> =
        transport.getAllPages(
            path = "${lib(groupId)}/items",
            params = listOfNotNull(
                "itemType" to "annotation",
                "format" to "json",
                since?.let { "since" to it.toString() }
            )
        ).items

    /** Keys deleted from the library since [since], as sent by `/deleted`. */
    suspend fun deletedItemKeys(since: Int, groupId: String): List<String> {
        val json = transport.getObject(
            path = "${lib(groupId)}/deleted",
            params = listOf("since" to since.toString())
        )
        // A response without an items array means nothing was deleted.
        val array = json.optJSONArray("items") ?: return emptyList()
        // Blank entries are filtered out, so the list holds only non-empty keys.
        return (0 until array.length())
            .map { array.optString(it) }
            .filter { it.isNotEmpty() }
    }

    // ------------------------------------------------------------------
    // Settings
    // ------------------------------------------------------------------

    /** The user's current settings. */
    suspend fun settings(): Map<String, Setting> {
        val json = transport.getObject(path = "/users/${getUserId()}/settings")
        return parseSettings(json)
    }

    /** Writes [value] under [key], conditional on [version]; returns the new version. */
    suspend fun putSetting(key: String, value: Int, version: Int): Int {
        val outcome = transport.request(
            method = "PUT",
            path = "/users/${getUserId()}/settings/$key",
            body = jsonBody(JSONObject().put("value", value).put("version", version)),
            headers = mapOf("If-Unmodified-Since-Version" to version.toString())
        )
        // When the response carries no library version, the version that was sent is returned
        // unchanged.
        return outcome.libraryVersion ?: version
    }
}
