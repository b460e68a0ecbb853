package com.bradania.zotero.course

import org.json.JSONArray
import org.json.JSONObject

/** A stored review result: the chosen answers, how many matched, and
 *  when it was taken. */
data class CourseReviewRecord(
    val answers: List<Int>,
    val matched: Int,
    /** Epoch millis, decoded from the record's ISO-8601 `at`. */
    val atMillis: Long,
) {
    /** The record's own wire shape (`at` as ISO-8601). */
    fun toJson(): JSONObject = JSONObject()
        .put("answers", JSONArray(answers))
        .put("matched", matched)
        .put(
            "at",
            java.time.format.DateTimeFormatter.ISO_INSTANT
                .format(java.time.Instant.ofEpochSecond(atMillis / 1000))
        )

    companion object {
        /** Strictly tolerant: anything that is not a well-formed record
         *  (foreign object, wrong types, bad date) drops to null. */
        fun fromJson(o: JSONObject?): CourseReviewRecord? {
            // A missing object, an answers value that is not an array, or an unparseable at all
            // yield null.
            o ?: return null
            val arr = o.optJSONArray("answers") ?: return null
            // One non-numeric element returns null from fromJson. Fractional numbers are truncated
            // by toInt.
            val answers = (0 until arr.length()).map {
                (arr.opt(it) as? Number ?: return null).toInt()
            }
            val at = runCatching {
                // An absent at reads as "", which fails to parse, so the record is dropped.
                java.time.Instant.parse(o.optString("at")).toEpochMilli()
            }.getOrNull() ?: return null
            // matched is not checked against answers, and it defaults to 0 when absent.
            return CourseReviewRecord(answers, o.optInt("matched"), at)
        }
    }
}
