/*
 * Loads all collection pages, trash included, parses each, drops unparseable entries and keeps the
 * first folder per id.
 */
package com.bradania.zotero.zotero

internal suspend fun fetchListedFolders(
    client: ZoteroClient,
    lib: String
): List<ZoteroClient.RemoteFolder> {
    return client.transport.getAllPages(
        path = "$lib/collections",
        query = listOf("includeTrashed" to "1")
    ).items.mapNotNull(ZoteroClient.Companion::parseCollectionWithTrash).distinctBy { it.id }
}
