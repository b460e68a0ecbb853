package com.bradania.zotero.rename

/**
 * Filename template tokens and their values from [PaperMetadata].
 */
enum class PaperFilenameToken(val rawValue: String) {
    AUTHOR("author"),
    AUTHORS("authors"),
    YEAR("year"),
    TITLE("title"),
    JOURNAL("journal"),
    DOI("");

    /**
     * The token's value, or null for a missing/blank field. Two authors
     * join as "first & second"; a non-positive year counts as missing.
     */
    fun value(metadata: PaperMetadata): String? = when (this) {
        AUTHOR -> nullIfBlank(metadata.authors.firstOrNull())
        AUTHORS -> {
            val nonEmpty = metadata.authors.mapNotNull { nullIfBlank(it) }
            when (nonEmpty.size) {
                0 -> null
                1 -> nonEmpty[0]
                2 -> "${nonEmpty[0]} & ${nonEmpty[1]}"
                else -> nonEmpty[0] + ""
            }
        }
        YEAR -> metadata.year?.takeIf { it > 0 }?.toString()
        TITLE -> nullIfBlank(metadata.title)
        JOURNAL -> nullIfBlank(metadata.journal)
        DOI -> nullIfBlank(metadata.doi)
    }

    companion object {
        fun fromRawValue(name: String): PaperFilenameToken? =
            entries.firstOrNull { it.rawValue == name }
    }
}
