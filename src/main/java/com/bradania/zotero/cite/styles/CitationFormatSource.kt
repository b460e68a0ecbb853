package com.bradania.zotero.cite.styles

/**
 * Formats references for a batch of cite requests in the given style.
 */
interface CitationFormatSource {
    /**
     * One call formats the whole batch in a single style.
     */
    suspend fun references(
        requests: List<CiteRequest>,
        style: CitationStyle,
    ): Map<String, FormattedReference>
}
