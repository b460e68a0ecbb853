package com.bradania.zotero.reading.citation

import com.bradania.zotero.reading.ReadingItem

/**
 * Finds the inline links of reading blocks, keyed by block id.
 */
object ReadingInlineLinks {

    /**
     * The links one block's text carries. Only paragraphs with text carry
     * links; citation links take precedence over figure links.
     */
    fun forBlock(
        block: ReadingLinkBlock,
        figureTargets: Map<String, String>,
        citationNumbers: Set<Int>,
    ): List<ReadingInlineLink> {
        if (block.type != "paragraph") return emptyList()
        val text = block.text ?: return emptyList()
        return byPrecedence(
            listOf(
                ReadingCitationLinks.links(text, citationNumbers),
                ReadingFigureLinks.links(text, figureTargets),
            ),
        )
    }

    /** [forBlock] narrowed from the main list's items. */
    fun forItem(
        item: ReadingItem,
        figureTargets: Map<String, String>,
        citationNumbers: Set<Int>,
    ): List<ReadingInlineLink> = forBlock(item.linkBlock(), figureTargets, citationNumbers)

    /**
     * A whole column: its figure targets gathered once, then every item read
     * against them. Items without links are left out.
     */
    fun forColumn(
        items: List<ReadingItem>,
        citationNumbers: Set<Int>,
    ): Map<String, List<ReadingInlineLink>> {
        // Targets come from every item, so a paragraph can link to a figure in another item.
        val figureTargets = ReadingFigureLinks.targetsOfItems(items)
        // With duplicate ids, the last item's links win.
        return items.associate {
            it.id to forItem(it, figureTargets, citationNumbers)
        }.filterValues { it.isNotEmpty() }
    }

    /**
     * Merges [layers] in precedence order: a later layer keeps only the parts
     * of its links that earlier layers left uncovered. The result is sorted by
     * start.
     */
    fun byPrecedence(layers: List<List<ReadingInlineLink>>): List<ReadingInlineLink> {
        val accepted = mutableListOf<ReadingInlineLink>()
        for (layer in layers) {
            // Snapshot taken before each layer, so links within one layer are clipped only against
            // earlier layers, never against each other.
            val taken = accepted.sortedBy { it.start }
            layer.forEach { link -> accepted += uncovered(link, taken) }
        }
        return accepted.sortedBy { it.start }
    }

    /**
     * [link]'s sub-ranges that [taken] (sorted by start) leaves unclaimed.
     */
    private fun uncovered(
        link: ReadingInlineLink,
        taken: List<ReadingInlineLink>,
    ): List<ReadingInlineLink> {
        val free = mutableListOf<ReadingInlineLink>()
        var cursor = link.start
        // Example: link [0,10) against taken [2,4) and [3,6) yields [0,2) and [6,10).
        for (t in taken) {
            // Skips claimed ranges that end at or before the cursor or start at or after the
            // link's end.
            if (t.end <= cursor || t.start >= link.end) continue
            if (t.start > cursor) free += link.copy(start = cursor, end = t.start)
            cursor = maxOf(cursor, t.end)
            if (cursor >= link.end) break
        }
        // Keeps the tail after the last claimed range; a zero-length link yields no pieces.
        if (cursor < link.end) free += link.copy(start = cursor, end = link.end)
        return free
    }

    /**
     * Merges per-block link maps, block by block, with [byPrecedence] in the
     * order of [layers]. Blocks left without links are dropped.
     */
    fun mergeColumns(
        layers: List<Map<String, List<ReadingInlineLink>>>,
    ): Map<String, List<ReadingInlineLink>> {
        val ids = layers.flatMapTo(mutableSetOf()) { it.keys }
        // A block absent from a layer contributes no links from that layer.
        return ids.associateWith { id ->
            byPrecedence(layers.map { it[id].orEmpty() })
        }.filterValues { it.isNotEmpty() }
    }
}

/** The [ReadingLinkBlock] view of this item. */
fun ReadingItem.linkBlock(): ReadingLinkBlock = ReadingLinkBlock(
    id = id,
    type = type,
    text = text,
    captionText = captionText,
    equationNumber = equationNumber,
)
