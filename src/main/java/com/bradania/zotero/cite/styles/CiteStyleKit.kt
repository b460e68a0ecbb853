package com.bradania.zotero.cite.styles

/**
 * The small cross-style vocabulary every per-style renderer needs: the
 * editor-as-author fallback, title case handling, edition text, access URLs
 * and singular/plural labels.
 */
object CiteStyleKit {

    /** The "author" slot for works that have none but do have editors. */
    fun editorsAsAuthors(item: CiteItem): List<CiteItem.Name>? =
        if (item.authors.isEmpty() && item.editors.isNotEmpty()) item.editors else null

    /** Editors appended after the authors when both exist ("…, eds."). */
    fun editorsBesideAuthors(item: CiteItem): List<CiteItem.Name>? =
        if (item.authors.isNotEmpty() && item.editors.isNotEmpty()) item.editors else null

    /** Title in the rendering language's case convention. */
    fun titleCased(title: String?, item: CiteItem): String? = title?.let {
        // Non-English titles keep their original casing.
        if (item.isEnglish) CiteText.titleCase(it) else it
    }

    /** Italicize a container/publication title — but only sensible for
     *  romanesque scripts, where italics read naturally. */
    fun italicIfLatin(s: String): Boolean = CiteText.hasRomanesque(s)

    /** Edition suffix: "3rd ed." (ordinal) when numeric, else the raw text. */
    fun edition(edition: String?): String? = edition?.let {
        when {
            // Only numeric strings that also parse as a Long become ordinals ("3" gives "3rd
            // ed."); numbers too long for a Long, and text, pass through unchanged.
            CiteText.isNumeric(it) && it.toLongOrNull() != null -> "${CiteText.ordinal(it)} ed."
            else -> it
        }
    }

    /** The item URL, only when there is no DOI. */
    fun url(item: CiteItem): String? =
        if (item.doi == null) item.url else null

    /**
     * Only a count of exactly 1 takes the singular; 0 and negative counts take the plural.
     */
    fun label(count: Int, singular: String, plural: String): String =
        if (count == 1) singular else plural
}
