/*
 * Converts an annotation's structural anchor to and from JSON with org.json. Writing leaves out
 * the fingerprint, range and quote keys when they are absent, and reading restores them as null.
 * Reading returns null when blockID is missing or empty, or when a present fingerprint is not an
 * unsigned decimal. The current flag is never written, so parsing the output of toWireJson always
 * yields true.
 */
package com.bradania.zotero.annotations

import org.json.JSONArray
import org.json.JSONObject

/**
 * Structural anchor block of an annotation. Serialized through [toWireJson]/[fromWireJson];
 * the 64-bit fingerprint is written as an unsigned decimal string.
 */
data class StructuralAnchor(
    val blockID: String,
    val blockFingerprint: ULong?,
    val sectionPath: List<String>,
    val range: AnchorTextRange?,
    val quote: AnchorQuote?,
    val sourceContentSha1: String,
    val current: Boolean = true,
) {
    fun toWireJson(): JSONObject = JSONObject().apply {
        put("blockID", blockID)
        // The decimal string keeps values above Long.MAX_VALUE exact, e.g. 18446744073709551615
        // (ULong.MAX_VALUE).
        blockFingerprint?.let { put("blockFingerprint", it.toString()) }
        put("sectionPath", JSONArray(sectionPath))
        range?.let {
            put("range", JSONObject().put("location", it.location).put("length", it.length))
        }
        quote?.let {
            put("quote", JSONObject().put("exact", it.exact).put("prefix", it.prefix).put("suffix", it.suffix))
        }
        put("sourceContentSha1", sourceContentSha1)
    }

    companion object {
        fun fromWireJson(json: JSONObject): StructuralAnchor? {
            val blockID = json.optString("blockID").ifEmpty { return null }
            val fingerprint = if (json.has("blockFingerprint") && !json.isNull("blockFingerprint")) {
                // A non-null fingerprint that fails to parse, such as "-1" or "abc", makes the
                // whole anchor null rather than dropping only the fingerprint.
                json.optString("blockFingerprint").toULongOrNull() ?: return null
            } else {
                null
            }
            val range = json.optJSONObject("range")?.let {
                // A missing location or length reads as 0.
                AnchorTextRange(it.optInt("location"), it.optInt("length"))
            }
            val quote = json.optJSONObject("quote")?.let {
                AnchorQuote(
                    exact = it.optString("exact"),
                    prefix = it.optString("prefix"),
                    suffix = it.optString("suffix"),
                )
            }
            // A missing sourceContentSha1 becomes an empty string, not a rejection.
            return StructuralAnchor(
                blockID = blockID,
                blockFingerprint = fingerprint,
                sectionPath = json.optJSONArray("sectionPath").strings(),
                range = range,
                quote = quote,
                sourceContentSha1 = json.optString("sourceContentSha1"),
                current = json.optBoolean("current", true),
            )
        }
    }
}
