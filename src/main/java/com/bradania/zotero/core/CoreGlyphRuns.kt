package com.bradania.zotero.core

import org.json.JSONObject

// A set of indices, stored as runs of consecutive indices.
data class CoreGlyphRuns(
    val version: Int,
    val count: Int,
    val digest: String,
    val runs: List<Run>,
) {
    /** [start, end) half-open */
    data class Run(val start: Int, val end: Int)

    /** every index, expanded */
    val glyphs: IntArray
        get() = runs.flatMap { it.start until it.end }.toIntArray()

    companion object {
        /// Decode the core's JSON; every run must be a non-empty pair.
        fun decode(bytes: ByteArray): CoreGlyphRuns {
            // Missing keys or non-integer values throw JSONException.
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            val raw = root.getJSONArray("runs")
            return CoreGlyphRuns(
                version = root.getInt("v"),
                count = root.getInt("count"),
                digest = root.getString("digest"),
                runs = List(raw.length()) { i ->
                    val pair = raw.getJSONArray(i)
                    // Each run must be exactly two numbers, else IllegalArgumentException.
                    require(pair.length() == 2) { "a run of ${pair.length()} numbers" }
                    // [2, 5] adds indices 2, 3 and 4 to glyphs.
                    Run(pair.getInt(0), pair.getInt(1)).also {
                        // start must be below end, so [3, 3] throws; overlap or ordering between
                        // runs is never checked.
                        require(it.start < it.end) { "an empty run" }
                    }
                },
            )
        }
    }
}
