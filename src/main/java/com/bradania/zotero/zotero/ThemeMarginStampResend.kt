/*
 * Tracks a resend that waits on a note edit. mark stores a Mark, holding the new text's hash and
 * the record's version, only when the replaced text matches the last recorded hash.
 * resendIfWaiting calls send only if the record version, the current editable text's hash and the
 * writer's note version still agree with that mark. Once a mark exists, every outcome of
 * resendIfWaiting clears it. Mark's companion converts key-to-Mark maps to and from JSON.
 */
package com.bradania.zotero.zotero

import org.json.JSONObject

class ThemeMarginStampResend(
    private val read: suspend () -> ThemeZoteroSend.Read?,
    private val records: ThemeZoteroSend.Records,
    private val marks: Marks,
    private val writer: ThemeZoteroNoteWriter,
    private val maker: ThemeZoteroSend.Maker,
    private val send: suspend () -> ThemeZoteroSend.Result?
) {
    interface Marks {
        fun get(): Mark?
        fun set(mark: Mark?)
    }

    data class Mark(val contentHash: String, val version: Int?) {
        companion object {
            /**
             * Null, blank or unparsable JSON yields an empty map; entries that are not objects or
             * lack a non-empty contentHash are dropped, and an absent or null version becomes
             * null.
             */
            fun decodeAll(json: String?): Map<String, Mark> {
                if (json.isNullOrBlank()) return emptyMap()
                val root = runCatching { JSONObject(json) }.getOrNull() ?: return emptyMap()
                return root.keys().asSequence().mapNotNull { key ->
                    val item = root.optJSONObject(key) ?: return@mapNotNull null
                    val hash = item.optString("contentHash").takeIf { it.isNotEmpty() }
                        ?: return@mapNotNull null
                    key to Mark(
                        contentHash = hash,
                        version = if (item.has("version") && !item.isNull("version")) {
                            item.optInt("version")
                        } else {
                            null
                        }
                    )
                }.toMap()
            }

            fun encodeAll(marks: Map<String, Mark>): String? {
                // An empty map encodes as null, not "{}"; sorted keys make equal maps encode
                // identically, and putOpt omits a null version.
                if (marks.isEmpty()) return null
                return JSONObject().apply {
                    marks.toSortedMap().forEach { (key, mark) ->
                        put(
                            key,
                            JSONObject()
                                .put("contentHash", mark.contentHash)
                                .putOpt("version", mark.version)
                        )
                    }
                }.toString()
            }
        }
    }

    val waiting: Boolean get() = marks.get() != null

    suspend fun mark(before: String, after: String): Boolean {
        val record = records.get() ?: return false
        val oldHash = record.contentHash ?: return false
        val style = maker.style()
        // A mismatch means the stored record no longer reflects the text being replaced, so no
        // mark is set and any existing mark is kept.
        if (maker.contentHash(before, style) != oldHash) return false
        marks.set(
            Mark(
                contentHash = maker.contentHash(after, style),
                version = record.version
            )
        )
        return true
    }

    suspend fun resendIfWaiting(): ThemeZoteroSend.Result? {
        val mark = marks.get() ?: return null
        val record = records.get()
            ?: return forget()
        if (record.version != mark.version) return forget()
        val current = read()
            ?.takeIf { it.editable }
            ?: return forget()
        if (maker.contentHash(current.text, maker.style()) != mark.contentHash) {
            return forget()
        }
        // A null record version accepts any note version.
        writer.themeNote(record.key)
            ?.takeIf { record.version == null || it.version == record.version }
            ?: return forget()
        // The mark is cleared even when send returns null, so it is not retried.
        return send().also { marks.set(null) }
    }

    private fun forget(): ThemeZoteroSend.Result? {
        marks.set(null)
        return null
    }
}
