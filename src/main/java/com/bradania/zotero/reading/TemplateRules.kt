package com.bradania.zotero.reading

/**
 * Which template rules apply to a document: a margin stamp on every page, and a margin column on the first page.
 */
data class TemplateRules(
    val everyPageMarginStamp: Boolean,
    val firstPageMarginColumn: Boolean
) {
    /**
     * Both flags true; as a data class it equals any instance built with both true.
     */
    companion object {
        /** Every rule enabled. */
        val EVERY_RULE = TemplateRules(everyPageMarginStamp = true, firstPageMarginColumn = true)
    }
}
