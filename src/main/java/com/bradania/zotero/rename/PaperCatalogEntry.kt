package com.bradania.zotero.rename

/** A paper as listed in the catalog. */
data class PaperCatalogEntry(
    val title: String,
    val authors: List<String> = emptyList(),
    val year: Int? = null,
    val doi: String? = null,
    val arxiv: String? = null,
) {
    /** The entry as typed metadata: authors reduced to family names, a blank title dropped. */
    val metadata: PaperMetadata get() = PaperMetadata(
        authors = PaperAuthorName.familyNames(authors),
        year = year,
        title = nullIfBlank(title),
        journal = null,
        doi = doi,
    )
}
