package com.bradania.zotero.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * A page artifact the extractor recognized: a glyph range of a given kind,
 * with an optional subtype.
 */
data class CoreArtifact(
    val kind: Kind,
    val subtype: String?,
    /** The first glyph the artifact covers; `end` is exclusive. */
    val start: Int,
    val end: Int,
) {
    enum class Kind(val wire: String) {
        PAGINATION("pagination"),
        WATERMARK("watermark"),
        LAYOUT("layout"),
        PAGE("page"),
        BACKGROUND("background"),
        OTHER("other");

        companion object {
            /** The kind with the given wire name, or [OTHER] for an unknown one. */
            fun of(wire: String): Kind = entries.firstOrNull { it.wire == wire } ?: OTHER
        }
    }

    /**
     * Start is inclusive and end exclusive, so start 3 and end 5 hold glyphs 3 and 4. An end at or
     * below start holds none.
     */
    fun contains(glyph: Int): Boolean = glyph in start until end

    companion object {
        /**
         * Decode a UTF-8 JSON array of objects with `kind`, optional `subtype`,
         * `start` and `end`.
         */
        fun decodeAll(bytes: ByteArray): List<CoreArtifact> {
            // Throws JSONException when the bytes are not a JSON array, an entry is not an object,
            // or kind, start or end is missing.
            val array = JSONArray(String(bytes, Charsets.UTF_8))
            return (0 until array.length()).map { index ->
                val entry = array.getJSONObject(index)
                CoreArtifact(
                    kind = Kind.of(entry.getString("kind")),
                    subtype = entry.optStringOrNull("subtype"),
                    start = entry.getInt("start"),
                    end = entry.getInt("end"),
                )
            }
        }
    }
}
