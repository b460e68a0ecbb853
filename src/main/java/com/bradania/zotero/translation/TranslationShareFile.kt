package com.bradania.zotero.translation

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Codec for the sidecar FILE that shares translations between devices.
 *
 * The file is deliberately dumb data: addressing metadata and text. Its entries are keyed by a key
 * derived from the SOURCE TEXT, not by block id.
 */
object TranslationShareFile {
    /**
     * Titles and suffixes name the two sidecar files; the kinds tell their contents apart when
     * decoding.
     */
    const val SHARE_TITLE = "Bradania translation (do not delete)"
    const val SHARE_SUFFIX = ".bradania-translation.json"
    const val KIND_SHARE = "bradania-translation"
    const val VERSION = 1

    // Two shapes, both holding addressing metadata and text and nothing else.
    //
    // * The SHARE ([share]) is a snapshot of one target language; its source language is "en".
    // * A request ([requests]) names the keys a device wants.
    const val REQUESTS_TITLE = "Bradania translation requests (do not delete)"
    const val REQUESTS_SUFFIX = ".bradania-translation-requests.json"
    const val KIND_REQUESTS = "bradania-translation-requests"

    /**
     * Truncation to whole seconds keeps every stamp the same width, so adoptable's string
     * comparison orders them by time; 1500 ms and 1000 ms give the same string.
     */
    fun timestamp(millis: Long): String = DateTimeFormatter.ISO_INSTANT
        .format(Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS))

    /**
     * The share file's canonical text: one snapshot of one (document, target language). [glossary],
     * when given, travels with the entries.
     */
    fun share(
        documentId: String,
        contentSha1: String,
        targetLanguage: String,
        updatedAt: String,
        entries: Map<String, TranslationShareAdoption.SharedEntry>,
        glossary: String?,
    ): ByteArray {
        // Entries are written in the iteration order of [entries].
        val entriesJson = JSONArray()
        for ((key, entry) in entries) {
            entriesJson.put(
                JSONObject()
                    .put("at", entry.at)
                    .put("key", key)
                    .put("model", entry.model)
                    .put("pipeline", entry.pipeline)
                    .put("text", entry.text),
            )
        }
        val json = JSONObject()
            .put("contentSha1", contentSha1)
            .put("documentId", documentId)
            .put("entries", entriesJson)
        // A null glossary is left out entirely; glossaryOf reads a missing and a blank glossary
        // both as null.
        if (glossary != null) json.put("glossary", glossary)
        json.put("kind", KIND_SHARE)
            .put("sourceLanguage", "en")
            .put("targetLanguage", targetLanguage)
            .put("updatedAt", updatedAt)
            .put("v", VERSION)

        return json.toString().toByteArray(Charsets.UTF_8)
    }

    /** The entries of a share file by key; empty when it has none or cannot be read. */
    fun entriesOf(share: ByteArray): Map<String, TranslationShareAdoption.SharedEntry> {
        return runCatching {
            // A missing or non-array "entries" field gives an empty map; this return leaves
            // entriesOf, since runCatching is inline.
            val array = JSONObject(String(share, Charsets.UTF_8)).optJSONArray("entries")
                ?: return emptyMap()
            val result = LinkedHashMap<String, TranslationShareAdoption.SharedEntry>(array.length())
            for (i in 0 until array.length()) {
                // A non-object item throws, and runCatching then drops the whole file to an empty
                // map.
                val item = array.getJSONObject(i)
                // Items without a usable key are skipped; a repeated key keeps its last item.
                val key = item.optString("key").ifBlank { null } ?: continue
                // A missing pipeline reads as 0, so such an entry is never adopted for a masked
                // source.
                result[key] = TranslationShareAdoption.SharedEntry(
                    text = item.optString("text"),
                    model = item.optString("model"),
                    pipeline = item.optInt("pipeline", 0),
                    at = item.optString("at"),
                )
            }
            result
        }.getOrDefault(emptyMap())
    }

    /** The share file's glossary; `null` when blank, absent or unreadable. */
    fun glossaryOf(share: ByteArray): String? = runCatching {
        // The "kind" field is not checked here; any JSON with a glossary field yields it.
        JSONObject(String(share, Charsets.UTF_8)).optString("glossary").ifBlank { null }
    }.getOrNull()

    fun requests(
        documentId: String,
        contentSha1: String,
        targetLanguage: String,
        requestedAt: String,
        wants: List<String>,
    ): ByteArray {
        // [wants] is written in the given order; wants() supplies it already sorted.
        return JSONObject()
            .put("contentSha1", contentSha1)
            .put("documentId", documentId)
            .put("kind", KIND_REQUESTS)
            .put("requestedAt", requestedAt)
            .put("targetLanguage", targetLanguage)
            .put("v", VERSION)
            .put("wants", JSONArray(wants))
            .toString()
            .toByteArray(Charsets.UTF_8)
    }
}
