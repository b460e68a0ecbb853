/*
 * Routes each CitationStyle to its style object for bibliography entries and in-text citations,
 * and builds number-based citations itself. For citations, IEEE, Vancouver and Nature ignore the
 * item and render only the given number. The locator overload first builds the plain citation and
 * then hands it, with the locator and style, to CiteLocatorRule. numbered puts the entry's number
 * in front of a bibliography entry for the numeric styles.
 */
package com.bradania.zotero.cite.styles

object CiteFormatter {
    fun bibliography(item: CiteItem, style: CitationStyle): StyledText = when (style) {
        CitationStyle.APA -> CiteStyleAPA.bibliography(item)
        CitationStyle.CHICAGO_AUTHOR_DATE -> CiteStyleChicago.bibliography(item)
        CitationStyle.HARVARD -> CiteStyleHarvard.bibliography(item)
        CitationStyle.MLA -> CiteStyleMLA.bibliography(item)
        CitationStyle.IEEE -> CiteStyleIEEE.bibliography(item)
        CitationStyle.VANCOUVER -> CiteStyleVancouver.bibliography(item)
        CitationStyle.NATURE -> CiteStyleNature.bibliography(item)
        CitationStyle.GBT7714 -> CiteStyleGBT7714.bibliography(item)
    }

    /**
     * There is no else branch, so every CitationStyle must be listed here; number is read only by
     * the three numeric styles.
     */
    fun citation(item: CiteItem, style: CitationStyle, number: Int = 1): StyledText = when (style) {
        CitationStyle.APA -> CiteStyleAPA.citation(item)
        CitationStyle.CHICAGO_AUTHOR_DATE -> CiteStyleChicago.citation(item)
        CitationStyle.HARVARD -> CiteStyleHarvard.citation(item)
        CitationStyle.MLA -> CiteStyleMLA.citation(item)
        CitationStyle.IEEE, CitationStyle.VANCOUVER, CitationStyle.NATURE ->
            numberCitation(number, style)
        CitationStyle.GBT7714 -> CiteStyleGBT7714.citation(item)
    }

    fun citation(item: CiteItem, style: CitationStyle, number: Int = 1, locator: CiteLocator?): StyledText =
        CiteLocatorRule.apply(locator, citation(item, style, number), style)

    /**
     * For number 3, IEEE gives "[3]", Vancouver gives "(3)" and Nature gives a superscript "3";
     * any other style gives a plain "3".
     */
    fun numberCitation(number: Int, style: CitationStyle): StyledText = when (style) {
        CitationStyle.IEEE -> StyledText("[$number]")
        CitationStyle.VANCOUVER -> StyledText("($number)")
        CitationStyle.NATURE -> StyledText(number.toString(), superscript = true)
        else -> StyledText(number.toString())
    }

    /**
     * For [1, 4], IEEE gives "[1], [4]", Vancouver gives "(1,4)" and Nature gives a superscript
     * "1,4"; an empty list gives empty text for IEEE but "()" for Vancouver.
     */
    fun numberCitation(numbers: List<Int>, style: CitationStyle): StyledText =
        when (style) {
            CitationStyle.IEEE -> StyledText(numbers.joinToString(", ") { "[$it]" })
            CitationStyle.VANCOUVER -> StyledText("(" + numbers.joinToString(",") + ")")
            CitationStyle.NATURE -> StyledText(numbers.joinToString(","), superscript = true)
            else -> StyledText(numbers.joinToString(", "))
        }

    /**
     * For number 7, IEEE puts "[7] " before the entry, while Vancouver and Nature put "7. " there;
     * other styles return the entry unchanged.
     */
    fun numbered(entry: StyledText, number: Int, style: CitationStyle): StyledText = when (style) {
        CitationStyle.IEEE -> StyledText("[$number] ") + entry
        CitationStyle.VANCOUVER, CitationStyle.NATURE -> StyledText("$number. ") + entry
        else -> entry
    }
}
