/*
 * Implements PaperMetadataLookup by pure delegation: DOI and title queries go to the Crossref
 * lookup and arXiv IDs to the arXiv lookup, with each result or exception passed through
 * unchanged.
 */
package com.bradania.zotero.rename

/**
 * Online metadata lookup: DOIs and titles are resolved through Crossref (with an optional contact
 * email), arXiv IDs through arXiv.
 */
class RemotePaperLookup(
    crossref: CrossrefLookup,
    arxiv: ArxivLookup,
) : PaperMetadataLookup {
    val crossref = crossref
    val arxiv = arxiv

    /**
     * Builds both lookups around one shared fetch function, by default okHttpPaperLookupFetch, and
     * passes the contact email only to Crossref.
     */
    constructor(
        mailto: String? = null,
        fetch: suspend (PaperLookupRequest) -> PaperLookupResponse = okHttpPaperLookupFetch,
    ) : this(CrossrefLookup(mailto, fetch), ArxivLookup(fetch))

    @Throws(PaperLookupException::class, PaperLookupMalformedException::class)
    override suspend fun metadataForDoi(doi: String): PaperMetadata? = crossref.metadataForDoi(doi)

    @Throws(PaperLookupException::class)
    override suspend fun metadataForArxivId(id: String): PaperMetadata? = arxiv.metadataForArxivId(id)

    @Throws(PaperLookupException::class, PaperLookupMalformedException::class)
    override suspend fun metadataMatchingTitle(title: String): PaperMetadata? = crossref.metadataMatchingTitle(title)
}
