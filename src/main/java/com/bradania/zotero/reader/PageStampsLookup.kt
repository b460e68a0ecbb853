package com.bradania.zotero.reader

import com.bradania.zotero.annotations.MarginStampCleanup

/**
 * Looks up the margin stamps on the given pages through [MarginStampCleanup.PageStamps.on].
 */
class PageStampsLookup(private val pageStamps: MarginStampCleanup.PageStamps) {
    /**
     * Forwards the page set unchanged, including an empty set.
     */
    suspend operator fun invoke(pages: Set<Int>): Map<Int, List<String>> = pageStamps.on(pages)
}
