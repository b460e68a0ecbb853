package com.bradania.zotero.zotero

import com.bradania.zotero.filesync.FileSource
import com.bradania.zotero.observability.Analytics
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

class ZoteroClient {
    /** A created parent item: the fields the processing pipeline needs. */
    data class CreatedItem(
        val id: String,
        val title: String,
        /** Joined author display string. */
        val authors: String,
        val authorNames: List<String>,
        val year: Int?,
        val doi: String?,
        val arxiv: String?,
        val fileId: String,
        /** Hash Zotero holds for [fileId]; read it together with [source]. */
        val filehash: String?,
        /** The group the item was added to, if any. */
        val groupId: String?,
        /** How Zotero hosts the file's bytes. */
        val source: FileSource = FileSource.ZFS,
        /** The attachment file's modification time, if known. */
        val fileMtime: Long? = null,
    )

    /** A set of item keys, and whether a nearer source answered for them. */
    data class HeldKeys(
        val keys: Set<String>,
        val answeredByNearer: Boolean,
    )

    companion object {
        private val jsonMediaType = "application/json".toMediaType()

        /**
         * Create a parent item with the guessed item type. If Zotero rejects that write with
         * HTTP 400 and the guess was not already `document`, retry once as `document` via
         * [documentFallbackWrite], reporting the retry's outcome to analytics.
         */
        internal suspend fun createParentWithFallback(
            meta: PdfAddMetadata,
            title: String,
            create: suspend (JSONObject) -> String,
        ): String {
            val guessedType = parentItemType(meta)
            try {
                return create(parentItemWrite(meta, title))
            } catch (e: ZoteroApiException) {
                // Only a 400 on a non-`document` guess gets the retry. Other codes, and a 400 that
                // was already `document`, propagate unchanged.
                if (e.code != 400 || guessedType == "document") throw e
            }
            // This is the only retry. A failure here propagates without a further attempt.
            return try {
                val result = create(documentFallbackWrite(meta, title))
                Analytics.pdfAddItemTypeFallback(guessedType, "document_ok")
                result
            } catch (e: Exception) {
                // Cancellation is rethrown without reporting, so it is never counted as a failed
                // fallback.
                if (e !is CancellationException) {
                    Analytics.pdfAddItemTypeFallback(guessedType, "failed")
                }
                throw e
            }
        }

        /** `document` + DOI/arXiv in the free-text `extra` field (and `url` for arXiv). */
        internal fun documentFallbackWrite(meta: PdfAddMetadata, title: String): JSONObject {
            val json = baseWrite("document", meta, title)
            val extra = mutableListOf<String>()
            meta.doi?.trim()?.takeIf { it.isNotEmpty() }?.let { extra += "DOI: $it" }
            meta.arxiv?.trim()?.takeIf { it.isNotEmpty() }?.let {
                extra += "arXiv: $it"
                json.put("url", arxivUrl(it))
            }
            // Each identifier goes on its own line. With both present, `extra` holds two lines,
            // DOI first.
            if (extra.isNotEmpty()) json.put("extra", extra.joinToString("\n"))
            return json
        }

        /** Title, creators and date in Zotero's write format. */
        @Throws(JSONException::class)
        private fun baseWrite(itemType: String, meta: PdfAddMetadata, title: String): JSONObject =
            JSONObject().put("itemType", itemType).put("title", title).apply {
                val creators = creatorsJson(meta.authorNames)
                // An empty creators array is omitted instead of sent.
                if (creators.length() > 0) put("creators", creators)
                // A year of zero or below is left out rather than written as a date.
                meta.year?.takeIf { it > 0 }?.let { put("date", it.toString()) }
            }

        private fun arxivUrl(id: String): String = "https://arxiv.org/abs/$id"

        /**
         * "paper.pdf" gives "paper", and "notes" with no dot stays "notes". ".pdf" would strip to
         * empty, so the full name is kept.
         */
        internal fun titleFromFilename(filename: String): String =
            filename.substringBeforeLast('.', filename).trim().ifEmpty { filename }

        /**
         * Read the created keys for indices 0 until [count] from a write response's `success`
         * map. Raises [ZoteroApiException] for the first entry of `failed`, if there is one.
         */
        @Throws(ZoteroApiException::class)
        internal fun createdKeys(response: JSONObject, count: Int): List<String> {
            val failed = response.optJSONObject("failed")
            if (failed != null) {
                // Keys are sorted as numbers, so "2" comes before "10". Keys that are not numbers
                // sort ahead of all numeric ones.
                val index = failed.keys().asSequence().sortedBy { it.toIntOrNull() }.firstOrNull()
                if (index != null) {
                    val body = failed.optJSONObject(index)
                    throw ZoteroApiException(
                        body?.optInt("code", 0) ?: 0,
                        body?.optString("message")?.takeIf { it.isNotEmpty() }
                            ?: "write $index failed",
                    )
                }
            }
            // A response without `success` yields an empty list rather than an error.
            val success = response.optJSONObject("success") ?: return emptyList()
            // Missing or empty indices are dropped, so the list can be shorter than count. With
            // count 3 and success {"0":"A","2":"C"}, the result is [A, C].
            return (0..<count).mapNotNull { success.optString(it.toString()).ifEmpty { null } }
        }

        /**
         * Decode a `/settings` response: each entry's `{value, version}` envelope, keyed by
         * setting name. Entries that are not objects are skipped.
         */
        internal fun parseSettings(json: JSONObject): Map<String, Setting> =
            json.keys().asSequence().associateWith { key ->
                val entry = json.optJSONObject(key) ?: return@associateWith null
                Setting(
                    value = entry.opt("value").takeIf { it != JSONObject.NULL },
                    version = entry.optInt("version", 0),
                )
            }.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()

        private fun jsonBody(json: Any): RequestBody =
            json.toString().toByteArray(Charsets.UTF_8).toRequestBody(jsonMediaType)

        /**
         * Run [block], converting a `JSONException` into [ZoteroDecodingException] with [what]
         * as context.
         */
        @Throws(ZoteroDecodingException::class)
        private inline fun <T> decode(what: String, block: () -> T): T = try {
            block()
        } catch (e: JSONException) {
            // Only `JSONException` is wrapped. Any other exception passes through as thrown.
            throw ZoteroDecodingException("$what: ${e.message}")
        }
    }
}
