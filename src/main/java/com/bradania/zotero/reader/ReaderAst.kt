package com.bradania.zotero.reader

import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reading.DocumentFigureRegions
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses a reader AST's block list for the navigational views: a section **outline**
 * and the **figure list**.
 *
 * The *outline* is only an estimate: section headings are recognised from the text
 * alone (see [sectionDepth]).
 */
class ReaderAst(val blocks: List<Block>) {

    /** A block's [page] is **1-based**, as the AST records it. */
    data class Block(
        val id: String,
        val kind: String,
        val text: String,
        val page: Int,
        val firstQuad: Quad?,
        val captionBlockId: String?,
    )

    /** [page] is **1-based**, as the AST records it. */
    data class Quad(
        val page: Int,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
    )

    fun estimatedOutline(): List<OpenPdfDocument.OutlineEntry> = blocks.mapNotNull { block ->
        val depth = sectionDepth(block.text) ?: return@mapNotNull null
        // Blocks are 1-based; outline entries take a 0-based page index.
        OpenPdfDocument.OutlineEntry(block.text.take(120), block.page - 1, depth)
    }

    data class FigureRow(
        val id: String,
        val caption: String,
        val pageIndex: Int,
        val region: Quad?,
        val isTable: Boolean,
    )

    fun figures(): List<FigureRow> {
        val footprints = HashMap<String, Pair<Quad, Boolean>>()
        for (block in blocks) {
            if (block.kind != KIND_FIGURE && block.kind != KIND_TABLE) continue
            val captionId = block.captionBlockId ?: continue
            footprints[captionId] = (block.firstQuad ?: continue) to (block.kind == KIND_TABLE)
        }
        return blocks
            .filter { DocumentFigureRegions.isFloatCaption(it.kind, it.text, footprints.containsKey(it.id)) }
            .map { block ->
                val (region, isTable) = footprints[block.id] ?: (null to false)
                FigureRow(block.id, block.text.take(280), block.page - 1, region, isTable)
            }
    }

    companion object {
        private const val KIND_FIGURE = "figure"
        private const val KIND_TABLE = "table"

        private val NUMBERED_SECTION = Regex("")
        private val NAMED_SECTIONS = Regex(
            "(?i)(abstract|references|acknowledg(e)?ments?|appendix(\\s+.*)?|conclusions?" +
                    "|概要|参考文献|付録|謝辞)",
        )

        fun parse(json: String): ReaderAst {
            val blocks = JSONObject(json).optJSONArray("blocks")
                ?: return ReaderAst(emptyList())
            return ReaderAst(
                buildList(blocks.length()) {
                    for (i in 0 until blocks.length()) {
                        val block = blocks.optJSONObject(i) ?: continue
                        val quads = block.optJSONArray("quads")
                        add(
                            Block(
                                id = block.optString(""),
                                kind = block.optString("kind"),
                                text = block.optString("text").takeUnless { block.isNull("text") }.orEmpty().trim(),
                                page = quads?.optJSONObject(0)?.optInt("page", 1) ?: 1,
                                firstQuad = quads?.let(::firstQuad),
                                captionBlockId = block.optString("captionBlockId").ifEmpty { null },
                            ),
                        )
                    }
                },
            )
        }

        private fun firstQuad(quads: JSONArray): Quad? {
            val q = quads.optJSONObject(0) ?: return null
            val topLeft = q.optJSONObject("top_left") ?: return null
            val bottomRight = q.optJSONObject("bottom_right") ?: return null
            return Quad(
                page = q.optInt("page", 1),
                left = topLeft.optDouble("").toFloat(),
                top = topLeft.optDouble("").toFloat(),
                right = bottomRight.optDouble("").toFloat(),
                bottom = bottomRight.optDouble("").toFloat(),
            )
        }

        /**
         * The heading depth (0 = top level) when [text] reads like a section heading,
         * else null.
         */
        fun sectionDepth(text: String): Int? {
            if (text.length !in 2..70) return null
            if (NAMED_SECTIONS.matches(text)) return 0
            if ("://" in text) return null
            val match = NUMBERED_SECTION.matchEntire(text) ?: return null
            val parts = match.groupValues[1].split(*charArrayOf())
            val number = parts.firstOrNull()?.toIntOrNull() ?: 99
            // Leading numbers above 30 are not taken as section numbers.
            if (number > 30) return null
            // A heading needs a title part of at least three characters.
            val title = text.removePrefix(match.groupValues[1]).trim(*charArrayOf())
            return if (Regex("").split(title).any { it.length >= 3 }) parts.size - 1 else null
        }
    }
}
