package com.bradania.zotero.reading.citation

/**
 * Derives in-text citation links ([ReadingInlineLink]s) from a block's text: every numeric mention
 * whose numbers match an available citation number becomes a tap target. Mentions whose numbers match
 * nothing in [available] are skipped, so a stray bracket never becomes a dead link.
 */
object ReadingCitationLinks {
    /** Inline citation links for [text], keeping only mentions whose numbers overlap [available]. */
    fun links(text: String, available: Set<Int>): List<ReadingInlineLink> {
        if (available.isEmpty() || text.isEmpty()) return emptyList()
        val out = mutableListOf<ReadingInlineLink>()
        for (mention in InTextCitation.mentions(text)) {
            if (mention.numbers.any { it in available }) {
                out += ReadingInlineLink(
                    mention.start, mention.end,
                    ReadingInlineLink.Destination.Citation(mention.text),
                )
            }
        }
        return out
    }
}
