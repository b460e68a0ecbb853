/*
 * Adapts ZoteroClient to ThemeZoteroLibrary. Reading an item pulls its version, tags and
 * collection keys out of the fetched JSON. Writing sends a ThemeZoteroOrganize patch back through
 * patchItem together with the version read earlier. Collection lookup, listing and creation go
 * straight to the client, and creation always makes a top-level folder. groupId is passed to the
 * client unchanged.
 */
package com.bradania.zotero.zotero

import java.util.concurrent.CancellationException

class ZoteroThemeLibrary(private val client: ZoteroClient) : ThemeZoteroLibrary {

    override suspend fun themeItem(key: String, groupId: String?): ThemeZoteroItem {
        val fetched = client.fetchItem(key, groupId)
        // A missing tags array yields an empty list, and entries that are not objects or have no
        // string tag are dropped.
        val tagsArray = fetched.data.optJSONArray("tags")
        val tags = if (tagsArray != null) {
            (0 until tagsArray.length()).mapNotNull { idx ->
                val obj = tagsArray.optJSONObject(idx) ?: return@mapNotNull null
                val tagName = obj.opt("tag") as? String ?: return@mapNotNull null
                // A missing or non-numeric type stays null.
                val tagType = (obj.opt("type") as? Number)?.toInt()
                ThemeZoteroOrganize.TagWrite(tagName, tagType)
            }
        } else {
            emptyList()
        }

        val collectionsArray = fetched.data.optJSONArray("collections")
        val collections = if (collectionsArray != null) {
            (0 until collectionsArray.length()).mapNotNull {
                // Entries read as empty strings are skipped.
                collectionsArray.optString(it).takeIf { key -> key.isNotEmpty() }
            }
        } else {
            emptyList()
        }

        return ThemeZoteroItem(version = fetched.version, tags = tags, collections = collections)
    }

    override suspend fun writeThemeItem(
        key: String,
        groupId: String?,
        tags: List<ThemeZoteroOrganize.TagWrite>?,
        collections: List<String>?,
        version: Int,
    ) {
        val body = ThemeZoteroOrganize.patch(tags = tags, collections = collections)
        client.patchItem(key, body, version, groupId)
    }

    override suspend fun themeCollection(key: String, groupId: String?): ZoteroClient.RemoteFolder? =
        client.fetchCollection(key, groupId)

    override suspend fun themeCollections(groupId: String?): List<ZoteroClient.RemoteFolder> =
        client.collectionsWithTrash(groupId)

    override suspend fun createThemeCollection(name: String, groupId: String?): String =
        client.createFolder(name = name, parentId = null, groupId = groupId).id

    /**
     * Builds a map from group id to name. Cancellation is rethrown so the coroutine still stops,
     * and any other failure yields an empty map.
     */
    suspend fun groupNames(): Map<String, String> = try {
        client.groups().associate { it.id to it.name }
    } catch (ce: CancellationException) {
        throw ce
    } catch (_: Exception) {
        emptyMap()
    }
}
