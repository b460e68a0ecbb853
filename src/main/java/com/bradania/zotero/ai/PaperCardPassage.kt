package com.bradania.zotero.ai

import com.bradania.zotero.export.SectionExtractor

/**
 * A numbered passage of a paper, with its page and, if known, the section it
 * belongs to.
 */
data class PaperCardPassage(
    val number: Int,
    val page: Int,
    val text: String,
    val canon: SectionExtractor.Canon?,
) {
    /** Limitation passage — by section name first, by wording second. */
    val speaksOfLimits: Boolean
        get() = canon == SectionExtractor.Canon.LIMITATIONS
            || PaperCardBuilder.mentionsLimits(text)
}
