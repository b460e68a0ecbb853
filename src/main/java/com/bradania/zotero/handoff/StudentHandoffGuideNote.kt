package com.bradania.zotero.handoff

import org.json.JSONObject

/**
 * The part of a guide note that is handed off: the summary plus the items
 * the reader answered in their own words.
 */
data class StudentHandoffGuideNote(
    val summary: String?,
    val ownWords: List<Pair<String, String>>,
) {
    /**
     * A blank summary is read as null, so a note holding only whitespace counts as empty.
     */
    val isEmpty: Boolean get() = summary == null && ownWords.isEmpty()

    companion object {
        val FIELDS = listOf("question", "method", "data", "findings", "limitations")

        /** Returns null when the bytes are not a JSON object. */
        fun read(bytes: ByteArray): StudentHandoffGuideNote? {
            // Text that is not a JSON object makes JSONObject throw, which is turned into null.
            val json = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrNull()
                ?: return null
            val items = json.optJSONObject("items")
            // Keeps FIELDS order and drops any field whose ownWords is missing, not a string, or
            // blank after trimming.
            val own = FIELDS.mapNotNull { field ->
                val text = items?.optJSONObject(field)?.opt("ownWords")
                    ?.let { it as? String }?.trim()?.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                field to text
            }
            return StudentHandoffGuideNote(
                summary = (json.opt("summary") as? String)?.trim()?.takeIf { it.isNotEmpty() },
                ownWords = own,
            )
        }
    }
}
