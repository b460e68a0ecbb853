package com.bradania.zotero.observability

/** Which half carried the checked quote: the card or the abbreviation. */
enum class GuideQuote(val wire: String) {
    /**
     * The wire string is the key; renaming a constant does not change it.
     */
    CARD("card"),
    ABBREVIATION("abbreviation"),
}
