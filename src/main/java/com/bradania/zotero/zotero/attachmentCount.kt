/*
 * Returns listingTotal's count of top-level attachment items under the given library path.
 */
package com.bradania.zotero.zotero

internal suspend fun attachmentCount(
    client: ZoteroClient,
    lib: String
): Int? = client.listingTotal(
    path = "$lib/items/top",
    query = listOf("itemType" to "attachment")
)
