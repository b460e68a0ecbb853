package com.bradania.zotero.cite.styles

/**
 * A parsed locator: the page number(s) it names, if any, kept with its original text.
 *
 * [pages] is used by styles that label or print page numbers; [raw] is the fallback for
 * every locator that names no page.
 */
data class CiteLocator(
    /** The page number(s), or `null` for a non-page locator (`ch. 3`, `fig. 2`, a section). */
    val pages: String?,
    /** The cleaned original text, used where no page number was found. */
    val raw: String,
) {
    /** Whether [pages] names more than one page — the only thing that changes a style's label. */
    fun isPlural(): Boolean = pages != null && CiteText.isPlural(pages)

    /** [pages] with every dash flattened to [delimiter]. */
    fun pages(delimiter: String): String? = pages?.replace("-", delimiter)?.replace("–", delimiter)

    /**
     * The label is tried before the bare form, so "p. 12" yields pages "12" while raw keeps "p.
     * 12".
     */
    companion object {

        /** A locator with a leading page label: "page", "pages", "p.", "pp.", "p" or "pp". */
        private val labelled = Regex("""^(?:pages?\b|pp?\.|pp?\b)\s*(\S.*)$""", RegexOption.IGNORE_CASE)

        /** A bare range/list: digits (optionally with leading letters) around dashes or commas, or lower-case roman numerals. */
        private val bare = Regex("""^(?:(?:[A-Za-z]{1,3}-?)?[0-9]+[A-Za-z]?(?:\s*[-–,]\s*(?:[A-Za-z]{1,3}-?)?[0-9]+[A-Za-z]?)*|[ivxlcdm]+(?:\s*[-–]\s*[ivxlcdm]+)?)$""")

        /** [pages] of the given range, prefixed with the label its number calls for. */
        fun ofPages(pages: String): CiteLocator =
            CiteLocator(pages, (if (CiteText.isPlural(pages)) "pp. " else "p. ") + pages)

        /**
         * Parse a locator; its [CiteLocator.pages] stays null when no page number can be named,
         * and the result is null when [CiteText.clean] leaves no text.
         *
         * This parser deliberately does not turn arbitrary values such as `ch. 3` or `table 2`
         * into pages.
         */
        fun parse(text: String?): CiteLocator? {
            // A locator that cleans to nothing is dropped entirely, not turned into an empty page.
            val input = CiteText.clean(text) ?: return null
            val match = labelled.find(input)
            val pages = when {
                match != null -> CiteText.trim(match.groupValues[1])
                // Both alternatives of `bare` are anchored, so the whole input must be a range or
                // list: "12–13", "A3-A5", "xii" match, while "ch. 3" or "12 and 13" give no pages.
                bare.containsMatchIn(input) -> input
                else -> null
            }
            // Raw keeps the full cleaned text, label included, for styles that print it when pages
            // is null.
            return CiteLocator(pages, input)
        }
    }
}
