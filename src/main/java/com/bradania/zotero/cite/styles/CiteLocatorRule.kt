package com.bradania.zotero.cite.styles

/**
 * Places a parsed locator into a rendered in-text citation, at the position and in the form
 * each style gives it.
 */
internal object CiteLocatorRule {

    fun apply(locator: CiteLocator?, citation: StyledText, style: CitationStyle): StyledText {
        // A null locator or empty citation returns the citation unchanged.
        if (locator == null || citation.isEmpty) return citation
        // This `when` is an expression with no else branch, so each new CitationStyle needs its
        // own branch here.
        return when (style) {
            // APA, Harvard, IEEE and Vancouver label page numbers ("p. 12", "pp. 12–13") and
            // put them before the closing bracket.
            CitationStyle.APA, CitationStyle.HARVARD, CitationStyle.IEEE, CitationStyle.VANCOUVER ->
                insertBeforeClose(citation, ", " + (locator.pages?.let { labelled(it, locator) } ?: locator.raw))

            // Chicago author-date writes a bare page with no label, range as "12–13".
            CitationStyle.CHICAGO_AUTHOR_DATE ->
                insertBeforeClose(citation, ", " + (locator.pages("–") ?: locator.raw))

            // MLA puts the page number without a comma, range as "12–13"; a locator that
            // names no page follows a comma.
            CitationStyle.MLA -> when (val quoted = locator.pages("–")) {
                // Only a non-page locator gets the comma: "(Smith 12–13)" but "(Smith, ch. 3)".
                null -> insertBeforeClose(citation, ", " + locator.raw)
                else -> insertBeforeClose(citation, " " + quoted)
            }

            // Nature appends the labelled locator in parentheses after the citation.
            CitationStyle.NATURE -> {
                val inner = locator.pages?.let { labelled(it, locator) } ?: locator.raw
                // Appended after the citation rather than inside it, e.g. " (pp. 12–13)".
                citation + StyledText(" ($inner)")
            }

            // GB/T 7714 appends the page range as superscript.
            CitationStyle.GBT7714 ->
                citation + StyledText(locator.pages("-") ?: locator.raw, superscript = true)
        }
    }

    private fun labelled(pages: String, locator: CiteLocator): String {
        // "12-13" becomes "pp. 12–13". Plurality is taken from the locator's own pages, not from
        // the rendered string.
        val rendered = pages.replace("-", "–")
        return (if (locator.isPlural()) "pp. " else "p. ") + rendered
    }

    // Insert the addition just before the citation's closing bracket ("(Author, 2020)" gets
    // ", p. 12" before ")"), or append it at the end when the citation doesn't end in one.
    private fun insertBeforeClose(citation: StyledText, addition: String): StyledText {
        val runs = citation.runs
        // Walk back over trailing whitespace-only runs to the last close bracket; text after
        // that bracket means the citation doesn't end in one.
        for (runIndex in runs.indices.reversed()) {
            val text = runs[runIndex].text
            // The last bracket in the run; the walk starts at the final run and moves backward.
            val close = text.indexOfLast { it == ')' || it == ']' }
            if (close >= 0) {
                // Non-blank text after the bracket means the citation does not end in one, so the
                // addition is appended at the end.
                if (CiteText.trim(text.substring(close + 1)).isNotEmpty()) break
                // Split the run at the bracket, keeping its styling on both halves.
                val before = text.substring(0, close)
                val closeText = text.substring(close)
                // Runs before the split one are kept as they are. The addition is an unstyled run
                // between the two halves, which both keep the original styling.
                val newRuns = ArrayList(runs.subList(0, runIndex))
                if (before.isNotEmpty()) newRuns += runs[runIndex].copy(text = before)
                newRuns += StyledText.Run(addition)
                newRuns += runs[runIndex].copy(text = closeText)
                newRuns += runs.subList(runIndex + 1, runs.size)
                return StyledText(newRuns)
            }
            // A non-blank run with no bracket stops the walk; only whitespace-only runs are
            // skipped.
            if (CiteText.trim(text).isNotEmpty()) break
        }
        // Fallback: "Smith 2020" becomes "Smith 2020, p. 12", in an unstyled run.
        return StyledText(runs + StyledText.Run(addition))
    }
}
