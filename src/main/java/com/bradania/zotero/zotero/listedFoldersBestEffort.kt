/*
 * Wraps fetchListedFolders in the client's bestEffort call and returns a nullable folder list.
 */
package com.bradania.zotero.zotero

internal suspend fun listedFoldersBestEffort(
    client: ZoteroClient,
    lib: String
): List<ZoteroClient.RemoteFolder>? = client.bestEffort {
    fetchListedFolders(client, lib)
}
