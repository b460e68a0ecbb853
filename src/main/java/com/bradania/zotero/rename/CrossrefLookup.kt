/*
 * Looks up paper metadata from Crossref's works API, either by DOI or as the single best
 * bibliographic match for a title. Both public methods build a URL from base plus query items,
 * with an optional mailto first, and pass it to get. get fetches with a fixed User-Agent, turns
 * 404 into null, throws on other non-2xx statuses and wraps JSON decoding failures in
 * PaperLookupMalformedException. Decoded work objects go through workMetadata, which maps them to
 * PaperMetadata. base is read from the system property on every access.
 */
package com.bradania.zotero.rename

import org.json.JSONException
import org.json.JSONObject

/** Crossref lookup: by DOI, or by free-text title. */
class CrossrefLookup(
    private val mailto: String? = null,
    private val fetch: suspend (PaperLookupRequest) -> PaperLookupResponse =
        okHttpPaperLookupFetch,
) {
    suspend fun metadataForDoi(doi: String): PaperMetadata? =
        get("$base/works/" + percentEncodePath(doi) + query(mailtoItems())) { body ->
            val message = JSONObject(body).getJSONObject("message")
            // A body without a message object raises JSONException, which get reports as
            // malformed.
            workMetadata(message)
        }

    suspend fun metadataMatchingTitle(title: String): PaperMetadata? {
        val items = mailtoItems() + listOf(
            "query.bibliographic" to title,
            "rows" to "1",
            "select" to FIELDS,
        )
        return get("$base/works" + query(items)) { body ->
            val arr = JSONObject(body).getJSONObject("message").getJSONArray("items")
            // An empty items array yields null rather than an error; only one row is requested, so
            // the first item is taken as the match.
            if (arr.length() == 0) null else workMetadata(arr.getJSONObject(0))
        }
    }

    private fun mailtoItems(): List<Pair<String, String>> =
        if (!mailto.isNullOrEmpty()) listOf("mailto" to mailto) else emptyList()

    private suspend fun get(url: String, decode: (String) -> PaperMetadata?): PaperMetadata? {
        val resp = fetch(PaperLookupRequest(url, mapOf("User-Agent" to USER_AGENT)))
        if (resp.status !in 200..299) {
            // 404 means no such work and returns null; any other status outside 200..299 throws.
            if (resp.status == 404) return null
            throw PaperLookupException(resp.status)
        }
        return try {
            decode(resp.body.toString(Charsets.UTF_8))
        } catch (e: JSONException) {
            throw PaperLookupMalformedException(e)
        }
    }

    companion object {
        /** The system property that points the lookups at another server, e.g. a replacement on this machine. */
        const val BASE_PROPERTY = "bradania.rename.crossrefBase"

        /** Crossref's API, unless [BASE_PROPERTY] names another server. */
        val base: String get() = System.getProperty(BASE_PROPERTY) ?: "https://api.crossref.org"

        private const val USER_AGENT = "PaperApp (https://paperapp.example)"
        private const val FIELDS = "DOI,title,author,issued,short-container-title,container-title"

        /** Extract paper metadata from a decoded Crossref `work` object. */
        fun workMetadata(work: JSONObject): PaperMetadata {
            // Each author gives its family field or, failing that, a family name derived from its
            // name field; entries with neither, and non-object entries, are skipped.
            val authorFamilies = buildList {
                val authors = work.optJSONArray("author") ?: return@buildList
                for (i in 0 until authors.length()) {
                    val a = authors.optJSONObject(i) ?: continue
                    val family = a.optString("family").takeIf { it.isNotEmpty() }?.nullIfBlank()
                        ?: a.optString("name").takeIf { it.isNotEmpty() }?.nullIfBlank()?.let { PaperAuthorName.familyName(it) }
                    if (family != null) add(family)
                }
            }

            var year: Int? = null
            // The year is the first element of the first date-parts array, so [[2019, 5, 3]] gives
            // 2019; a null first element leaves year null.
            work.optJSONObject("issued")?.optJSONArray("date-parts")?.let { parts ->
                parts.optJSONArray(0)?.let { first ->
                    if (first.length() > 0 && !first.isNull(0)) year = first.optInt(0)
                }
            }

            val title = work.optJSONArray("title")?.optString(0)?.takeIf { it.isNotEmpty() }?.nullIfBlank()
            // The short container title is used ahead of the full one when both are present.
            val publication =
                work.optJSONArray("short-container-title")?.optString(0)?.nullIfBlank()
                    ?: work.optJSONArray("container-title")?.optString(0)?.nullIfBlank()

            return PaperMetadata(
                authors = authorFamilies,
                year = year,
                title = title,
                journal = publication,
                doi = work.optString("DOI").takeIf { it.isNotEmpty() }?.nullIfBlank(),
            )
        }
    }
}
