/*
 * Turns a request file's UTF-8 JSON back into the document, content hash, target language and
 * wanted keys that TranslationShareFile.requests wrote, or null when it is not a request file.
 */
package com.bradania.zotero.translation

import org.json.JSONObject

/**
 * A decoded request file: the keys a device wants for one (document, target language).
 */
data class TranslationShareRequests(
    val documentId: String,
    val contentSha1: String,
    val targetLanguage: String,
    val wants: List<String>,
) {
    companion object {
        /**
         * Any thrown error, such as malformed JSON or a missing documentId, contentSha1 or
         * targetLanguage, yields null. An absent "wants" array gives an empty list.
         */
        fun decode(bytes: ByteArray): TranslationShareRequests? = try {
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            // Share files carry KIND_SHARE, so they are rejected here.
            if (json.optString("kind") != TranslationShareFile.KIND_REQUESTS) null
            else TranslationShareRequests(
                documentId = json.getString("documentId"),
                contentSha1 = json.getString("contentSha1"),
                targetLanguage = json.getString("targetLanguage"),
                wants = json.optJSONArray("wants")?.let { array ->
                    List(array.length()) { index -> array.getString(index) }
                }.orEmpty(),
            )
        } catch (e: Throwable) { null }
    }
}
