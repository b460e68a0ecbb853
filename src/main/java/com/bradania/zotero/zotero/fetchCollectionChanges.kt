/*
 * Fetches versions of collections changed after the given library version, trashed ones included,
 * as one JSON object.
 */
package com.bradania.zotero.zotero

import org.json.JSONObject

internal suspend fun fetchCollectionChanges(
    client: ZoteroClient,
    lib: String,
    version: Int
): JSONObject = client.transport.getObject(
    path = "$lib/collections",
    query = listOf(
        "since" to version.toString(),
        "includeTrashed" to "1",
        "format" to "versions"
    )
)
