package com.bradania.zotero.cite.styles

/**
 * Compose a quoted citation. Without a reference the quote is followed by
 * the raw locator; numeric styles append the page label and then the full
 * entry after a blank line; other styles append the citation with the
 * locator applied.
 */
object CitationQuote {
    fun compose(
        text: String,
        locator: CiteLocator?,
        reference: FormattedReference?,
        style: CitationStyle,
    ): StyledText {
        // The text is trimmed and wrapped in curly double quotes.
        var out = StyledText("\u201C" + text.trim() + "\u201D")
        if (reference == null) {
            out = out + StyledText(locator?.let { " (${it.raw})" } ?: "")
        } else if (style.isNumeric) {
            // Numeric styles show the locator as a page label, e.g. plural pages "12-15" become
            // "pp. 12–15".
            out = if (locator != null) out + " (${pageLabel(locator)})" else out
            out = out + "\n\n" + reference.entry
        } else {
            // Non-numeric styles let CiteLocatorRule fold the locator into the in-text citation.
            val cite = CiteLocatorRule.apply(locator, reference.citation, style)
            out = out + StyledText(" ") + cite
        }
        return out
    }

    /** Renders "p. 123" / "pp. 123–45", or the raw locator when there are no pages. */
    private fun pageLabel(locator: CiteLocator): String {
        val range = locator.pages ?: return locator.raw
        val prefix = if (locator.isPlural()) "pp. " else "p. "
        // Every hyphen becomes an en dash.
        return prefix + range.replace("-", "\u2013")
    }
}
