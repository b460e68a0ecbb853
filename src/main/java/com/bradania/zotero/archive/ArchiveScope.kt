package com.bradania.zotero.archive

/** Which PDFs to consider for archiving. */
sealed class ArchiveScope {
    /** Every local PDF. */
    object AllLocal : ArchiveScope()

    /** The named Zotero items. */
    class DocumentIds(val ids: Set<String>) : ArchiveScope()
}
