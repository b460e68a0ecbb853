/*
 * Turns the engine's structural audit into a typed Report and back into JSON. readingReport takes
 * the "ast" string out of an envelope, pairs it with a JSON map of page heights, passes both to
 * BradaniaCore.readingAudit and decodes the bytes it returns. Any failure along that path yields
 * the shared EMPTY report. Finding, BlockReport and PageReport each write the same keys that
 * decode reads, so output from json() can be read back by decode.
 */
package com.bradania.zotero.reading

import com.bradania.zotero.core.BradaniaCore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Typed reader for the engine's structural audit.
 *
 * The decode mirrors the wire directly, and a code this module does not recognise is dropped
 * rather than rendered as a blank row.
 */
object DocumentStructureAudit {

    /**
     * The wire string is the constant's name, so renaming a constant changes what is written and
     * what is matched. Matching in of is exact and case-sensitive.
     */
    enum class Code {
        PARA_SPLIT_MIDSENTENCE, PARA_TINY, PARA_FORMULA_FRAGMENT,
        CAP_ORPHAN_MENTION, CAP_WITHOUT_FIGURE, CAP_DUPLICATE_KEY,
        REF_LIST_SINGLE_BLOCK, REF_NO_YEARS,
        WORD_RUN_NO_SPACE, EQ_NO_MATH_WITNESS,
        TEXT_SUSPECT_SCALAR, TEXT_COMBINING_MARK_BEFORE_BASE,
        PAGE_TINY_BLOCKS, PAGE_MARGIN_EXTREME, PAGE_COLUMN_MISMATCH,
        PAGE_RESORTED_ONE_COLUMN, PAGE_GLYPH_JOIN_UNRELIABLE,
        PAGE_DROPPED_GLYPHS, PAGE_OVERLAID_DROPS, PAGE_HIDDEN_DROPS,
        ;

        val wire: String get() = name

        companion object {
            /** `null` on a code this build does not know, so the caller drops the row. */
            fun of(wire: String): Code? = entries.firstOrNull { it.name == wire }
        }
    }

    class Finding(val code: Code, val page: Int, val blockId: String? = null, val key: String? = null) {

        /**
         * Null blockId or key is left out rather than written as JSON null; optStringOrNull reads
         * an absent key back as null.
         */
        fun json(): JSONObject {
            val obj = JSONObject().put("code", code.wire).put("page", page)
            if (blockId != null) obj.put("blockId", blockId)
            if (key != null) obj.put("key", key)
            return obj
        }

        // Equality is structural rather than referential.
        override fun equals(other: Any?): Boolean =
            other is Finding && other.code == code && other.page == page &&
                other.blockId == blockId && other.key == key

        /**
         * This hashes the same four fields that equals compares, so equal findings hash alike.
         */
        override fun hashCode(): Int = listOf(code, page, blockId, key).hashCode()

        /**
         * Null parts are skipped, so page 3 with PARA_TINY and no block or key prints "3
         * PARA_TINY".
         */
        override fun toString(): String =
            listOfNotNull(page.toString(), code.wire, blockId, key).joinToString(" ")
    }

    class BlockReport(val id: String, val page: Int, val confidence: Double, val anomalies: List<Code>) {

        fun json(): JSONObject = JSONObject()
            .put("id", id).put("page", page).put("confidence", confidence)
            .put("anomalies", JSONArray(anomalies.map { it.wire }))
    }

    class PageReport(val page: Int, val anomalies: List<Code>, val score: Double, val reflowable: Boolean) {

        fun json(): JSONObject = JSONObject()
            .put("page", page).put("anomalies", JSONArray(anomalies.map { it.wire }))
            .put("score", score).put("reflowable", reflowable)
    }

    /**
     * Each derived property is recomputed on every access. Two PARA_TINY findings on page 2 and
     * one on page 5 give a count of 3 but 2 distinct pages.
     */
    class Report(
        val findings: List<Finding>,
        val blocks: List<BlockReport>,
        val pages: List<PageReport>,
    ) {
        /** Number of findings per code, sorted by code. */
        val countsByCode: Map<String, Int>
            get() = findings.groupingBy { it.code.wire }.eachCount().toSortedMap()

        /** Number of distinct pages per code, sorted by code. */
        val pagesByCode: Map<String, Int>
            get() = findings.groupBy { it.code.wire }
                .mapValues { (_, list) -> list.mapTo(HashSet()) { it.page }.size }
                .toSortedMap()

        val pagesNotReflowable: List<Int>
            get() = pages.filter { !it.reflowable }.map { it.page }

        /**
         * The comparison is strict, so a block at exactly 0.5 confidence is not listed.
         */
        val lowConfidenceBlockIds: List<String>
            get() = blocks.filter { it.confidence < 0.5 }.map { it.id }

        fun json(): JSONObject = JSONObject()
            .put("findings", JSONArray(findings.map { it.json() }))
            .put("blocks", JSONArray(blocks.map { it.json() }))
            .put("pages", JSONArray(pages.map { it.json() }))

        companion object {
            val EMPTY = Report(emptyList(), emptyList(), emptyList())

            // The bytes are read as UTF-8, and malformed JSON throws here. readingReport catches
            // that throw.
            fun decode(bytes: ByteArray): Report = decode(JSONObject(String(bytes, Charsets.UTF_8)))

            // A missing array gives an empty list, but an element that is not an object throws.
            private fun objects(obj: JSONObject, name: String): List<JSONObject> =
                obj.optJSONArray(name)?.let { array ->
                    List(array.length()) { array.getJSONObject(it) }
                } ?: emptyList()

            // Unknown anomaly codes are filtered out, so a block or page keeps its row even when
            // none of its codes is known.
            private fun codes(obj: JSONObject): List<Code> =
                obj.optJSONArray("anomalies")?.let { array ->
                    (0 until array.length()).mapNotNull { Code.of(array.getString(it)) }
                } ?: emptyList()

            private fun JSONObject.optStringOrNull(name: String): String? =
                if (has(name) && !isNull(name)) getString(name) else null

            // A finding with an unknown code is dropped as a whole. A missing required field such
            // as page or confidence throws.
            fun decode(json: JSONObject): Report = Report(
                findings = objects(json, "findings").mapNotNull { o ->
                    Code.of(o.getString("code"))?.let {
                        Finding(it, o.getInt("page"), o.optStringOrNull("blockId"), o.optStringOrNull("key"))
                    }
                },
                blocks = objects(json, "blocks").map { o ->
                    BlockReport(o.getString("id"), o.getInt("page"), o.getDouble("confidence"), codes(o))
                },
                pages = objects(json, "pages").map { o ->
                    PageReport(o.getInt("page"), codes(o), o.getDouble("score"), o.getBoolean("reflowable"))
                },
            )
        }
    }

    /** Row kind of a row standing for a whole page image. */
    const val PAGE_IMAGE = "pageImage"

    /** A page-image row for [page]. */
    fun pageImageRow(page: Int) = ReadingItem("rb-page-$page", PAGE_IMAGE, 0, null, null, false, page, "page-$page")

    /**
     * @param pageHeights the page height per page.
     */
    fun readingReport(envelope: String, pageHeights: Map<Int, Double>): Report {
        // An envelope that is not JSON, or that has no "ast" or an empty one, gives EMPTY without
        // calling the core.
        val ast = runCatching { JSONObject(envelope).optString("ast") }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: return Report.EMPTY
        // Pages are keyed by their number as a string, so page 1 with height 792.0 becomes
        // {"1":792.0}.
        val heights = JSONObject().apply { pageHeights.forEach { (page, h) -> put(page.toString(), h) } }
        val encoded = try {
            BradaniaCore.readingAudit(ast.toByteArray(Charsets.UTF_8), heights.toString().toByteArray(Charsets.UTF_8))
        } catch (e: LinkageError) {
            // Only a LinkageError from the core call is turned into EMPTY here; other exceptions
            // propagate to the caller.
            return Report.EMPTY
        }
        // A null result from the core, or bytes that fail to decode, also give EMPTY.
        return encoded?.let { runCatching { Report.decode(it) }.getOrDefault(Report.EMPTY) } ?: Report.EMPTY
    }
}
