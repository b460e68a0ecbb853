/*
 * Fetches all attachment items of a library as JSON through transport.getAllPages.
 */
package com.bradania.zotero.zotero

internal suspend fun ZoteroClient.fetchAllAttachments(lib: String): ZoteroTransport.Pages =
    transport.getAllPages(
        path = "$lib/items",
        query = listOf("itemType" to "attachment", "format" to "json"),
    )
