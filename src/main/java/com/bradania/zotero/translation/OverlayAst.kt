package com.bradania.zotero.translation

import org.json.JSONObject

/**
 * Parser for the overlay AST:
 * `{ blocks:[{ id, kind, text, captionBlockId, quads:[{top_left, bottom_right,
 * page}], lineMap:[{pageIndex, utf16Length, fontSize}] }] }`
 * where quad i pairs with lineMap i, `page` is 1-based.
 */
class OverlayAst(
    /** blocks in the AST's output order. */
    val blocks: List<OverlayBlock>,
) {
    /** Block by id; the first block with a given id wins. */
    val byId: Map<String, OverlayBlock> =
        buildMap {
            for (block in blocks) {
                // Only the first block per id is indexed; later duplicates stay in `blocks` but
                // are unreachable here.
                if (!containsKey(block.id)) put(block.id, block)
            }
        }

    companion object {

        fun parse(astJson: String): OverlayAst {
            // A missing or non-array "blocks" yields an empty AST, but malformed JSON still
            // throws.
            val blocksArr = JSONObject(astJson).optJSONArray("blocks") ?: return OverlayAst(emptyList())
            val out = ArrayList<OverlayBlock>(blocksArr.length())
            for (b in 0 until blocksArr.length()) {
                val bo = blocksArr.getJSONObject(b)
                // A block without a quads array is dropped entirely, so it is absent from both
                // `blocks` and `byId`.
                val quads = bo.optJSONArray("quads") ?: continue
                val lineMap = bo.optJSONArray("lineMap")
                val lines = ArrayList<OverlayLine>()
                for (i in 0 until quads.length()) {
                    val q = quads.getJSONObject(i)
                    val tl = q.getJSONObject("top_left")
                    val br = q.getJSONObject("bottom_right")
                    val x0 = tl.getDouble("x").toFloat()
                    val y0 = tl.getDouble("y").toFloat()
                    val x1 = br.getDouble("x").toFloat()
                    val y1 = br.getDouble("y").toFloat()
                    // lineMap pairs with quads by index; a missing or shorter lineMap gives null,
                    // so the line falls back to `page` and null length and font size.
                    val entry = lineMap?.optJSONObject(i)
                    // pageIndex: prefer the lineMap entry (0-based), else the
                    // quad's 1-based `page` minus 1.
                    val pageIndex = when {
                        entry != null && entry.has("pageIndex") -> entry.getInt("pageIndex")
                        else -> q.getInt("page") - 1
                    }
                    // min/max normalises swapped corners, e.g. x0=100, x1=40 gives left 40, right
                    // 100.
                    lines.add(
                        OverlayLine(
                            pageIndex = pageIndex,
                            rect = PdfRect(minOf(x0, x1), minOf(y0, y1), maxOf(x0, x1), maxOf(y0, y1)),
                            utf16Length = if (entry != null && entry.has("utf16Length")) entry.getInt("utf16Length") else null,
                            fontSize = if (entry != null && entry.has("fontSize")) entry.getDouble("fontSize").toFloat() else null,
                        )
                    )
                }
                // A missing "id" throws and aborts the whole parse; missing kind or text become
                // "", and an empty captionBlockId becomes null.
                out.add(
                    OverlayBlock(
                        id = bo.getString("id"),
                        kind = bo.optString("kind"),
                        textLength = bo.optString("text").length,
                        captionBlockId = bo.optString("captionBlockId").ifEmpty { null },
                        lines = lines,
                    )
                )
            }
            return OverlayAst(out)
        }
    }
}
