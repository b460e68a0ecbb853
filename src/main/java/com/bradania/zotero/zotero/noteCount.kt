/*
 * Returns listingTotal's count of top-level note items under the given library path.
 */
package com.bradania.zotero.zotero

internal suspend fun noteCount(
    client: ZoteroClient,
    lib: String
): Int? = client.listingTotal(
    path = "$lib/items/top",
    query = listOf("itemType" to "note")
)
