package com.bradania.zotero.reading.citation

import com.bradania.zotero.reading.CaptionLabel
import com.bradania.zotero.reading.ReadingItem

/**
 * Derives figure/table/equation links ([ReadingInlineLink]s) from body text: each cross-reference
 * ("Fig. 1", "Table 2", "Equation 3") whose matching labeled block is among the targets becomes a tap
 * target that scrolls to that block. Caption-reference matching is delegated to [CaptionLabel].
 * A reference with no matching block is skipped, so it never becomes a dead link.
 */
object ReadingFigureLinks {
    // Equation cross-references in running prose: "Eq. 3", "Eqs. 3", "Equation (7)", "equations 2".
    // The leading word boundary (`\b`) keeps words that merely end in "equation" from matching.
    private val EQUATION_MENTION = Regex(
        """\b(Eqs?\.?|Equations?|eqs?\.?|equations?)\s*\(?(\d+[a-z]?)\)?""",
    )

    /** The match key of a caption's leading label, or null when it has none. Delegates to [CaptionLabel.captionKey]. */
    fun captionKey(captionText: String): String? = CaptionLabel.captionKey(captionText)

    /**
     * Maps cross-reference match keys to the block an in-text reference jumps to: figure and table blocks
     * keyed by [captionKey] of their caption, and equation blocks keyed "equation-N". On a key collision
     * the first block wins. Returns an empty map when nothing is referenceable.
     */
    fun targets(blocks: List<ReadingLinkBlock>): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        for (b in blocks) {
            when (b.type) {
                "figure", "table" -> b.captionText?.let { captionKey(it)?.let { k -> map.putIfAbsent(k, b.id) } }
                "equation" -> b.equationNumber?.trim(*charArrayOf())?.takeIf { it.isNotEmpty() }?.let { n ->
                    map.putIfAbsent("equation-$n", b.id)
                }
            }
        }
        return map
    }

    /** [targets] for a loaded item list. */
    fun targetsOfItems(items: List<ReadingItem>): Map<String, String> {
        val blocks = items.map(ReadingItem::linkBlock)
        return targets(blocks)
    }

    /** Cross-reference links in [text], resolved against [targets]. Empty when there's no text or no targets. */
    fun links(text: String, targets: Map<String, String>): List<ReadingInlineLink> {
        if (targets.isEmpty() || text.isEmpty()) return emptyList()
        val out = mutableListOf<ReadingInlineLink>()
        for (match in CaptionLabel.mentionMatches(text)) {
            val label = match.groups[1]?.value ?: continue
            val number = match.groups[2] ?: continue
            val key = CaptionLabel.key(label, number.value)
            val target = targets[key]
            if (target != null) {
                out += ReadingInlineLink(match.range.first, match.range.last + 1, ReadingInlineLink.Destination.Block(target))
                continue
            }
            // No exact hit: fall back to the leading-integer key and link only the text up to the
            // first '.' in the number.
            val leading = CaptionLabel.leadingIntegerKey(key) ?: continue
            val leadTarget = targets[leading] ?: continue
            val dot = number.value.indexOf('.')
            if (dot > 0) {
                out += ReadingInlineLink(match.range.first, number.range.first + dot, ReadingInlineLink.Destination.Block(leadTarget))
            }
        }
        for (m in EQUATION_MENTION.findAll(text)) {
            val target = targets["equation-${m.groupValues[2]}"] ?: continue
            out += ReadingInlineLink(m.range.first, m.range.last + 1, ReadingInlineLink.Destination.Block(target))
        }
        return out.sortedBy { it.start }
    }
}
