/*
 * Declares the remote calls the citation code needs: item versions, and items formatted in a given
 * style.
 */
package com.bradania.zotero.cite.styles

/**
 * Fetches item versions and formatted items.
 */
interface ZoteroCitationFetching {
    suspend fun formatted(itemKeys: List<String>, groupId: String?, style: CitationStyle): List<ZoteroFormattedItem>
    suspend fun versions(itemKeys: List<String>, groupId: String?): Map<String, Int>
}
