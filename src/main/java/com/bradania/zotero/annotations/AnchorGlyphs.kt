package com.bradania.zotero.annotations

import com.bradania.zotero.core.CoreGlyphRuns
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-page glyph runs of an anchor, versioned by [v]. Each run is a half-open
 * glyph index range; runs are stored in ascending, non-overlapping order.
 */
data class AnchorGlyphs(
    val v: Int,
    val pages: List<Page>,
) {
    /** The entry for the given page index, or null if there is none. */
    fun page(index: Int): Page? = pages.firstOrNull { it.page == index }

    fun toJson(): JSONObject =
        JSONObject()
            .put("pages", JSONArray(pages.map { it.toJson() }))
            .put("v", v)

    companion object {
        /**
         * Parses [toJson]'s output. Returns null for a null object or for any
         * malformed input, including runs that are empty, out of order,
         * overlapping or reaching past the page's glyph count.
         */
        fun fromJson(json: JSONObject?): AnchorGlyphs? {
            if (json == null) return null
            // Any failed JSON lookup or failed require becomes null rather than a thrown
            // exception.
            return runCatching {
                val pages = json.getJSONArray("pages")
                val v = json.getInt("v")
                AnchorGlyphs(
                    v,
                    (0 until pages.length()).map { pageIndex ->
                        val entry = pages.getJSONObject(pageIndex)
                        val count = entry.getInt("count")
                        val runs = entry.getJSONArray("runs")
                        val page = entry.getInt("page")
                        val digest = entry.getString("digest")
                        // Reset for each page, so order is only checked within one page, and the
                        // first run may start at 0.
                        var previousEnd = 0
                        val ranges = (0 until runs.length()).map { runIndex ->
                            val pair = runs.getJSONArray(runIndex)
                            // Each run must be exactly a two-element [start, end) array.
                            require(pair.length() == 2)
                            val start = pair.getInt(0)
                            val end = pair.getInt(1)
                            // Rejects empty runs and overlaps but allows touching ones: [0,3] then
                            // [3,5] passes, [0,3] then [2,5] fails. An end may equal count.
                            require(start >= previousEnd && start < end && end <= count)
                            previousEnd = end
                            start until end
                        }
                        Page(page, count, digest, ranges)
                    },
                )
            }.getOrNull()
        }
    }

    data class Page(
        val page: Int,
        val count: Int,
        val digest: String,
        val runs: List<IntRange>,
    ) {
        /** Every glyph index covered by [runs], in order. */
        fun glyphs(): IntArray {
            // IntRange.last is inclusive, so 2 until 5 has last 4 and contributes 3 slots.
            val out = IntArray(runs.sumOf { it.last - it.first + 1 })
            var i = 0
            for (range in runs) {
                for (glyph in range) {
                    out[i++] = glyph
                }
            }
            return out
        }

        /** Runs are written as `[start, end)` pairs. */
        fun toJson(): JSONObject =
            JSONObject()
                .put("count", count)
                .put("digest", digest)
                .put("page", page)
                .put("runs", JSONArray(runs.map { JSONArray().put(it.first).put(it.last + 1) }))

        companion object {
            // Each run is mapped as start until end, so end is excluded, as in the JSON pairs.
            fun of(page: Int, runs: CoreGlyphRuns): Page =
                Page(page, runs.count, runs.digest, runs.runs.map { it.start until it.end })
        }
    }
}
