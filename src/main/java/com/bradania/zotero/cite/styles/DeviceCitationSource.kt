/*
 * Formats citation requests on the device. Each request's record becomes an item through
 * CiteItemRecord, and CiteFormatter builds its bibliography entry and inline citation, marked with
 * DEVICE origin.
 */
package com.bradania.zotero.cite.styles

object DeviceCitationSource : CitationFormatSource {
    override suspend fun references(
        requests: List<CiteRequest>,
        style: CitationStyle,
    ): Map<String, FormattedReference> = format(requests, style)

    /**
     * Keys results by resultKey, so with duplicate keys the last request wins.
     */
    fun format(
        requests: List<CiteRequest>,
        style: CitationStyle,
    ): Map<String, FormattedReference> = requests.associate { request ->
        request.resultKey to format(
            CiteItemRecord.item(request.record, request.resultKey),
            style,
        )
    }

    fun format(
        item: CiteItem,
        style: CitationStyle,
    ): FormattedReference = FormattedReference(
        entry = CiteFormatter.bibliography(item, style),
        citation = CiteFormatter.citation(item, style),
        origin = FormattedReference.Origin.DEVICE,
    )
}
