package com.bradania.zotero.reader

import com.bradania.zotero.annotations.MarginStampCleanup

// Looks up the margin stamps on the given pages.
internal class MarginStampPageLookup(
    private val pageStamps: MarginStampCleanup.PageStamps,
) {
    /**
     * Pure delegation: the requested page set goes to PageStamps.on unchanged.
     */
    suspend operator fun invoke(pageIndices: Set<Int>): Map<Int, List<String>> =
        pageStamps.on(pageIndices)
}
