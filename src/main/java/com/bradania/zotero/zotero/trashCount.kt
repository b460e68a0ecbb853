/*
 * Returns listingTotal for the library's trashed items, with no item-type filter.
 */
package com.bradania.zotero.zotero

internal suspend fun trashCount(
    client: ZoteroClient,
    lib: String
): Int? = client.listingTotal(
    path = "$lib/items/trash"
)
