/*
 * Summarizes import entries and selects which to import. Unreadable entries are left out of
 * targets and of every count except unreadableCount. Results are recomputed on each access.
 */
package com.bradania.zotero.archive

class ArchiveImportPlan(val entries: List<ArchiveImportEntry>) {
    val readable: List<ArchiveImportEntry> get() = entries.filter { it.readable }

    val matchedCount: Int get() = readable.count { it.matched }
    val unmatchedCount: Int get() = readable.count { !it.matched }
    /**
     * This count overlaps the matched and unmatched counts, since an entry can be matched and
     * mismatched.
     */
    val mismatchedCount: Int get() = readable.count { it.mismatchedPdf }
    val unreadableCount: Int get() = entries.size - readable.size

    /** Readable entries the given choices will import. */
    fun targets(
        includeUnmatched: Boolean,
        includeMismatched: Boolean,
    ): List<ArchiveImportEntry> =
        readable.filter { (it.matched || includeUnmatched) && (!it.mismatchedPdf || includeMismatched) }
}
