/*
 * Holds the bibliographic fields found for a paper, and every field defaults to absent.
 */
package com.bradania.zotero.rename

data class PaperMetadata(
    val authors: List<String> = emptyList(),
    val year: Int? = null,
    val title: String? = null,
    val journal: String? = null,
    val doi: String? = null,
) {
    /**
     * True only when no field was found.
     */
    val isEmpty: Boolean
        get() = authors.isEmpty() && year == null && title == null && journal == null && doi == null
}
