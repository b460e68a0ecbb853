/*
 * Implements the fetching interface by passing each call straight to ZoteroClient, splitting the
 * style into its Zotero style id and locale.
 */
package com.bradania.zotero.cite.styles

import com.bradania.zotero.zotero.ZoteroClient

/** Fetches versions and formatted items through [ZoteroClient]. */
class ZoteroCitationRemote(private val client: ZoteroClient) : ZoteroCitationFetching {
    override suspend fun versions(itemKeys: List<String>, groupId: String?) =
        client.itemVersions(itemKeys, groupId)

    override suspend fun formatted(itemKeys: List<String>, groupId: String?, style: CitationStyle) =
        client.formattedItems(itemKeys, groupId, style.zoteroStyleId, style.locale)
}
