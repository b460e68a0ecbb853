package com.bradania.zotero.export

import org.json.JSONException
import org.json.JSONObject

/**
 * Parsed block structure of a document AST JSON.
 *
 * Reads the envelope `{ ast: "{...}" }` where AST is
 * `{ "blocks": [{ id, kind, quads, sectionPath }, ...] }`.
 *
 * Each block carries its function (`kind`) and its source quad(s).
 */
class NotesStructure(val blocks: List<Block>) {

    /**
     * One structural block. `quads` lists every source rectangle the
     * block came from; `sectionPath` is the heading breadcrumb.
     *
     * Only `id`, `kind`, `quads` and `sectionPath` are read; any other
     * fields of a block are ignored.
     */
    data class Block(
        /** Block identifier. */
        val id: String,
        /** Block function discriminator. */
        val kind: String,
        /** Source rectangles in quad form. */
        val quads: List<Rect>,
        /** Heading breadcrumb from outermost to innermost. */
        val sectionPath: List<String>,
    )

    /**
     * Axis-aligned bounding rectangle tagged to a page number
     * (default 1).
     *
     * Derived from the AST `quads` array by taking the
     * axis-aligned bounding box of the two corner pairs:
     *   `minX = min(top_left.x, bottom_right.x)`
     *   `minY = min(top_left.y, bottom_right.y)`
     *   `maxX = max(top_left.x, bottom_right.x)`
     *   `maxY = max(top_left.y, bottom_right.y)`
     */
    data class Rect(
        val page: Int,
        val minX: Float,
        val minY: Float,
        val maxX: Float,
        val maxY: Float,
    ) {
        val width: Float get() = maxX - minX
        val height: Float get() = maxY - minY
    }

    companion object {
        /** Parse the structure envelope JSON (`{ ast: "{...}" }`). */
        fun fromEnvelope(envelopeJson: String): NotesStructure {
            val outer = JSONObject(envelopeJson)
            // A missing `ast` key throws JSONException here, unlike a missing `blocks` array,
            // which yields an empty structure.
            val astJson = outer.getString("ast")
            return fromAstJson(astJson)
        }

        /**
         * Parse the embedded AST JSON (`{ blocks: [...] }`). Returns
         * an empty structure if the AST has no `blocks` array.
         */
        @Throws(JSONException::class)
        fun fromAstJson(astJson: String): NotesStructure {
            val ast = JSONObject(astJson)
            val rawBlocks = ast.optJSONArray("blocks") ?: return NotesStructure(emptyList())
            val out = ArrayList<Block>(rawBlocks.length())
            for (i in 0 until rawBlocks.length()) {
                // Entries that are not objects are skipped, so the result can hold fewer blocks
                // than the array and list positions need not match the source indices.
                val block = rawBlocks.optJSONObject(i) ?: continue
                val rawQuads = block.optJSONArray("quads")
                val quads = ArrayList<Rect>()
                if (rawQuads != null) {
                    for (j in 0 until rawQuads.length()) {
                        // Quads that are not objects or lack either corner are dropped, so a block
                        // can end up with an empty `quads` list.
                        val q = rawQuads.optJSONObject(j) ?: continue
                        val tl = q.optJSONObject("top_left") ?: continue
                        val br = q.optJSONObject("bottom_right") ?: continue
                        // A missing or non-numeric coordinate reads as NaN, which minOf and maxOf
                        // carry into the bounds instead of skipping the quad.
                        val x1 = tl.optDouble("x").toFloat()
                        val y1 = tl.optDouble("y").toFloat()
                        val x2 = br.optDouble("x").toFloat()
                        val y2 = br.optDouble("y").toFloat()
                        // Corners are normalised, so top_left (10, 50) with bottom_right (30, 20)
                        // gives minY 20, maxY 50, width 20 and height 30.
                        quads.add(
                            Rect(
                                page = q.optInt("page", 1),
                                minX = minOf(x1, x2),
                                minY = minOf(y1, y2),
                                maxX = maxOf(x1, x2),
                                maxY = maxOf(y1, y2),
                            )
                        )
                    }
                }
                val rawPath = block.optJSONArray("sectionPath")
                // A missing `id` or `kind` becomes an empty string, and a missing `sectionPath`
                // becomes an empty list.
                out.add(
                    Block(
                        id = block.optString("id"),
                        kind = block.optString("kind"),
                        quads = quads,
                        sectionPath = if (rawPath == null) {
                            emptyList()
                        } else {
                            (0 until rawPath.length()).map { rawPath.optString(it) }
                        },
                    )
                )
            }
            return NotesStructure(out)
        }
    }
}
