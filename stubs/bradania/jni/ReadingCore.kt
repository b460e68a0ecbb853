// Stands in for the native core `bradania_jni`: reading mode's preparation and audit over the
// document AST, reading ink's identities, bases and placement, and translation keys and shares.
package bradania.jni

import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reading mode over the document AST (`{fileId, blocks: [{id, kind, quads, readingOrder,
 * lineMap, text, captionBlockId, headingLevel, inlineMath, scripts}], outline, ...}`): the
 * envelope of reading rows, the audit, the endnotes; and what reading ink needs to stay on its
 * rows.
 */
internal object ReadingCore {
    private val SENTENCE_END = Regex("[.!?:][\"'”’)\\]]*\\s*$")
    private val EQUATION_NUMBER = Regex("\\((\\d+(?:\\.\\d+)*[a-z]?)\\)\\s*$")
    private val YEAR = Regex("\\b(1[5-9]|20)\\d{2}[a-z]?\\b")
    private val MATH = Regex("[=+−×÷±∑∏∫√∞≤≥≈≠∈∂∇→←↦⊂⊆∪∩∀∃α-ωΑ-Ω^_]")
    private val NOTES_HEADING = Regex("^\\s*(\\d+\\.?\\s*)?(notes|endnotes)\\s*$", RegexOption.IGNORE_CASE)
    private val NOTE_START = Regex("^\\s*(\\[?\\d{1,3}[.)\\]]?|[*†‡§])\\s")

    /** FNV-1a 64 of [text], masked to the non-negative range: bucket numbers and fingerprints. */
    fun fnv(text: String): Long {
        var hash = -0x340d631b7bdddcdbL
        for (byte in text.toByteArray(Charsets.UTF_8)) hash = (hash xor (byte.toLong() and 0xff)) * 0x100000001b3L
        return hash and Long.MAX_VALUE
    }

    /**
     * A 64-bit SimHash of [text]'s words: texts that differ by a few words differ in few bits,
     * so anchors can find their block again after a re-read. Unsigned decimal text.
     */
    fun fingerprint(text: String): String {
        val weights = IntArray(64)
        for (word in Regex("[\\p{L}\\p{N}]+").findAll(text.lowercase())) {
            var hash = -0x340d631b7bdddcdbL
            for (byte in word.value.toByteArray(Charsets.UTF_8)) hash = (hash xor (byte.toLong() and 0xff)) * 0x100000001b3L
            for (bit in 0 until 64) weights[bit] += if (hash ushr bit and 1L == 1L) 1 else -1
        }
        var out = 0L
        for (bit in 0 until 64) if (weights[bit] > 0) out = out or (1L shl bit)
        return out.toULong().toString()
    }

    private fun blocks(ast: JSONObject) = Wire.objects(ast.optJSONArray("blocks")).sortedBy { it.optInt("readingOrder") }

    private fun page(block: JSONObject): Int = block.optJSONArray("quads")?.optJSONObject(0)?.optInt("page", 1) ?: 1

    private fun lastPage(block: JSONObject): Int = Wire.objects(block.optJSONArray("quads")).maxOfOrNull { it.optInt("page", 1) } ?: page(block)

    /** The ink kind token of a row: p, h1…, ref, eq, fig, tbl. */
    private fun token(type: String, level: Int): String = when (type) {
        "paragraph" -> "p"; "heading" -> "h$level"; "reference" -> "ref"; "equation" -> "eq"
        "figure" -> "fig"; "table" -> "tbl"; else -> type
    }

    /**
     * The reading envelope `{ast, blocks, blockFingerprints}`: one row per block in reading order, running heads
     * and feet left out, a figure or table carrying its caption, each row with its ink bucket,
     * identity and placement candidate.
     */
    fun prepare(astBytes: ByteArray): ByteArray? = Wire.refusing {
        val text = String(astBytes, Charsets.UTF_8)
        val ast = JSONObject(text)
        val ordered = blocks(ast)
        val byId = ordered.associateBy { it.getString("id") }
        // A caption goes with the figure or table that names it (or is named after it).
        val captionOf = HashMap<String, JSONObject>()
        for (block in ordered) if (block.optString("kind") in setOf("figure", "table")) {
            val caption = block.optString("captionBlockId").ifEmpty { block.getString("id").removeSuffix("/figure") }
            byId[caption]?.takeIf { it.optString("kind") == "caption" }?.let { captionOf[block.getString("id")] = it }
        }
        val taken = captionOf.values.mapTo(HashSet()) { it.getString("id") }
        val rows = JSONArray()
        val kept = ordered.filter { it.optString("kind") != "headerFooter" && it.getString("id") !in taken }
        for ((index, block) in kept.withIndex()) {
            val id = block.getString("id")
            val type = when (val kind = block.optString("kind")) {
                "unknown", "" -> "paragraph"
                else -> kind
            }
            val level = if (type == "heading") block.optInt("headingLevel", 1) else 0
            val body = block.optString("text")
            val row = JSONObject().put("id", "rb-$id").put("kind", JSONObject().put("type", type).put("level", level))
                .put("sourceBlockID", id).put("sourcePage", page(block))
            if (body.isNotEmpty()) row.put("text", body)
            if (type == "equation") EQUATION_NUMBER.find(body)?.let { row.put("equationNumber", it.groupValues[1]) }
            captionOf[id]?.let { caption ->
                row.put("captionBlockID", caption.getString("id")).put("captionText", caption.optString("text"))
                caption.optJSONArray("scripts")?.let { row.put("captionScripts", it) }
            }
            val next = kept.getOrNull(index + 1)
            if (type == "paragraph" && next?.optString("kind") == "paragraph" && body.isNotEmpty() && !SENTENCE_END.containsMatchIn(body)) {
                row.put("continuesIntoNext", true)
            }
            val kind = token(type, level)
            row.put("inkBucket", fnv("$id\u001f1"))
            row.put("inkIdentityJson", JSONObject().put("blockID", id).put("kind", kind).put("page", page(block)).toString())
            // Written by hand: the unsigned fingerprint may not fit a signed JSON number.
            row.put("inkCandidateJson", "{\"kind\":${JSONObject.quote(kind)},\"order\":$index,\"fingerprint\":${fingerprint(body)}}")
            block.optJSONArray("scripts")?.let { row.put("scripts", it) }
            block.optJSONArray("inlineMath")?.let { spans ->
                val math = JSONArray()
                for (span in Wire.objects(spans)) {
                    val quad = span.optJSONObject("quad") ?: continue
                    val tl = quad.getJSONObject("top_left")
                    val br = quad.getJSONObject("bottom_right")
                    math.put(JSONObject().put("blockTextOffset", span.optInt("blockTextOffset", -1))
                        .put("utf16Length", span.optInt("utf16Length")).put("page", quad.optInt("page", 1))
                        .put("left", tl.optDouble("x")).put("top", tl.optDouble("y"))
                        .put("right", br.optDouble("x")).put("bottom", br.optDouble("y"))
                        .put("fontSize", span.optDouble("fontSize")).put("suppressed", span.optBoolean("suppressed")))
                }
                row.put("inlineMath", math)
            }
            rows.put(row)
        }
        val prints = JSONObject()
        for (block in ordered) block.optString("text").takeIf { it.isNotEmpty() }?.let { prints.put(block.getString("id"), fingerprint(it)) }
        Wire.bytes(JSONObject().put("ast", text).put("blocks", rows).put("blockFingerprints", prints))
    }

    private fun words(text: String) = text.split(Regex("\\s+")).count { it.any(Char::isLetterOrDigit) }

    /**
     * The audit of an AST against its page heights (`{"page": height}`): findings per block and
     * page, each block's confidence and each page's score and reflowability.
     */
    fun audit(astBytes: ByteArray, heightsBytes: ByteArray): ByteArray? = Wire.refusing {
        val ordered = blocks(Wire.obj(astBytes))
        val heights = Wire.obj(heightsBytes)
        val findings = JSONArray()
        val blockCodes = LinkedHashMap<String, MutableList<String>>()
        val pageCodes = java.util.TreeMap<Int, MutableList<String>>()
        heights.keys().forEach { key -> key.toIntOrNull()?.let { pageCodes.getOrPut(it) { ArrayList() } } }
        fun find(code: String, page: Int, block: String?) {
            val finding = JSONObject().put("code", code).put("page", page)
            if (block != null) { finding.put("blockId", block); blockCodes.getOrPut(block) { ArrayList() }.add(code) }
            else pageCodes.getOrPut(page) { ArrayList() }.add(code)
            findings.put(finding)
        }
        val figures = ordered.filter { it.optString("kind") in setOf("figure", "table") }
        for ((index, block) in ordered.withIndex()) {
            val id = block.getString("id")
            val text = block.optString("text")
            val page = page(block)
            blockCodes.getOrPut(id) { ArrayList() }
            pageCodes.getOrPut(page) { ArrayList() }
            when (block.optString("kind")) {
                "paragraph" -> {
                    if (words(text) < 3) find("PARA_TINY", page, id)
                    val next = ordered.getOrNull(index + 1)
                    if (next?.optString("kind") == "paragraph" && text.isNotEmpty() && !SENTENCE_END.containsMatchIn(text) &&
                        next.optString("text").firstOrNull()?.isLowerCase() == true) find("PARA_SPLIT_MIDSENTENCE", page, id)
                }
                "caption" -> if (figures.none { it.optString("captionBlockId") == id || it.getString("id") == "$id/figure" }) find("CAP_WITHOUT_FIGURE", page, id)
                "reference" -> if (!YEAR.containsMatchIn(text)) find("REF_NO_YEARS", page, id)
                "equation" -> if (!MATH.containsMatchIn(text)) find("EQ_NO_MATH_WITNESS", page, id)
            }
            val height = heights.optDouble(page.toString(), Double.NaN)
            val outside = Wire.objects(block.optJSONArray("quads")).any { q ->
                val ys = listOf(q.getJSONObject("top_left").optDouble("y"), q.getJSONObject("bottom_right").optDouble("y"))
                !height.isNaN() && (ys.min() < -1.0 || ys.max() > height + 1.0)
            }
            if (outside) find("PAGE_MARGIN_EXTREME", page, null)
        }
        for ((page, codes) in pageCodes) {
            val paragraphs = ordered.filter { page(it) == page && it.optString("kind") == "paragraph" }
            if (paragraphs.size >= 6 && paragraphs.sumOf { words(it.optString("text")) } < paragraphs.size * 4) {
                if ("PAGE_TINY_BLOCKS" !in codes) find("PAGE_TINY_BLOCKS", page, null)
            }
        }
        val blocksOut = JSONArray()
        for (block in ordered) {
            val codes = blockCodes[block.getString("id")].orEmpty()
            blocksOut.put(JSONObject().put("id", block.getString("id")).put("page", page(block))
                .put("confidence", maxOf(0.0, 1.0 - 0.3 * codes.size)).put("anomalies", JSONArray(codes)))
        }
        val pagesOut = JSONArray()
        for ((page, codes) in pageCodes) {
            val blockFindings = ordered.filter { page(it) == page }.sumOf { blockCodes[it.getString("id")].orEmpty().size }
            val score = maxOf(0.0, 1.0 - 0.25 * codes.size - 0.05 * blockFindings)
            pagesOut.put(JSONObject().put("page", page).put("anomalies", JSONArray(codes.distinct()))
                .put("score", score).put("reflowable", codes.isEmpty() && score >= 0.5))
        }
        Wire.bytes(JSONObject().put("findings", findings).put("blocks", blocksOut).put("pages", pagesOut))
    }

    /** The ids of the paragraphs under a Notes or Endnotes heading that open with a note mark. */
    fun endnoteIds(astBytes: ByteArray): ByteArray? = Wire.refusing {
        val out = JSONArray()
        var inNotes = false
        for (block in blocks(Wire.obj(astBytes))) {
            val text = block.optString("text")
            when (block.optString("kind")) {
                "heading" -> inNotes = NOTES_HEADING.matches(text)
                "paragraph", "unknown" -> if (inNotes && NOTE_START.containsMatchIn(text)) out.put(block.getString("id"))
            }
        }
        Wire.bytes(out)
    }

    /** The identity's wire form: `{wireForm, hasOrdinal, namesCard, isStripped}`. */
    fun identityPolicy(params: ByteArray): ByteArray? = Wire.refusing {
        val identity = JSONObject(Wire.obj(params).getString("identity"))
        Wire.bytes(JSONObject().put("wireForm", identity.toString()).put("hasOrdinal", identity.has("ordinal"))
            .put("namesCard", identity.optString("kind") in setOf("fig", "tbl", "eq")).put("isStripped", false))
    }

    /**
     * The basis a bucket-starting stroke is written on: the block, its pages and kind, its text
     * and where else in the paper that text stands (`ambiguous` spans of the joined document
     * texts). With only `text` and `documentTexts` it answers the ambiguity alone. `{basis}`.
     */
    fun writtenBasis(params: ByteArray): ByteArray? = Wire.refusing {
        val p = Wire.obj(params)
        val basis = JSONObject().put("source", "written")
        for (key in listOf("blockID", "page", "lastPage", "kind")) if (p.has(key)) basis.put(key, p.get(key))
        p.optString("fullIdentity").takeIf { it.isNotEmpty() }?.let { basis.put("identity", JSONObject(it)) }
        val text = p.optString("text")
        if (text.isNotEmpty()) {
            basis.put("text", text).put("textForm", "lineJoin")
            val joined = Wire.strings(p.optJSONArray("documentTexts")).joinToString("\n")
            val spans = JSONArray()
            var at = joined.indexOf(text)
            while (at >= 0) {
                spans.put(JSONArray().put(at).put(at + text.length))
                at = joined.indexOf(text, at + 1)
            }
            // One occurrence is the block itself: only a repeat makes the text ambiguous.
            basis.put("uniqueChecked", true).put("ambiguous", if (spans.length() > 1) spans else JSONArray())
        }
        Wire.bytes(JSONObject().put("basis", basis.toString()))
    }

    /**
     * Places reading ink: each stroke of a bucket whose identity names a block the document still
     * shows lands on that block's row (on its text when anchored to a character); the rest are
     * reported unplaced with the reason. `{strokes: [{bucket, index, id, placed, blockID, reason}], drawnCount}`.
     */
    fun place(input: ByteArray): ByteArray? = Wire.refusing {
        val root = Wire.obj(input)
        val document = root.getJSONObject("document")
        val shown = Wire.objects(document.optJSONArray("blocks")).associateBy { it.getString("id") }
        val hidden = Wire.strings(document.optJSONArray("hiddenBlockIDs")).toSet()
        val dead = Wire.strings(root.optJSONArray("tombstones")).toSet()
        val out = JSONArray()
        var drawn = 0
        for (bucket in Wire.objects(root.optJSONArray("buckets"))) {
            val identity = bucket.optString("identity").takeIf { it.isNotEmpty() }?.let { runCatching { JSONObject(it) }.getOrNull() }
            val blockID = identity?.optString("blockID").orEmpty()
            val block = shown[blockID]
            for (stroke in Wire.objects(bucket.optJSONArray("strokes"))) {
                val entry = JSONObject().put("bucket", bucket.getString("number")).put("index", stroke.getInt("index"))
                stroke.optString("id").takeIf { it.isNotEmpty() }?.let { entry.put("id", it) }
                when {
                    blockID in dead -> entry.put("placed", "unplaced").put("reason", "blockDeleted")
                    block == null -> {
                        entry.put("placed", "unplaced").put("reason", if (blockID in hidden) "blockHidden" else "blockGone")
                        identity?.optInt("page", 0)?.takeIf { it > 0 }?.let { entry.put("page", it) }
                    }
                    else -> {
                        val textual = stroke.opt("anchor") is Number && block.has("text")
                        entry.put("placed", if (textual) "text" else "row").put("blockID", blockID)
                        drawn++
                    }
                }
                out.put(entry)
            }
        }
        Wire.bytes(JSONObject().put("strokes", out).put("drawnCount", drawn))
    }

    /** The share key of a unit's text: its NFC form with spaces collapsed, hashed. */
    fun translationKey(text: ByteArray): ByteArray? = Wire.refusing {
        val normal = Normalizer.normalize(String(text, Charsets.UTF_8), Normalizer.Form.NFC).trim().replace(Regex("\\s+"), " ")
        ("t1-" + Wire.sha1(normal)).toByteArray(Charsets.UTF_8)
    }

    /** Two translation shares in one: entries joined by key, the later `at` winning; [a]'s glossary first. */
    fun shareMerge(a: ByteArray, b: ByteArray): ByteArray? = Wire.refusing {
        val x = Wire.obj(a)
        val y = Wire.obj(b)
        val out = JSONObject()
        for (key in x.keys()) out.put(key, x.get(key))
        for (key in y.keys()) if (!out.has(key)) out.put(key, y.get(key))
        val entries = java.util.TreeMap<String, JSONObject>()
        for (side in listOf(x, y)) for (entry in Wire.objects(side.optJSONArray("entries"))) {
            val key = entry.optString("key")
            val held = entries[key]
            if (held == null || entry.optString("at") > held.optString("at")) entries[key] = entry
        }
        out.put("entries", JSONArray(entries.values.toList()))
        listOf(x.optString("updatedAt"), y.optString("updatedAt")).maxOrNull()?.takeIf { it.isNotEmpty() }?.let { out.put("updatedAt", it) }
        Wire.bytes(out)
    }
}
