package com.bradania.zotero.zotero

import org.json.JSONObject

/** A cached record of one note: Zotero's key and version, plus the content and sent-HTML hashes. */
data class ThemeZoteroNoteRecord(
    val key: String,
    val version: Int?,
    val contentHash: String? = null,
    val sentHtmlHash: String? = null,
) {
    companion object {
        /** Decodes the persisted note-record map: a JSON object keyed by note id, each value an object
         *  with "key", an optional integer "version", and optional "contentHash" + "sentHTMLHash". A value with
         *  a missing/empty "key" is skipped. */
        fun decodeAll(json: String?): Map<String, ThemeZoteroNoteRecord> {
            if (json.isNullOrBlank()) return emptyMap()
            // Malformed JSON yields an empty map instead of throwing.
            val root = runCatching { JSONObject(json) }.getOrNull() ?: return emptyMap()
            return root.keys().asSequence().mapNotNull { id -> decodeEntry(root, id) }.toMap()
        }

        private fun decodeEntry(root: JSONObject, id: String): Pair<String, ThemeZoteroNoteRecord>? {
            val entry = root.optJSONObject(id) ?: return null
            // optString gives "" for a missing key, so a missing key and an empty key both drop
            // the entry.
            val key = entry.optString("key").ifEmpty { return null }
            // Checked explicitly because optInt would turn a JSON null into 0.
            val version = if (entry.has("version") && !entry.isNull("version")) entry.optInt("version") else null
            return id to ThemeZoteroNoteRecord(
                key = key,
                version = version,
                contentHash = entry.textOrNull("contentHash"),
                sentHtmlHash = entry.textOrNull("sentHTMLHash"),
            )
        }

        private fun JSONObject.textOrNull(field: String): String? =
            if (!has(field) || isNull(field)) null else optString(field)

        /** Encodes [records] to the persisted JSON object (key-sorted); null when empty. */
        fun encodeAll(records: Map<String, ThemeZoteroNoteRecord>): String? {
            // An empty map encodes to null, which decodeAll reads back as an empty map.
            if (records.isEmpty()) return null
            val root = JSONObject()
            // Entries are put in id order; putOpt leaves out null fields rather than writing JSON
            // null.
            records.toSortedMap().forEach { (id, record) ->
                root.put(
                    id,
                    JSONObject().put("key", record.key).putOpt("version", record.version)
                        .putOpt("contentHash", record.contentHash)
                        .putOpt("sentHTMLHash", record.sentHtmlHash),
                )
            }
            return root.toString()
        }
    }
}
