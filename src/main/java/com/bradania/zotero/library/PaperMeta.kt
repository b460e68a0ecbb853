package com.bradania.zotero.library

import com.bradania.zotero.zotero.ZoteroClient

/** Bibliographic metadata of a paper: title, author names, year and DOI. */
data class PaperMeta(
    val title: String,
    val authors: List<String> = emptyList(),
    val year: Int? = null,
    val doi: String? = null,
) {
    /**
     * Passes the remote document's fields in the primary constructor's order: title, authors,
     * year, DOI.
     */
    constructor(doc: ZoteroClient.RemoteDocument) : this(doc.title, doc.authorNames, doc.year, doc.doi)
}
