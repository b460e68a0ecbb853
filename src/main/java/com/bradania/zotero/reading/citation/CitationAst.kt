package com.bradania.zotero.reading.citation

import com.bradania.zotero.reading.citation.ReferenceCitationResolver.Bibliography
import org.json.JSONArray
import org.json.JSONObject

/**
 * The document's blocks and the citation mentions found in them, [parse]d off the AST JSON: the mentions, the [bibliography] built from the
 * reference blocks, the caption targets and the footnote targets.
 */
class CitationAst internal constructor(
    val mentions: List<CitationMention>,
    /** Resolved at [parse] time. */
    val bibliography: Bibliography,
    val captions: Map<String, CaptionTarget> = emptyMap(),
    val notes: Map<String, CaptionTarget> = emptyMap(),
) {
    fun mentionsOnPage(page: Int) = mentions.filter { it.page == page }
    val referenceMentions: List<CitationMention> get() = mentions.filter { it.kind == CitationMention.Kind.REFERENCE }
    val figureMentions: List<CitationMention> get() = mentions.filter { it.kind == CitationMention.Kind.CAPTION }

    companion object {
        val EMPTY = CitationAst(emptyList(), Bibliography.EMPTY)

        /**
         * Builds from the AST JSON string. The [Bibliography] is assembled here: each reference block's `readingOrder` is the position the
         * resolver needs, and the lexicon texts are supplied lazily from every block's kind and text.
         */
        fun parse(astJson: String): CitationAst {
            // Malformed JSON throws here. Missing members below fall back to defaults or are
            // skipped instead.
            val root = JSONObject(astJson)
            val blocks = root.optJSONArray("blocks")
            val byId = HashMap<String, String>()
            val byIdJson = HashMap<String, JSONObject>()
            val references = ArrayList<ReferenceCitationResolver.ReferenceBlock>()
            val captions = HashMap<String, CaptionTarget>()
            val registerTargets = ArrayList<Pair<String, String?>>()
            if (blocks != null) for (i in 0 until blocks.length()) {
                val block = blocks.optJSONObject(i) ?: continue
                val id = block.optString("id")
                val kind = block.optString("kind")
                // A missing or JSON-null text stays null instead of being read through optString.
                val text = if (block.has("text") && !block.isNull("text")) block.optString("text") else null
                // With duplicate ids, the last block wins in both maps.
                byId[id] = kind
                byIdJson[id] = block
                // Keeps every block in array order, duplicates included, for the lexicon texts.
                registerTargets.add(kind to text)
                when (kind) {
                    "caption" -> captions[id] = target(block)
                    "reference" -> references.add(
                        ReferenceCitationResolver.ReferenceBlock(
                            id = id,
                            text = text,
                            readingOrder = block.optInt("readingOrder", i),
                            continuesEntry = block.optBoolean("continuesEntry"),
                        ),
                    )
                }
            }
            val mentions = ArrayList<CitationMention>()
            val refs = root.optJSONArray("citationMentions")
            if (refs != null) for (i in 0 until refs.length()) {
                val r = refs.optJSONObject(i) ?: continue
                // A mention lacking a full quad with both corners is skipped.
                val quad = r.optJSONObject("quad") ?: continue
                val tl = quad.optJSONObject("top_left") ?: continue
                val br = quad.optJSONObject("bottom_right") ?: continue
                // When the target id matches no block, the kind falls back to CAPTION unless the
                // mention carries its own kind tag.
                val target = r.optString("targetBlockId")
                mentions.add(
                    CitationMention(
                        page = quad.optInt("page", 1),
                        left = tl.optDouble("x").toFloat(),
                        top = tl.optDouble("y").toFloat(),
                        right = br.optDouble("x").toFloat(),
                        bottom = br.optDouble("y").toFloat(),
                        targetBlockId = target,
                        label = r.optString("label"),
                        kind = kindOf(r, byId[target]),
                    ),
                )
            }
            // Only footnote mentions whose target block exists get a card. Repeated mentions of
            // one target collapse to one entry.
            val notes = mentions
                .filter { it.kind == CitationMention.Kind.FOOTNOTE }
                .mapNotNull { mention -> byIdJson[mention.targetBlockId]?.let { mention.targetBlockId to target(it) } }
                .toMap()
            return CitationAst(
                mentions, ReferenceCitationResolver.bibliographyOf(references) { ReferenceCitationResolver.lexiconTexts(registerTargets) }, captions, notes,
            )
        }

        /** The mention's explicit kind tag wins; the target block's KIND is the structural fallback. */
        internal fun kindOf(mention: JSONObject, targetKind: String?): CitationMention.Kind =
            CitationMention.Kind.fromWire(mention.optString("kind")) ?: kindOfTarget(targetKind)

        /** The fallback family, by the target block's KIND — see [CitationMention.Kind]. */
        internal fun kindOfTarget(kind: String?): CitationMention.Kind = when (kind) {
            "reference" -> CitationMention.Kind.REFERENCE
            "paragraph", "unknown" -> CitationMention.Kind.FOOTNOTE
            else -> CitationMention.Kind.CAPTION
        }

        /** A block's verbatim text plus the page and top of its first quad. */
        private fun target(b: JSONObject): CaptionTarget {
            val quads = b.optJSONArray("quads")
            val q = quads?.optJSONObject(0)
            val box = q?.optJSONObject("top_left")
            // With no quads, page and top are null. A missing y reads as NaN and also becomes
            // null.
            return CaptionTarget(
                text = if (b.has("text") && !b.isNull("text")) b.optString("text") else null,
                page = q?.optInt("page", 1),
                top = box?.optDouble("y")?.toFloat()?.takeUnless { it.isNaN() },
            )
        }

        /** Only the `ast` member of the envelope is needed here. */
        fun fromEnvelope(envelopeJson: String): CitationAst =
            parse(JSONObject(envelopeJson).getString("ast"))
    }
}
