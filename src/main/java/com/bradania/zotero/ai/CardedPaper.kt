package com.bradania.zotero.ai

/**
 * One paper the library-wide ask might quote: the card it cites by, and the Zotero identity
 * that lets that citation reopen the paper at a page.
 */
data class CardedPaper(
    /** Recall-service's id for the paper's file; also the Zotero item key for Zotero papers. */
    val fileId: String,
    /** The paper's document id, when it has one. */
    val documentId: String?,
    val groupId: String?,
    /** Shown in the citation strip and the why dialog. */
    val title: String,
    val authors: List<String> = emptyList(),
    val year: Int? = null,
    /** Bundled demo paper. */
    val isSample: Boolean = false,
    val card: PaperCard,
    /** Path to the cached copy the card was read from. */
    val file: String,
) {
    /**
     * A `zotero://open-pdf` link to the given zero-based page, or null when the paper is not a
     * Zotero item.
     */
    fun zoteroPageLink(page: Int): String? {
        // Papers that are not Zotero items get no link.
        if (!isZoteroItem) return null
        // A null or empty group id means the personal library; group "42" gives "groups/42".
        val library = groupId?.takeIf { it.isNotEmpty() }?.let { "groups/$it" } ?: "library"
        // Zotero pages are one-based, so page 0 opens as page=1.
        return "zotero://open-pdf/$library/items/$fileId?page=${page + 1}"
    }

    /**
     * Whether the paper can be reopened in Zotero: its card is kept, it has a file id, and that
     * id does not carry one of the local prefixes.
     */
    val isZoteroItem: Boolean
        get() = PaperCardSidecar.keepsCard(documentId, isSample) && fileId.isNotEmpty() &&
            PaperCardSidecar.LOCAL_PREFIXES.none { fileId.startsWith(it) }
}
