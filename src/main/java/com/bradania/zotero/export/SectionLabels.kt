package com.bradania.zotero.export

/**
 * The labels used by [SectionExport], collected in one place.
 */
data class SectionLabels(
    val indexTitle: String = "Sections compared",
    val paper: String = "Paper",
    val authors: String = "Authors",
    val year: String = "Year",
    val source: String = "Source",
    val pages: String = "Pages",
    /** The column heading for the whole text. */
    val text: String = "Full text",
    val failed: String = "Papers that could not be read",

    /** The column heading for each canonical section. See [column]. */
    val canon: Map<String, String> = ENGLISH_CANON,
) {
    /**
     * The lookup falls back from the given map, to English, to the raw key. A partial translation
     * still gets every column named.
     */
    fun column(canon: SectionExtractor.Canon): String =
        this.canon[canon.key] ?: ENGLISH_CANON[canon.key] ?: canon.key

    companion object {
        /**
         * Keys match Canon.key. A key missing here shows up as the bare key.
         */
        val ENGLISH_CANON = mapOf(
            "abstract" to "Abstract",
            "introduction" to "Introduction",
            "related" to "Related work",
            "methods" to "Methods",
            "results" to "Results",
            "discussion" to "Discussion",
            "conclusion" to "Conclusion",
            "limitations" to "Limitations",
            "future" to "Future work",
        )
    }
}
