/*
 * Turns reading rows and a stored ink document into JSON for the native placement core, and reads
 * the core's answer back into ink buckets grouped by row. rows() builds the document side; place()
 * builds the bucket side with buckets(), joins both in input(), and calls the core up to three
 * times with less evidence each time. The first answer is parsed by result(), and when every call
 * fails natively() places strokes without the core. nativeBuckets() and patched() work from an
 * existing Result: the first finds buckets whose strokes all stay on their own row, and the second
 * reuses the previous placement for changed buckets or returns null when a full pass is needed.
 * StaleTables derives bases from older source tables supplied as evidence.
 */
package com.bradania.zotero.reading

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.InkDeviceRecord
import com.bradania.zotero.ink.InkDocText
import com.bradania.zotero.ink.ReadingBucket
import com.bradania.zotero.ink.ReadingInkPart
import com.bradania.zotero.ink.StoredStroke
import java.time.Instant
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless apart from the string constant, so every function can be called from any thread; all
 * state lives in the Rows, Buckets and Result values passed between calls.
 */
object ReadingInkPlacement {
    /** The rows' document JSON for the core, plus the bucket bookkeeping needed to read its answer. */
    class Rows internal constructor(
        internal val documentJson: String,
        internal val bucketOfBlock: Map<String, Long>,
        /** Buckets that are a row's own ink bucket. */
        internal val primary: Set<Long>,
        /** Buckets that are a row's secondary bucket. */
        internal val secondary: Set<Long>,
        val rowOfBucket: Map<Long, ReadingItem>,
    ) {
        /**
         * Rows with no source block (including EMPTY) give an empty map here, and place() then
         * returns Result.EMPTY without calling the core.
         */
        val isEmpty: Boolean get() = bucketOfBlock.isEmpty()

        /** Sort rank: a row's own bucket first, then secondary buckets, then anything else. */
        internal fun precedence(bucket: Long): Int = when (bucket) {
            in primary -> 0
            in secondary -> 1
            else -> 2
        }

        companion object {
            /**
             * A document with no blocks and empty bookkeeping, so isEmpty is true.
             */
            val EMPTY = Rows("{\"blocks\":[]}", emptyMap(), emptySet(), emptySet(), emptyMap())
        }
    }

    /**
     * Each field is null when the candidate JSON lacks it or does not parse; rows() and
     * kindOfRow() then fall back to kindToken() and the row's list index.
     */
    private class Candidate(val kind: String?, val order: Int?, val fingerprint: String?) {
        companion object {
            /**
             * Matches only non-negative integer literals, and finds the first such key anywhere in
             * the raw text, including inside nested objects.
             */
            private val FINGERPRINT = Regex("\"fingerprint\"\\s*:\\s*(\\d+)")

            /**
             * Never throws: a parse failure leaves kind and order null, but the fingerprint is
             * still searched for in the raw text.
             */
            fun of(json: String): Candidate {
                val parsed = runCatching { JSONObject(json) }.getOrNull()
                // An empty kind string is treated as absent so kindToken() supplies one.
                val kind = parsed?.optString("kind")?.takeIf { it.isNotEmpty() }
                // `null` means no intrinsic order: callers fall back to document order.
                val order = parsed?.takeIf { it.has("order") }?.optInt("order")
                // Kept as the exact digits from the JSON text.
                val fingerprint = FINGERPRINT.find(json)?.groupValues?.get(1)
                // A fingerprint kept as text passes on a number wider than Int or Long without
                // change.
                return Candidate(kind, order, fingerprint)
            }
        }
    }

    /** Builds the core's document: one block per reading row, plus the source blocks no row shows. */
    fun rows(
        items: List<ReadingItem>,
        sources: Map<String, SourceBlock>,
        hiddenTextPages: Set<Int> = emptySet(),
        legacyRegions: Map<String, List<Double>> = emptyMap(),
    ): Rows {
        // Collected per row in a single pass: the blocks JSON, the block IDs any row shows
        // (rowOf), the block IDs sent with line data (basisOf), and the bucket maps Rows needs to
        // read the core's answer.
        val blocks = JSONArray()
        val rowOf = HashSet<String>()
        val basisOf = HashSet<String>()
        val primary = LinkedHashMap<String, Long>()
        val primarySet = HashSet<Long>()
        val secondarySet = HashSet<Long>()
        val rows = LinkedHashMap<Long, ReadingItem>()
        // The index counts skipped rows as well, so a row without its own order gets its position
        // in the full list, for example 4 for the fifth item even when an earlier item had no
        // source block.
        for ((index, item) in items.withIndex()) {
            // Rows without a source block produce no block and claim no buckets.
            if (item.sourceBlockId.isEmpty()) continue
            rowOf.add(item.sourceBlockId)
            item.captionBlockId?.let(rowOf::add)
            // When two rows share a source block, the block keeps the first row's bucket, so
            // result() groups both rows' ink under that bucket.
            primary.putIfAbsent(item.sourceBlockId, item.inkBucket)
            primarySet.add(item.inkBucket)
            val secondary = ReadingInkShown.secondaryBucket(item.sourceBlockId)
            secondarySet.add(secondary)
            // First row wins, same rule as `primary`.
            rows.putIfAbsent(item.inkBucket, item)
            rows.putIfAbsent(secondary, item)

            val candidate = Candidate.of(item.inkCandidateJson)
            // The candidate's own kind wins over the one derived from the row's type.
            val kind = candidate.kind ?: kindToken(item)
            val source = sources[item.sourceBlockId]
            // Source line pages are made one-based here, so lastPage is the largest of these and
            // sourcePage; for example, sourcePage 3 with lines on page indexes 2 and 3 gives
            // lastPage 4.
            val lastPage = source?.lines?.map { it.pageIndex + 1 } ?: emptyList()
            val block = JSONObject()
                .put("id", item.sourceBlockId).put("kind", kind)
                .put("page", item.sourcePage!!).put("lastPage", maxOf(lastPage.maxOrNull() ?: item.sourcePage, item.sourcePage))
                .put("order", candidate.order ?: index)
            // Text blocks either get a line basis or are marked basisRefused; a missing source, a
            // row with no text, or text that differs from the source all refuse it.
            if (isTextKind(kind)) {
                val text = item.text
                text?.let { block.put("text", it) }
                // Line data is only sent when the row shows exactly the source block's text.
                if (source != null && text != null && source.text == text) {
                    // Marking the block here keeps its text out of unshownTexts below, even when
                    // basisLines() then finds no usable lines.
                    basisOf.add(item.sourceBlockId)
                    basisLines(source, text)?.let { lines ->
                        block.put("lines", linesJson(lines))
                        // Per-line pages are sent only when the basis has one line per source
                        // line, so indexes into linePages match the lines array.
                        if (lines.size == source.lines.size) {
                            block.put("linePages", JSONArray(source.lines.map { it.pageIndex + 1 }))
                        }
                    }
                    // PDF lines are attached independently of the line basis and may be present
                    // when lines is not.
                    pdfLines(source)?.let { block.put("pdfLines", it) }
                } else block.put("basisRefused", true)
            }
            // eq, fig and tbl blocks carry a region; only equations take a legacy region and only
            // figures and tables report whether a caption exists.
            if (isCardKind(kind)) {
                cardRegion(item, kind, sources)?.let { block.put("region", JSONArray(it)) }
                if (kind == "eq") legacyRegions[item.sourceBlockId]?.let { block.put("legacyRegion", JSONArray(it)) }
                if (kind != "eq") block.put("hasCaption", item.captionText != null)
            }
            candidate.fingerprint?.let { block.put("fingerprint", it) }
            blocks.put(block)
        }
        // Sources that no row shows, either as its source block or its caption, are listed as
        // hidden; sources without line data from a row are sent as unshown texts.
        val hidden = JSONArray()
        val unshownTexts = JSONArray()
        for ((id, source) in sources) {
            if (id !in rowOf) hidden.put(id)
            // Empty texts are skipped; a source whose row refused its basis is still listed here
            // with its own text.
            if (id !in basisOf && source.text.isNotEmpty()) unshownTexts.put(
                JSONObject().put("id", id)
                    .put("text", source.lineJoinLines?.let { LineJoinBasis.of(source.text, it)?.lineJoinText } ?: source.text)
                    .put("page", source.lines.map { it.pageIndex + 1 }.minOrNull() ?: 0)
                    .put("lastPage", source.lines.map { it.pageIndex + 1 }.maxOrNull() ?: 0),
            )
        }
        // Pages with no lines fall back to 0 for both page and lastPage in the unshown text
        // entries above.
        val document = JSONObject()
            .put("blocks", blocks).put("hiddenBlockIDs", hidden)
            .put("unshownTexts", unshownTexts)
        // Absent rather than empty when there are no hidden text pages.
        if (hiddenTextPages.isNotEmpty()) document.put("hiddenTextPages", JSONArray(hiddenTextPages.sorted()))
        // The first-row-wins primary map becomes bucketOfBlock, which result() and natively() use
        // to map a block ID to the bucket that represents its row.
        return Rows(document.toString(), primary, primarySet, secondarySet, rows)
    }

    /**
     * Returns null when no line set exists or when LineJoinBasis.of rejects the lines for this
     * text, so rows() then sends no lines entry.
     */
    private fun basisLines(source: SourceBlock, text: String): List<LineJoinBasis.Line>? {
        // Without join lines, fall back to one line per source line; all-empty lines give no basis.
        val lines = source.lineJoinLines
            ?: source.lines.map { LineJoinBasis.Line(it.blockTextOffset, it.length) }.takeIf { it.any { line -> line.length > 0 } }
            ?: return null
        // Only lines that form a valid basis for the text are offered.
        return lines.takeIf { LineJoinBasis.of(text, it) != null }
    }

    /**
     * Optional fields are written only when present or non-empty, so the core sees just offset and
     * length for a plain line.
     */
    private fun linesJson(lines: List<LineJoinBasis.Line>): JSONArray {
        val array = JSONArray()
        for (line in lines) {
            val entry = JSONObject().put("offset", line.offset).put("length", line.length)
            if (line.insertedSpaces.isNotEmpty()) entry.put("insertedSpaces", JSONArray(line.insertedSpaces))
            line.legacyTail?.let { entry.put("legacyTail", it) }
            if (line.edits.isNotEmpty()) entry.put("edits", LineJoinRecords.editsJson(line.edits))
            array.put(entry)
        }
        return array
    }

    /** The block's lines in PDF coordinates, or `null` when any line has no PDF start index. */
    private fun pdfLines(source: SourceBlock): JSONArray? {
        // An empty block has no PDF lines to report.
        if (source.lines.isEmpty()) return null
        // A single negative start index drops the whole array rather than sending partial
        // coordinates.
        if (source.lines.any { it.pdfStartIndex < 0 }) return null
        val array = JSONArray()
        for (line in source.lines) {
            // Unlike the other page fields in rows(), this page is the raw pageIndex without
            // adding one.
            val entry = JSONObject()
                .put("page", line.pageIndex).put("pdfStart", line.pdfStartIndex)
                .put("length", line.length).put("offset", line.blockTextOffset)
            if (line.insertedSpaces.isNotEmpty()) entry.put("insertedSpaces", JSONArray(line.insertedSpaces))
            array.put(entry)
        }
        return array
    }

    /**
     * Returns [minX, minY, width, height] of the card's box, or null when no box can be found.
     */
    private fun cardRegion(item: ReadingItem, kind: String, sources: Map<String, SourceBlock>): List<Double>? {
        val box = if (kind == "eq") {
            val source = sources[item.sourceBlockId]
            // Equations union the boxes of their lines on the first line's page.
            val first = source?.lines?.firstOrNull() ?: return null
            // reduce cannot fail because the first line always matches its own page; lines on
            // later pages are left out of the union.
            source.lines.filter { it.pageIndex == first.pageIndex }.map { it.box }.reduce { a, b -> a.union(b) }
        } else {
            // Figures and tables look up by their caption's block ID when they have one, so the
            // card and the caption share a key.
            val captionId = item.captionBlockId ?: item.sourceBlockId
            // Prefer the separate figure block; otherwise the caption's own block if it is a figure or table.
            val card = sources["$captionId/figure"]
                ?: sources[captionId]?.takeIf { it.kind == "figure" || it.kind == "table" }
            // Only the first line's box is used for figures and tables.
            card?.lines?.firstOrNull()?.box ?: return null
        }
        return listOf(box.minX, box.minY, box.width, box.height)
    }

    /**
     * Headings carry their level, so level 2 gives "h2"; unknown types pass through unchanged.
     */
    fun kindToken(item: ReadingItem): String = when (item.type) {
        "equation" -> "eq"; "figure" -> "fig"; "table" -> "tbl"; "reference" -> "ref"
        "paragraph" -> "p"; "heading" -> "h" + item.level; "translation" -> "tr"
        "pageImage" -> "page"; else -> item.type
    }

    /**
     * "h" alone and "hx" are not text kinds; "h12" is.
     */
    fun isTextKind(token: String): Boolean =
        token == "p" || token == "ref" || (token.length >= 2 && token[0] == 'h' && token.drop(1).all(Char::isDigit))

    fun isCardKind(token: String): Boolean = token == "eq" || token == "fig" || token == "tbl"

    /**
     * Output of buckets(): the bucket array sent to the core, the evidence kept per bucket for
     * result(), and the tombstones.
     */
    class Buckets(
        val json: JSONArray,
        val evidence: Map<Long, BucketEvidence>,
        /** Tombstoned block IDs from the document. */
        val tombstones: List<String>,
    )

    /**
     * Kept per bucket so result() and patched() can attach the bucket's identity JSON to strokes
     * shown on another row.
     */
    class BucketEvidence(
        val bucket: Long,
        val space: String?,
        val identityJson: String?,
        // The basis recorded for the bucket, after any table fallback.
        val basis: InkDeviceRecord.Basis?,
    )

    /** Device record, content hash and stale tables available beyond the document itself. */
    class Evidence(
        val record: InkDeviceRecord? = null,
        val contentSha1: String? = null,
        val tables: List<Map<*, *>> = emptyList(),
    ) {
        /**
         * No record, no content hash and no tables: the evidence used for the last core attempt in
         * place().
         */
        companion object { val NONE = Evidence() }
    }

    /** The document's reading buckets in the core's input form, with the evidence used for each. */
    internal fun buckets(
        doc: ByteArray,
        evidence: Evidence,
        // Injectable so the core binding can be replaced.
        ambiguity: (String, List<String>) -> Pair<List<Any?>?, Boolean>? = ::coreAmbiguity,
        now: Instant = Instant.now(),
        // Sends the basis' identity instead of the entry's, and no wire basis.
        stripBases: Boolean = false,
        // Adds a geometry key to every stroke.
        shapes: Boolean = true,
    ): Buckets {
        // An unparsable or non-map document yields empty buckets, evidence and tombstones rather
        // than throwing.
        val parsed = runCatching { InkDocText.parse(doc) as? Map<*, *> }.getOrNull()
            ?: return Buckets(JSONArray(), emptyMap(), emptyList())
        // Only the string keys of the tombstones map are kept; its values are not read.
        val tombstones = (parsed["tombstones"] as? Map<*, *>)?.keys?.mapNotNull { it as? String } ?: emptyList()
        val json = JSONArray()
        val basis = LinkedHashMap<Long, BucketEvidence>()
        // One StaleTables per call, so its lazy indexes and text cache are rebuilt on each attempt
        // in place().
        val tables = StaleTables(evidence.tables, ambiguity)
        val reading = parsed["reading"] as? List<*> ?: emptyList<Any>()
        for (any in reading) {
            val entry = any as? Map<*, *> ?: continue
            // Entries whose bucket is not a raw integer text are skipped, as are entries with an
            // unknown space label just below.
            val bucket = (entry["bucket"] as? InkDocText.Raw)?.text?.toLongOrNull() ?: continue
            val space = entry["space"] as? String
            if (ReadingInkSpace.isUnknownLabel(space)) continue
            val textAnchored = ReadingInkSpace.isTextAnchored(space)
            val strokes = JSONArray()
            (entry["strokes"] as? List<*> ?: emptyList<Any>()).forEachIndexed { index, item ->
                val stroke = item as? Map<*, *> ?: return@forEachIndexed
                strokeJson(stroke, index, textAnchored, shapes)?.let { strokes.put(it) }
            }
            // With stripBases the basis' own identity is preferred, falling back to the entry's
            // identity when the basis has none.
            val identity = (if (stripBases) (entry["basis"] as? Map<*, *>)?.get("identity") as? Map<*, *> else null)
                ?: (entry["identity"] as? Map<*, *>)
            val identityJson = identity?.let(InkDocText::write)
            val bucketBasis = if (stripBases) null else entry["basis"] as? Map<*, *>
            val record = evidence.record
            // The device record's basis for this bucket, with coordinate fields dropped when it
            // was taken on different content.
            var own = record?.basis(bucket)?.onContent(evidence.contentSha1)
            // The entry's own basis is used only when the record's basis adopts it.
            val adopted = bucketBasis?.let { InkDeviceRecord.Basis.adopting(it, now, null) }
                ?.takeIf { InkDeviceRecord.adopts(it, own) } ?: own
            val blockID = identity?.get("blockID") as? String
            // Stale tables are consulted unless the identity names this very bucket or the basis was written.
            val tableHit = if ((blockID == null || ReadingInkShown.secondaryBucket(blockID) != bucket) &&
                adopted?.source != "written"
            ) tables.block(blockID, bucket) else null
            if (tableHit != null) {
                // The table basis is merged into the record's basis, which is what the core
                // receives as basis; when merging returns null the record's basis is kept.
                InkDeviceRecord.merging(own, tableHit.basis(now))?.let { own = it }
            }
            // The bucket number is sent as a string, and result() parses it back with
            // toLongOrNull.
            val obj = JSONObject().put("number", bucket.toString()).put("strokes", strokes)
            identityJson?.let { obj.put("identity", it) }
            bucketBasis?.let { obj.put("wireBasis", InkDocText.write(it)) }
            own?.let { obj.put("basis", it.json) }
            tableHit?.let { hit -> hit.oldPDFLines()?.let { obj.put("oldPDFLines", it) } }
            json.put(obj)
            // The evidence kept is the table basis when a table matched, otherwise the adopted
            // basis, not the merged one sent to the core.
            basis[bucket] = BucketEvidence(bucket, space, identityJson, tableHit?.basis(now) ?: adopted)
        }
        return Buckets(json, basis, tombstones)
    }

    /**
     * Returns null for strokes the core should not see: too few points, or a text-anchored stroke
     * whose first x is missing or not numeric.
     */
    private fun strokeJson(stroke: Map<*, *>, index: Int, textual: Boolean, shapes: Boolean): JSONObject? {
        val points = stroke["points"] as? List<*> ?: emptyList<Any>()
        // Text-anchored strokes need three points, others two.
        val minimum = if (textual) 3 else 2
        if (points.size < minimum) return null
        // The index is the stroke's position in the stored list, which result() uses to find the
        // stroke again.
        val entry = JSONObject().put("index", index)
        val id = stroke["id"] as? String
        id?.let { entry.put("id", it) }
        if (textual) {
            // The anchor is the first point's x in units of 3000, never below zero.
            val x = ((points[0] as? Map<*, *>)?.get("x") as? InkDocText.Raw)?.text?.toDoubleOrNull()
                ?: return null
            // For example x = 6500 gives anchor 2, and x = -10 gives floor -1, clamped to 0.
            entry.put("anchor", maxOf(floor(x / 3000.0).toInt(), 0))
        } else entry.put("anchor", "row")
        // writtenAt is added only when the stroke ID decodes as a ULID.
        id?.let { ulidSeconds(it)?.let { seconds -> entry.put("writtenAt", seconds) } }
        // The key is present when shapes is true, which is the default in both buckets() and
        // place().
        if (shapes) entry.put("geometryKey", geometryKey(stroke, points))
        return entry
    }

    /** Tool, colour, width and point coordinates in hundredths, hashed with 64-bit FNV-1a. */
    private fun geometryKey(stroke: Map<*, *>, points: List<*>): String {
        // Missing values fall back to "pen", an empty colour and 0, so two strokes with the same
        // points but no width key and width 0 get the same key.
        val text = buildString {
            append(stroke["tool"] as? String ?: "pen").append('|')
            append(stroke["color"] as? String ?: "").append('|')
            append(quantised(stroke["width"])).append('|')
            for (point in points) {
                val coordinates = point as? Map<*, *>
                append(quantised(coordinates?.get("x"))).append(',').append(quantised(coordinates?.get("y"))).append(';')
            }
        }
        var fnv = -0x340d631b7bdddcdbL
        // Each UTF-8 byte is masked to 0..255 before the xor, and the multiply wraps in 64 bits.
        for (byte in text.toByteArray()) fnv = (fnv xor (byte.toLong() and 0xff)) * 0x100000001b3L
        // Printed as unsigned hexadecimal, so the key has no minus sign.
        return fnv.toULong().toString(16)
    }

    /**
     * Rounds to the nearest hundredth, so 2.5 becomes 250; non-numeric or missing values count as
     * 0.
     */
    private fun quantised(value: Any?): Long =
        Math.round(((value as? InkDocText.Raw)?.text?.toDoubleOrNull() ?: 0.0) * 100.0)

    /** The 48-bit millisecond stamp of a ULID, in seconds, or `null` for anything that is not one. */
    internal fun ulidSeconds(id: String): Double? {
        // Only uppercase Crockford characters are accepted; lowercase IDs return null.
        if (id.length != 26) return null
        if (id.any { it !in CROCKFORD }) return null
        var value = 0L
        // The first ten characters give 50 bits; for example "00000000ZZ" yields 31*32+31 = 1023
        // ms, or 1.023 seconds.
        for (char in id.take(10)) value = (value shl 5) or CROCKFORD.indexOf(char).toLong()
        // Values that do not fit in 48 bits are not treated as ULID times.
        return if (value < (1L shl 48)) value / 1000.0 else null
    }

    /** Crockford base-32 alphabet used by ULIDs. */
    private const val CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /**
     * When the basis was taken on different content, drops its coordinate fields; the basis is
     * returned unchanged when either hash is missing or they agree.
     */
    private fun InkDeviceRecord.Basis.onContent(content: String?): InkDeviceRecord.Basis {
        val base = contentSha1
        // A basis with no content hash, or no current hash to compare with, is kept as is.
        if (content == null || base == null || base == content) return this
        val fields = InkDocText.parse(json.toByteArray()) as Map<*, *>
        val kept = fields.filterKeys {
            it !in setOf("region", "rowWidth", "rowHeight", "textScale", "ownTableCapturedAt", "localRow")
        }
        // If the filtered fields no longer form a valid basis, the original basis is returned.
        return InkDeviceRecord.Basis.of(InkDocText.write(kept)) ?: this
    }

    /**
     * Returns the ambiguous list (possibly null) and whether uniqueness was checked, or null when
     * the core call or any decoding step fails.
     */
    private fun coreAmbiguity(text: String, texts: List<String>): Pair<List<Any?>?, Boolean>? {
        // One request carries the text and all the document's texts.
        val request = JSONObject().put("text", text).put("documentTexts", JSONArray(texts))
        val response = runCatching {
            JSONObject(String(BradaniaCore.inkWrittenBasis(request.toString().toByteArray()), Charsets.UTF_8))
        }.getOrNull() ?: return null
        val basis = response.opt("basis") as? String ?: return null
        val decoded = InkDocText.parse(basis.toByteArray()) as? Map<*, *> ?: return null
        // Checked is true only for the raw literal true; any other value or a missing key counts
        // as unchecked.
        val checked = (decoded["uniqueChecked"] as? InkDocText.Raw)?.text == "true"
        @Suppress("UNCHECKED_CAST") val ambiguous = decoded["ambiguous"] as? List<Any?>
        return ambiguous to checked
    }

    /** Places the stored strokes through the core, falling back to native placement when every attempt fails. */
    fun place(
        rows: Rows,
        doc: ByteArray,
        stored: Map<Long, ReadingBucket>,
        evidence: Evidence = Evidence.NONE,
        // Injectable so the native core can be replaced.
        core: (ByteArray) -> ByteArray = { BradaniaCore.inkPlace(it) },
        ambiguity: (String, List<String>) -> Pair<List<Any?>?, Boolean>? = ::coreAmbiguity,
        stripBases: Boolean = false,
        shapes: Boolean = true,
    ): Result {
        // Nothing to place, or no row to place it on, returns an empty result without calling the
        // core.
        if (stored.isEmpty() || rows.isEmpty) return Result.EMPTY
        // First with the full evidence, then with the content hash alone.
        val layouts = listOf(
            evidence,
            Evidence(null, evidence.contentSha1, emptyList()),
        )
        // Only a failure of the core call moves on to the next attempt; result() runs outside
        // runCatching, so a malformed answer throws instead of falling back.
        for (layout in layouts) {
            val built = buckets(doc, layout, ambiguity, stripBases = stripBases, shapes = shapes)
            val out = runCatching {
                core(input(rows, built).toByteArray())
            }.getOrNull() ?: continue
            return result(out, rows, stored, built.evidence)
        }
        // Last core attempt: no evidence and no wire bases.
        buckets(doc, Evidence.NONE, ambiguity, stripBases = true, shapes = shapes).let { built ->
            runCatching { core(input(rows, built).toByteArray()) }.getOrNull()?.let { out ->
                return result(out, rows, stored, built.evidence)
            }
        }
        // Reached only when all three core calls threw.
        return natively(rows, stored)
    }

    /** Placement without the core: each block shows its own bucket plus its secondary bucket's new strokes. */
    internal fun natively(rows: Rows, stored: Map<Long, ReadingBucket>): Result {
        // Buckets are keyed by the block's first row bucket from bucketOfBlock, in the rows'
        // order.
        val shown = LinkedHashMap<Long, ReadingBucket>()
        for ((blockId, number) in rows.bucketOfBlock) {
            val own = stored[number]
            val secondary = stored[ReadingInkShown.secondaryBucket(blockId)]
            if (own == null && secondary == null) continue
            // Secondary strokes whose ID already appears in the own bucket are dropped, so a
            // stroke stored in both places is shown once.
            val extra = (secondary?.strokes ?: emptyList()).filter { stroke ->
                own?.strokes?.any { it.id == stroke.id } != true
            }
            val strokes = (own?.strokes ?: emptyList()) + extra
            // Parts are recorded only when both buckets exist; when only the secondary exists it
            // becomes the representative and its strokes need no part.
            val elsewhere = if (secondary != null && own != null) {
                extra.associate {
                    it.id to ReadingInkPart(secondary.bucket, secondary.space, secondary.anchorWidth, null)
                }
            } else emptyMap()
            // At least one of the two is non-null here because of the skip above, so the
            // double-bang holds.
            val representative = own ?: secondary!!
            shown[number] = ReadingBucket(number, representative.space, representative.anchorWidth, strokes, elsewhere)
        }
        // No unplaced strokes and no evidence; drawnCount is the number of strokes shown.
        return Result(shown, emptyList(), emptyMap(), shown.values.sumOf { it.strokes.size }, rows.rowOfBucket)
    }

    /** Buckets whose every stroke is shown beside its own row, untransformed and with nothing unplaced. */
    fun nativeBuckets(result: Result, rows: Rows, stored: Map<Long, ReadingBucket>): Set<Long> {
        // entangled counts shown strokes per origin bucket; arriving collects origins with any
        // stroke that is transformed or shown on a row other than its origin's own.
        val entangled = mutableMapOf<Long, Int>()
        val arriving = mutableSetOf<Long>()
        for ((row, placed) in result.shown) for (stroke in placed.strokes) {
            // A stroke without a part came from the row's representative bucket, taken here as the
            // row key itself.
            val origin = placed.storedElsewhere[stroke.id]?.bucket ?: row
            val originRow = rows.rowOfBucket[origin]
            // For example, a stroke from bucket 7 shown under row 5 is arriving unless the row
            // owning bucket 7 has inkBucket 5.
            if (stroke.id in placed.drawnAs || originRow == null || originRow.inkBucket != row) arriving += origin
            entangled.merge(origin, 1, Int::plus)
        }
        // A bucket with any unplaced stroke is excluded too.
        val blocked = arriving + result.unplaced.map { it.bucket }.toSet()
        // A bucket qualifies only when every stored stroke was counted as shown, so a bucket with
        // 3 stored strokes and 2 shown is not native.
        return stored.filter { (bucket, evidence) ->
            bucket !in blocked && entangled[bucket] == evidence.strokes.size &&
                rows.rowOfBucket[bucket] != null
        }.keys
    }

    /**
     * Patches the previous result for the changed buckets, or returns `null` when a changed bucket
     * needs a full placement pass.
     */
    fun patched(
        previous: Result, native: Set<Long>, known: Set<Long>, rows: Rows,
        stored: Map<Long, ReadingBucket>, changed: Set<Long>,
    ): Result? {
        // No change returns the same Result object.
        if (changed.isEmpty()) return previous
        // A full pass is needed for a changed bucket that still has strokes, is not native, and
        // was already known, lacks a row or is not stored; deleted buckets can always be patched.
        if (changed.any {
                it !in native && (it in known || it !in stored || rows.rowOfBucket[it] == null) &&
                    stored[it] != null
            }) return null

        val shown = LinkedHashMap(previous.shown)
        for (target in changed) {
            // Changed buckets without a row are left out of the patch; their stale strokes stay
            // wherever they were shown.
            val row = rows.rowOfBucket[target] ?: continue
            val home = row.inkBucket
            val homeResult = shown[home]
            // Strokes of the home row that did not come from the changed bucket.
            val retained = homeResult?.strokes.orEmpty().filter {
                (homeResult?.storedElsewhere?.get(it.id)?.bucket ?: home) != target
            }
            // A deleted bucket contributes no strokes, so its ink disappears from the row.
            val source = stored[target]?.strokes.orEmpty()
            val effective = retained + source
            val origin = HashMap<String, Long>()
            for (stroke in retained) origin[stroke.id] = homeResult?.storedElsewhere?.get(stroke.id)?.bucket ?: home
            for (stroke in source) origin[stroke.id] = target
            // Strokes are ranked by their position in their origin bucket's stored list, matching
            // the index order result() uses.
            val oldRank = HashMap<String, Int>()
            for (number in origin.values.toSet()) {
                stored[number]?.strokes?.forEachIndexed { index, stroke -> oldRank[stroke.id] = index }
            }
            // Same order as result(): own bucket first, then secondary, then others, then bucket
            // number, then stored position.
            val ordered = effective.sortedWith(
                compareBy<StoredStroke>(
                    { rows.precedence(origin.getValue(it.id)) },
                    { origin.getValue(it.id) },
                    { oldRank[it.id] ?: 0 },
                ),
            )
            // A row left with no strokes is removed from the result.
            if (ordered.isEmpty()) {
                shown.remove(home)
                continue
            }
            // The home bucket represents the row only while one of its own strokes remains.
            val representative = stored[home]?.takeIf { ordered.any { origin[it.id] == home } }
                ?: stored.getValue(origin.getValue(ordered.first().id))
            val elsewhere = HashMap<String, ReadingInkPart>()
            for (stroke in ordered) {
                val from = origin.getValue(stroke.id)
                if (from == representative.bucket) continue
                // Existing parts are reused, which keeps their identity; new ones take the
                // identity from the previous evidence.
                elsewhere[stroke.id] = homeResult?.storedElsewhere?.get(stroke.id)
                    ?: stored.getValue(from).let { body ->
                        ReadingInkPart(from, body.space, body.anchorWidth, previous.evidence[from]?.identityJson)
                    }
            }
            // Transformed forms are kept for retained strokes only, so strokes from the changed
            // bucket are drawn as stored until a full pass.
            val drawn = homeResult?.drawnAs?.filterKeys { id ->
                val from = origin[id] ?: return@filterKeys false
                from != target
            }.orEmpty()
            shown[home] = ReadingBucket(
                home, representative.space, representative.anchorWidth, ordered, elsewhere, drawn,
            )
        }
        // Unplaced entries are kept only while their stroke ID still exists in some stored bucket;
        // entries without an ID are kept.
        val live = stored.values.flatMap { layer -> layer.strokes.map { it.id } }.toSet()
        val unplaced = previous.unplaced.filter { it.id == null || it.id in live }
        // drawnCount is recomputed as the total of shown strokes rather than taken from the core.
        return Result(
            shown, unplaced, previous.evidence, shown.values.sumOf { it.strokes.size },
            rows.rowOfBucket,
        )
    }

    /** Reads the core's output into shown buckets, grouped by the row each stroke was placed on. */
    internal fun result(
        output: ByteArray,
        rows: Rows,
        stored: Map<Long, ReadingBucket>,
        evidence: Map<Long, BucketEvidence>,
    ): Result {
        // One placed stroke: the bucket it is stored in, its index there, the stored stroke and
        // its transformed form if any.
        class Drawn(val source: Long, val index: Int, val stroke: StoredStroke, val drawnAs: StoredStroke?)

        val json = JSONObject(String(output, Charsets.UTF_8))
        val array = json.optJSONArray("strokes") ?: JSONArray()
        val grouped = LinkedHashMap<Long, MutableList<Drawn>>()
        val stayed = HashSet<String>()
        val unplaced = ArrayList<Unplaced>()
        for (i in 0 until array.length()) {
            val entry = array.getJSONObject(i)
            /**
             * Entries with a non-numeric bucket, a bucket not in stored, or an index outside its
             * stroke list are ignored.
             */
            val bucket = entry.optString("bucket").toLongOrNull() ?: continue
            val index = entry.optInt("index", -1)
            val body = stored[bucket] ?: continue
            val stroke = body.strokes.getOrNull(index) ?: continue
            /**
             * Placed values other than row, text and unplaced are ignored.
             */
            when (entry.optString("placed")) {
                "row", "text" -> {
                    // The block ID is mapped to its row's bucket; unknown blocks drop the entry
                    // without recording it as stayed.
                    val row = rows.bucketOfBlock[entry.optString("blockID")] ?: continue
                    stayed.add(identity(entry, bucket, index))
                    val drawnAs = if (entry.optString("placed") == "text") {
                        // A text placement is transformed only when the core sends a line-join
                        // index that differs from the stroke's current anchor.
                        if (entry.has("lineJoinIndex")) reanchored(stroke, entry.getInt("lineJoinIndex")) else null
                    } else {
                        val old = entry.optJSONArray("oldRegion")?.doubles()
                        val new = entry.optJSONArray("newRegion")?.doubles()
                        // Both regions are needed to map a stroke; with either missing it is drawn
                        // as stored.
                        if (old == null || new == null) null
                        else ReadingCardMap.mapped(stroke, kindOfRow(rows, row), old, new)
                    }
                    grouped.getOrPut(row) { ArrayList() }.add(Drawn(bucket, index, stroke, drawnAs))
                }
                "unplaced" -> {
                    val reason = entry.optString("reason")
                    // Strokes whose translation row is gone are dropped rather than reported.
                    if (reason == "translationRowGone") continue
                    // The character index is decoded only for text-anchored strokes with more than
                    // two points.
                    val character = if (ReadingInkSpace.isTextAnchored(body.space) &&
                        stroke.points.size > 2
                    ) ReadingTextAnchor.decode(stroke.points[0]).charIndex else null
                    unplaced += Unplaced(
                        bucket, index, entry.optString("id").takeIf { it.isNotEmpty() },
                        reason,
                        if (entry.has("page")) entry.getInt("page") else null,
                        character,
                    )
                }
            }
        }
        // A stroke placed anywhere is not reported as unplaced, and each stroke is reported once.
        val pending = HashSet<String>()
        // Sorting by bucket and index before deduplication keeps the first report of each stroke
        // in stored order.
        val pendingList = unplaced.sortedWith(compareBy<Unplaced>({ it.bucket }, { it.index }))
            .filter {
                val identity = it.id ?: "${it.bucket}:${it.index}"
                // Identity is the stroke ID or bucket:index, the same form identity() uses for
                // placed strokes.
                identity !in stayed && pending.add(identity)
            }
        val shown = LinkedHashMap<Long, ReadingBucket>()
        for ((row, entries) in grouped) {
            // Precedence puts a row's own bucket first, then secondary buckets, then others; ties
            // break on bucket number, then stored index.
            val effective = entries.sortedWith(
                compareBy<Drawn>({ rows.precedence(it.source) }, { it.source }, { it.index }),
            )
            // The row's own bucket represents it only when it supplied at least one stroke.
            val representative = stored[row]?.takeIf { effective.any { it.source == row } }
                ?: stored.getValue(effective.first().source)
            val storedElsewhere = HashMap<String, ReadingInkPart>()
            val drawnAs = HashMap<String, StoredStroke>()
            for (drawn in effective) {
                drawn.drawnAs?.let { drawnAs[drawn.stroke.id] = it }
                if (drawn.source != representative.bucket) {
                    val origin = stored.getValue(drawn.source)
                    // Strokes not stored in the representative bucket get a part naming their
                    // bucket, space, anchor width and identity JSON.
                    storedElsewhere[drawn.stroke.id] = ReadingInkPart(
                        drawn.source, origin.space, origin.anchorWidth, evidence[drawn.source]?.identityJson,
                    )
                }
            }
            shown[row] = ReadingBucket(
                row, representative.space, representative.anchorWidth,
                effective.map { it.stroke }, storedElsewhere, drawnAs,
            )
        }
        // drawnCount comes from the core's answer and is 0 when absent.
        return Result(shown, pendingList, evidence, json.optInt("drawnCount"), rows.rowOfBucket)
    }

    /**
     * Falls back to bucket:index when the core sends no stroke ID.
     */
    private fun identity(entry: JSONObject, bucket: Long, index: Int) =
        entry.optString("id").ifEmpty { "$bucket:$index" }

    private fun JSONArray.doubles(): List<Double> = (0 until length()).map { getDouble(it) }

    /**
     * An empty kind is passed to ReadingCardMap when the bucket has no row.
     */
    private fun kindOfRow(rows: Rows, bucket: Long): String =
        rows.rowOfBucket[bucket]?.let { Candidate.of(it.inkCandidateJson).kind ?: kindToken(it) } ?: ""

    /** The stroke re-anchored to another character index, or `null` when the anchor is unchanged. */
    private fun reanchored(stroke: StoredStroke, index: Int): StoredStroke? {
        // A stroke without points is left unchanged.
        val anchor = stroke.points.firstOrNull() ?: return null
        val old = ReadingTextAnchor.decode(anchor)
        // Same index means no transformed form is needed.
        if (old.charIndex == index) return null
        // Only the first point is replaced; its dxEm and dyLines offsets are kept.
        return stroke.copy(points = listOf(ReadingTextAnchor.encode(index, old.dxEm, old.dyLines)) + stroke.points.drop(1))
    }

    /**
     * One stroke the core could not place; anchor is the decoded character index for text-anchored
     * strokes, otherwise null.
     */
    data class Unplaced(
        val bucket: Long,
        val index: Int,
        val id: String?,
        val reason: String,
        val page: Int?,
        val anchor: Int?,
    )

    /**
     * shown is keyed by the bucket that represents each row; rowOfBucket is carried along so
     * nativeBuckets() and patched() can find rows.
     */
    class Result(
        val shown: Map<Long, ReadingBucket>,
        val unplaced: List<Unplaced>,
        val evidence: Map<Long, BucketEvidence>,
        val drawnCount: Int,
        val rowOfBucket: Map<Long, ReadingItem> = emptyMap(),
    ) {
        companion object {
            /**
             * No shown ink, no unplaced strokes and drawnCount 0.
             */
            val EMPTY = Result(emptyMap(), emptyList(), emptyMap(), 0)
        }
    }

    /** Stale source tables, looked up by block ID or by bucket number. */
    private class StaleTables(
        private val tables: List<Map<*, *>>,
        private val ambiguity: (String, List<String>) -> Pair<List<Any?>?, Boolean>?,
    ) {
        /**
         * One map per table from block ID to block; blocks with non-string IDs share a null key,
         * and a later block with the same ID replaces an earlier one.
         */
        private val byId by lazy {
            tables.map { table -> blocks(table).associateBy { it["id"] as? String } }
        }

        // Keyed by the FNV-1a hash of the block ID.
        private val byBucket by lazy {
            // The hash is masked to non-negative so it can match a bucket number passed to
            // block().
            tables.map { table ->
                blocks(table).filter { it["id"] is String }.associateBy { fnv1a(it["id"] as String) }
            }
        }

        // Each table's block texts, collected on first use.
        private val texts = HashMap<Int, List<String>>()

        /** The matching block, preferring one whose text form is `lineJoin`. */
        fun block(blockID: String?, number: Long): Hit? {
            // With no tables no lookup is made.
            if (tables.isEmpty()) return null
            // Each table is searched by ID when an ID is given, otherwise by bucket number, never
            // both.
            val hits = tables.indices.mapNotNull { index ->
                val block = if (blockID != null) byId[index][blockID] else byBucket[index][number]
                block?.let { Hit(index, tables[index], it) }
            }
            // Among hits the first lineJoin block wins; otherwise the earliest table's hit.
            return hits.firstOrNull { it.block["textForm"] == "lineJoin" } ?: hits.firstOrNull()
        }

        /**
         * Each call to block() creates a new Hit, so the cached basis is shared only between calls
         * on the same hit, such as the two calls in buckets().
         */
        inner class Hit(private val tableIndex: Int, private val table: Map<*, *>, val block: Map<*, *>) {
            // Built once and reused on every call.
            private var built: InkDeviceRecord.Basis? = null

            fun basis(now: Instant): InkDeviceRecord.Basis {
                built?.let { return it }
                // Facts written into the basis: source, block ID, kind, pages, text, ambiguity,
                // region and capture times.
                val facts = mutableMapOf<String, Any?>(
                    "source" to "stale-ast",
                    "blockID" to block["id"],
                )
                block["kind"]?.let { facts["kind"] = it }
                block["page"]?.let { facts["page"] = it }
                (block["lastPage"] ?: block["page"])?.let { facts["lastPage"] = it }
                var ambiguous = false
                val body = block["text"] as? String
                if (body != null) {
                    facts["text"] = body
                    block["textForm"]?.let { facts["textForm"] = it }
                    val documentTexts = texts.getOrPut(tableIndex) {
                        blocks(table).mapNotNull { it["text"] as? String }
                    }
                    // Ambiguity is checked against all texts of the same table, and only for
                    // blocks that have text.
                    val riskHits = ambiguity(body, documentTexts)
                    if (riskHits != null && riskHits.second) {
                        // A block is marked ambiguous only when the check ran; a null result or an
                        // unchecked answer leaves it false.
                        ambiguous = true
                        facts["ambiguous"] = riskHits.first ?: emptyList<Any?>()
                    }
                }
                // Written as a raw literal so it is serialised as a JSON boolean, not a string.
                facts["uniqueChecked"] = InkDocText.Raw(ambiguous.toString())
                (block["region"] ?: regionOfCaption())?.let { facts["region"] = it }
                // Truncated to whole seconds.
                facts["capturedAt"] = Instant.ofEpochSecond(now.epochSecond).toString()
                (table["capturedAt"] as? String)?.let { facts["ownTableCapturedAt"] = it }
                (table["contentSha1"] as? String)?.takeIf(String::isNotEmpty)?.let { facts["contentSha1"] = it }
                // The double-bang requires these facts to form a valid basis.
                return InkDeviceRecord.Basis.of(InkDocText.write(facts))!!.also { built = it }
            }

            /** A caption borrows the region of the figure or table that names it as its caption. */
            private fun regionOfCaption(): Any? {
                // Only caption blocks borrow a region; others return null.
                if (block["kind"] != "caption") return null
                val captionID = block["id"] as? String ?: return null
                // The first figure or table naming this caption supplies the region.
                return blocks(table).firstOrNull {
                    (it["kind"] == "figure" || it["kind"] == "table") && it["captionBlockId"] == captionID
                }?.get("region")
            }

            /** The block's old line map in PDF coordinates, or `null` when any line is malformed. */
            fun oldPDFLines(): JSONArray? {
                // Each line is a list of page, PDF start, length, offset and optional inserted
                // spaces.
                val lines = block["lineMap"] as? List<*> ?: return null
                if (lines.isEmpty()) return null
                val out = JSONArray()
                for (line in lines) {
                    // Any line that is not a list or lacks one of the four integers drops the
                    // whole map.
                    val fields = line as? List<*> ?: return null
                    fun int(i: Int) = (fields.getOrNull(i) as? InkDocText.Raw)?.text?.toIntOrNull()
                    val page = int(0) ?: return null
                    val pdfStart = int(1) ?: return null
                    val length = int(2) ?: return null
                    val offset = int(3) ?: return null
                    val entry = JSONObject().put("page", page).put("pdfStart", pdfStart)
                        .put("length", length).put("offset", offset)
                    (fields.getOrNull(4) as? List<*>)?.let { arm ->
                        arm.mapNotNull { (it as? InkDocText.Raw)?.text?.toIntOrNull() }
                            .takeIf(List<Int>::isNotEmpty)?.let { entry.put("insertedSpaces", JSONArray(it)) }
                    }
                    out.put(entry)
                }
                return out
            }
        }

        /**
         * Missing or non-list blocks give an empty list, and non-map entries are skipped.
         */
        private fun blocks(table: Map<*, *>): List<Map<*, *>> =
            (table["blocks"] as? List<*> ?: emptyList<Any>()).mapNotNull { it as? Map<*, *> }

        private fun fnv1a(text: String): Long {
            var hash = -0x340d631b7bdddcdbL
            for (byte in text.toByteArray()) hash = (hash xor (byte.toLong() and 0xff)) * 0x100000001b3L
            // Clearing the sign bit keeps keys non-negative.
            return hash and Long.MAX_VALUE
        }
    }

    /** The core's input: the rows' document, the buckets and the tombstones. */
    internal fun input(rows: Rows, buckets: Buckets): String {
        // Built by hand so the document JSON is embedded verbatim.
        val text = StringBuilder(rows.documentJson.length + 256)
        // The keys are document, buckets and tombstones, in that order.
        text.append("{\"document\":").append(rows.documentJson)
        text.append(",\"buckets\":").append(buckets.json.toString())
        text.append(",\"tombstones\":").append(JSONArray(buckets.tombstones).toString())
        text.append('}')
        return text.toString()
    }
}
