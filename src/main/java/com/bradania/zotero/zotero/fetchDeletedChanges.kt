/*
 * Fetches the library's deleted-objects record since the given version as a single JSON object.
 */
package com.bradania.zotero.zotero

import org.json.JSONObject

internal suspend fun fetchDeletedChanges(
    client: ZoteroClient,
    lib: String,
    version: Int
): JSONObject = client.transport.getObject(
    path = "$lib/deleted",
    query = listOf("since" to version.toString())
)
