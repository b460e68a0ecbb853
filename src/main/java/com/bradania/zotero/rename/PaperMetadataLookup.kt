/*
 * Declares suspending lookups of PaperMetadata by DOI, arXiv id or title, and each may return
 * null.
 */
package com.bradania.zotero.rename

interface PaperMetadataLookup {
    @Throws(PaperLookupException::class, PaperLookupMalformedException::class)
    suspend fun metadataForDoi(doi: String): PaperMetadata?

    @Throws(PaperLookupException::class)
    suspend fun metadataForArxivId(id: String): PaperMetadata?

    @Throws(PaperLookupException::class, PaperLookupMalformedException::class)
    suspend fun metadataMatchingTitle(title: String): PaperMetadata?
}
