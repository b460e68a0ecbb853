package com.bradania.zotero.cite

/** The paper a note belongs to, whichever library it lives in. */
data class CitedPaper(
    val documentId: String,
    val title: String,
    val fileId: String,
    /** The Zotero group this citation's item lives in, or null for the personal library. */
    val groupId: String? = null,
    /** The catalog's bibliographic facts for this paper, when known. */
    val metadata: CatalogBibFacts? = null,
) {
    /** A local PDF keeps its row under a `local:` id and has no Zotero item behind it. */
    val isLocal: Boolean get() = documentId.startsWith(LOCAL_PREFIX)

    companion object {
        // Any documentId with this exact, case-sensitive prefix counts as local, so its request
        // carries no item key.
        const val LOCAL_PREFIX = "local:"
    }
}
