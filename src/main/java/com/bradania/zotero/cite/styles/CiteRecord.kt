/*
 * Holds the bibliographic fields needed to format one reference and merges a JSON document into
 * that shape. The companion's detailed reads the document through local helpers for trimmed text,
 * author lists and identifiers. It then takes values from a fallback record wherever the document
 * leaves certain fields missing or blank.
 */
package com.bradania.zotero.cite.styles

import org.json.JSONArray
import org.json.JSONObject

/** Bibliographic record used to generate a style-accurate reference. */
data class CiteRecord(
    val title: String,
    val authors: List<Author> = emptyList(),
    val year: Int? = null,
    val month: Int? = null,
    val type: String? = null,
    val source: String? = null,
    val volume: String? = null,
    val issue: String? = null,
    val pages: String? = null,
    val publisher: String? = null,
    val city: String? = null,
    val institution: String? = null,
    val edition: String? = null,
    val series: String? = null,
    val editors: List<Author> = emptyList(),
    val doi: String? = null,
    val arxiv: String? = null,
    val isbn: String? = null,
    val url: String? = null,
    val local: Boolean = false,
) {
    /**
     * Family is the required name part; given stays null when absent or blank.
     */
    data class Author(val family: String, val given: String? = null)

    companion object {
        /**
         * Only title, authors, source, doi, arxiv, year and local come from fallback. Year falls
         * back only when the key is absent or JSON null, so a present year of 0 yields null. Month
         * never falls back, and the other fields become null.
         */
        fun detailed(doc: JSONObject, fallback: CiteRecord): CiteRecord {
            // Returns null for a JSON null, a missing key or whitespace-only text.
            fun text(key: String): String? = if (doc.isNull(key)) null
                else doc.optString(key).trim().takeIf { it.isNotEmpty() }
            fun names(array: JSONArray?): List<Author> = buildList {
                for (index in 0 until (array?.length() ?: 0)) {
                    val author = array?.optJSONObject(index) ?: continue
                    val family = author.optString("last_name").trim()
                    val given = author.optString("first_name").trim()
                    // Example: only first_name "Ada" gives Author("Ada"); with both names blank,
                    // the entry is skipped.
                    when {
                        family.isNotEmpty() -> add(Author(family, given.ifEmpty { null }))
                        given.isNotEmpty() -> add(Author(given))
                    }
                }
            }
            // Looks up the key inside the nested "identifiers" object, not at the top level.
            fun id(objectId: String): String? = doc.optJSONObject("identifiers")
                ?.takeUnless { it.isNull(objectId) }?.optString(objectId)?.trim()?.takeIf { it.isNotEmpty() }
            // Supplies url as the first trimmed entry starting with "http".
            val websites = doc.optJSONArray("websites")
            return CiteRecord(
                title = text("title") ?: fallback.title,
                authors = names(doc.optJSONArray("authors")).ifEmpty { fallback.authors },
                year = if (doc.has("year") && !doc.isNull("year")) doc.optInt("year").takeIf { it > 0 } else fallback.year,
                month = if (doc.has("month") && !doc.isNull("month")) doc.optInt("month").takeIf { it in 1..12 } else null,
                type = text("type"), source = text("source") ?: fallback.source,
                volume = text("volume"), issue = text("issue"), pages = text("pages"),
                publisher = text("publisher"), city = text("city"), institution = text("institution"),
                edition = text("edition"), series = text("series"), editors = names(doc.optJSONArray("editors")),
                doi = id("doi") ?: fallback.doi, arxiv = id("arxiv") ?: fallback.arxiv, isbn = id("isbn"),
                url = (0 until (websites?.length() ?: 0)).asSequence()
                    .map { websites!!.optString(it).trim() }.firstOrNull { it.startsWith("http") },
                local = fallback.local,
            )
        }
    }
}
