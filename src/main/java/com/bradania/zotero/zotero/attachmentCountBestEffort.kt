/*
 * Runs attachmentCount inside the client's bestEffort wrapper and returns its nullable result.
 */
package com.bradania.zotero.zotero

internal suspend fun attachmentCountBestEffort(
    client: ZoteroClient,
    lib: String
): Int? = client.bestEffort {
    attachmentCount(client, lib)
}
