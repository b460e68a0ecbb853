package com.bradania.zotero.reading

/**
 * Which template rules apply to a document: a column break at a page turn, a reference entry
 * continued over a page turn, and whether stamped runs fold into the trim.
 */
data class TemplateRules(
    val pageTurnColumnBreak: Boolean,
    val pageTurnReferenceContinuation: Boolean,
    val foldsStampedRunsIntoTrim: Boolean = false,
) {
    /**
     * Both flags true; as a data class it equals any instance built with both true.
     */
    companion object {
        /** Every rule enabled. */
        val EVERY_RULE = TemplateRules(pageTurnColumnBreak = true, pageTurnReferenceContinuation = true)
    }
}
