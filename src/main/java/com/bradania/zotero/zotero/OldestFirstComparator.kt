/*
 * Orders item responses by trimmed dateAdded, leaving the ordering itself to the injected
 * nullable-string comparator.
 */
package com.bradania.zotero.zotero

internal class OldestFirstComparator(
    private val comparator: Comparator<String?>
) : Comparator<ZoteroClient.ItemResponse> {
    override fun compare(left: ZoteroClient.ItemResponse, right: ZoteroClient.ItemResponse): Int {
        // Blank dates become null, matching missing ones.
        val leftDate = left.dateAdded?.trim()?.takeIf { it.isNotEmpty() }
        val rightDate = right.dateAdded?.trim()?.takeIf { it.isNotEmpty() }
        return comparator.compare(leftDate, rightDate)
    }
}
