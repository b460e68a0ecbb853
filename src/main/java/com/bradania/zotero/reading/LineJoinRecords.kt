package com.bradania.zotero.reading

import org.json.JSONArray
import org.json.JSONObject

/**
 * Line-join records for offline reading: the local [LineJoinBasis] lines (offsets, lengths and
 * the legacy tail/edits) stored in a snapshot envelope. Keys are block indices within the AST's
 * `blocks` array.
 */
object LineJoinRecords {
    /** Top-level key of the snapshot envelope that carries the join records. */
    const val ENVELOPE_KEY = "lineJoinRecords"

    private const val EDITS = "legacyEdits"
    private const val TAIL = "legacyTail"

    /**
     * Runs [core] on [ast] and attaches line-join records derived from the same `ast`. A failure
     * of [core] propagates unchanged; a failure of the [fromAst] derivation simply omits the
     * records.
     */
    fun prepare(ast: ByteArray, core: (ByteArray) -> ByteArray): String =
        attach(String(core(ast), Charsets.UTF_8), ast)

    /**
     * Injects [ast]-derived records into [envelope]. A no-op when the AST carries no legacy
     * lines, when the envelope already has records, or when the envelope is not a JSON object.
     */
    fun attach(envelope: String, ast: ByteArray): String {
        val astText = String(ast, Charsets.UTF_8)
        // A plain text search skips parsing the AST when neither legacy key appears anywhere in
        // it.
        if (!astText.contains("\"$TAIL\"") && !astText.contains("\"$EDITS\"")) return envelope
        // This also matches the key when it is nested deeper, so an envelope that mentions it
        // anywhere is returned unchanged.
        if (envelope.contains("\"$ENVELOPE_KEY\"")) return envelope
        // A malformed AST and an AST whose blocks all lack legacy lines both leave the envelope
        // untouched.
        val records = runCatching { fromAst(JSONObject(astText)) }.getOrNull()
            ?.takeIf { it.length() > 0 } ?: return envelope
        // The records are spliced in as the first member, so the envelope text is not re-parsed or
        // re-serialized.
        val open = envelope.indexOfFirst { !it.isWhitespace() }
        if (open < 0 || envelope[open] != '{') return envelope
        val tail = envelope.substring(open + 1)
        // For an empty object the comma is dropped: "{}" becomes "{\"lineJoinRecords\":{...}}".
        val separator = if (tail.trimStart().startsWith("}")) "" else ","
        return buildString {
            append("{\"$ENVELOPE_KEY\":").append(records).append(separator).append(tail)
        }
    }

    /** Block-index-keyed records from the semantic AST (`blocks[].lineMap`). */
    fun fromAst(ast: JSONObject): JSONObject {
        val out = JSONObject()
        val blocks = ast.optJSONArray("blocks") ?: return out
        for (index in 0 until blocks.length()) {
            // Blocks without legacy lines get no key, so keys can be sparse but still name each
            // block's position in `blocks`.
            val lines = lines(blocks.optJSONObject(index)?.optJSONArray("lineMap")) ?: continue
            out.put(index.toString(), JSONArray().also { array ->
                for (line in lines) {
                    array.put(JSONObject()
                        .put("offset", line.offset)
                        .put("length", line.length)
                        .apply {
                            // A null tail is written as an absent key, which read maps back to
                            // null.
                            line.legacyTail?.let { put(TAIL, it) }
                            if (line.edits.isNotEmpty()) put(EDITS, editsJson(line.edits))
                        })
                }
            })
        }
        return out
    }

    /** Parses the envelope back to a basis-compatible map; malformed entries are skipped. */
    fun read(envelope: JSONObject): Map<Int, List<LineJoinBasis.Line>> {
        val records = envelope.optJSONObject(ENVELOPE_KEY) ?: return emptyMap()
        val out = HashMap<Int, List<LineJoinBasis.Line>>()
        val keys = records.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Keys that are not integers are ignored rather than failing the whole map.
            val index = key.toIntOrNull() ?: continue
            val array = records.optJSONArray(key) ?: continue
            out[index] = buildList {
                for (i in 0 until array.length()) {
                    // Non-object entries are dropped here, so a list can end up shorter than the
                    // stored array.
                    val entry = array.optJSONObject(i) ?: continue
                    add(
                        LineJoinBasis.Line(
                            offset = entry.optInt("offset", 0),
                            length = entry.optInt("length", 0),
                            legacyTail = if (entry.has(TAIL)) entry.optString(TAIL) else null,
                            edits = parseEdits(entry.optJSONArray(EDITS)),
                        ),
                    )
                }
            }
        }
        return out
    }

    /**
     * One block's lines in basis shape, or null when no line of the block carries a legacy tail
     * or legacy edits.
     */
    fun lines(lineMap: JSONArray?): List<LineJoinBasis.Line>? {
        if (lineMap == null) return null
        var anyLegacy = false
        val lines = ArrayList<LineJoinBasis.Line>(lineMap.length())
        for (index in 0 until lineMap.length()) {
            // A non-object entry still yields a zero offset, zero length line, which keeps list
            // positions aligned with `lineMap` indices.
            val entry = lineMap.optJSONObject(index)
            // An absent and an explicit null `legacyTail` are both treated as no tail.
            val tail = entry?.takeIf { !it.isNull(TAIL) }?.optString(TAIL)
            val edits = parseEdits(entry?.optJSONArray(EDITS))
            if (tail != null || edits.isNotEmpty()) anyLegacy = true
            lines += LineJoinBasis.Line(
                offset = entry?.optInt("blockTextOffset", 0) ?: 0,
                length = entry?.optInt("utf16Length", 0) ?: 0,
                legacyTail = tail,
                edits = edits,
            )
        }
        return if (anyLegacy) lines else null
    }

    fun editsJson(edits: List<LineJoinBasis.Edit>): JSONArray =
        JSONArray().also { array ->
            for (edit in edits) {
                array.put(JSONObject().put("at", edit.at).put("length", edit.length).put("was", edit.was))
            }
        }

    private fun parseEdits(edits: JSONArray?): List<LineJoinBasis.Edit> =
        edits?.let { array ->
            buildList {
                for (j in 0 until array.length()) {
                    val edit = array.optJSONObject(j) ?: continue
                    // Missing fields default to 0 and the empty string.
                    add(LineJoinBasis.Edit(edit.optInt("at"), edit.optInt("length"), edit.optString("was")))
                }
            }
        } ?: emptyList()
}
