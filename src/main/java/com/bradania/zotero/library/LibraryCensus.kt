package com.bradania.zotero.library

/**
 * A snapshot of catalogue counts. Every field is optional, since any of the counts may be unknown.
 */
data class LibraryCensus(
    val topLevelItems: Int? = null,
    val standaloneNotes: Int? = null,
    val standaloneAttachments: Int? = null,
    val collections: Int? = null,
    val trashedCollections: Int? = null,
    val trashedItems: Int? = null,
) {
    /**
     * Top-level items minus standalone notes and standalone attachments that are not among the
     * given standalone PDFs, clamped at zero; null when any of the needed counts is unknown.
     */
    fun expectedPapers(standalonePdfs: Int): Int? {
        val topLevel = topLevelItems ?: return null
        val notes = standaloneNotes ?: return null
        val attachments = standaloneAttachments ?: return null
        // With 10 top-level items, 2 notes, 5 attachments and 3 PDFs, this gives 10 - 2 - 2 = 6.
        // More PDFs than attachments subtracts nothing, and the result never drops below zero.
        return maxOf(0, topLevel - notes - maxOf(0, attachments - standalonePdfs))
    }
}
