package com.bradania.zotero.reading

import com.bradania.zotero.reading.citation.CitationAst
import com.bradania.zotero.reading.citation.CitationMention
import org.json.JSONException
import org.json.JSONObject

/**
 * Footnote linkage over reading items: in-text raised markers are linked to
 * the footnote blocks that open with the same label on the same page.
 */
internal object ReadingFootnoteLinks {

    /** A footnote target: the note keyed by page and its opening label. */
    data class Key(val page: Int, val label: String)

    /** One in-text marker→footnote target, UTF-16 offsets in the block text. */
    data class Link(val start: Int, val end: Int, val target: String)

    /**
     * Ids of the blocks that citation mentions resolve to as footnotes.
     * Empty when the AST has no blocks or no citation mentions.
     */
    @Throws(JSONException::class)
    fun noteIds(astJson: String): Set<String> {
        /**
         * Malformed JSON throws JSONException rather than returning an empty set.
         */
        val ast = JSONObject(astJson)
        val blocks = ast.optJSONArray("blocks") ?: return emptySet()
        val kindById = HashMap<String, String>()
        for (index in 0 until blocks.length()) {
            val block = blocks.optJSONObject(index) ?: continue
            // A repeated block id keeps the kind of the last block with that id.
            kindById[block.optString("id")] = block.optString("kind")
        }
        val mentions = ast.optJSONArray("citationMentions") ?: return emptySet()
        val ids = HashSet<String>()
        for (index in 0 until mentions.length()) {
            val mention = mentions.optJSONObject(index) ?: continue
            val target = mention.optString("targetBlockId")
            if (CitationAst.kindOf(mention, kindById[target]) == CitationMention.Kind.FOOTNOTE) ids.add(target)
        }
        return ids
    }

    /**
     * Footnote targets by page and opening label. The first block per key
     * wins. Empty when [noteIds] is.
     */
    fun targets(noteIds: Set<String>, items: List<ReadingItem>): Map<Key, String> {
        if (noteIds.isEmpty()) return emptyMap()
        val targets = LinkedHashMap<Key, String>()
        items.forEach { item ->
            if (item.sourceBlockId !in noteIds) return@forEach
            val label = FootnoteMarker.opening(item.text ?: return@forEach) ?: return@forEach
            // putIfAbsent keeps the earliest block in item order for each page and label, so a
            // repeated label on the same page points at the first note.
            targets.putIfAbsent(Key(item.sourcePage, label), item.id)
        }
        return targets
    }

    /**
     * The marker runs of one paragraph that resolve to a footnote target.
     * Paragraphs opening with a raised mark never link — a marker is the
     * call-out, not the note.
     */
    fun links(item: ReadingItem, targets: Map<Key, String>): List<Link> {
        if (targets.isEmpty()) return emptyList()
        if (item.type != "paragraph") return emptyList()
        if (item.scripts.isEmpty()) return emptyList()
        val text = item.text ?: return emptyList()
        // Any run not flagged superscript is treated as a subscript.
        val runs = item.scripts.map {
            InlineScriptRules.BlockRun(
                it.start, it.length,
                if (it.superscript) InlineScriptRules.Kind.SUPERSCRIPT else InlineScriptRules.Kind.SUBSCRIPT,
            )
        }
        // A paragraph that opens with a raised mark is taken to be a note itself, so none of its
        // markers link, including later ones.
        if (FootnoteMarker.opensWithARaisedMark(text, runs)) return emptyList()
        val links = ArrayList<Link>()
        runs.forEach { run ->
            if (!FootnoteMarker.isMarker(run, text)) return@forEach
            val marker = FootnoteMarker.markerText(run, text) ?: return@forEach
            val labels = FootnoteMarker.labels(marker.trim())
            // A marker may carry several labels; the first one with a target wins.
            val target = labels.firstNotNullOfOrNull { label -> targets[Key(item.sourcePage, label)] }
            if (target != null) {
                // End is exclusive. For example, a run at offset 12 with UTF-16 length 2 gives
                // Link(12, 14).
                links.add(Link(run.blockTextOffset, run.blockTextOffset + run.utf16Length, target))
            }
        }
        return links
    }

    /** The whole column at once: item id → links, empty lists dropped. */
    fun forColumn(items: List<ReadingItem>, noteIds: Set<String>): Map<String, List<Link>> {
        val targets = targets(noteIds, items)
        // With no targets, no paragraph can link, so the per-item pass is skipped.
        if (targets.isEmpty()) return emptyMap()
        // If item ids repeat, the last item's links replace the earlier ones.
        return items.associate { it.id to links(it, targets) }
            .filterValues { it.isNotEmpty() }
    }
}
