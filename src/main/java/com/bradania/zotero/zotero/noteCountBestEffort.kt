/*
 * Runs noteCount inside the client's bestEffort wrapper and returns its nullable result.
 */
package com.bradania.zotero.zotero

internal suspend fun noteCountBestEffort(
    client: ZoteroClient,
    lib: String
): Int? = client.bestEffort {
    noteCount(client, lib)
}
