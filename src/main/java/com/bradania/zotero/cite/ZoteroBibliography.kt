/*
 * Turns one Zotero item object into a bibliography record. record reads fields through str, so
 * blank or JSON-null values count as missing. Where one record field has several possible sources,
 * it falls back across several Zotero fields. Identifiers and the citation key can also come from
 * the free-text extra field parsed by extraLines, and people splits creators into authors and
 * editors by role. Since org.json's put removes a key when given null, anything that resolves to
 * nothing is left out of the record.
 */
package com.bradania.zotero.cite

import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps a Zotero item JSON object to a bibliography record JSON object.
 */
object ZoteroBibliography {

    /**
     * Unknown or missing itemType values have no entry, so the record gets no type key; dictionary
     * entries share the encyclopedia type, and preprints and manuscripts share working_paper.
     */
    private val TYPES = mapOf(
        "journalArticle" to "journal",
        "magazineArticle" to "magazine_article",
        "newspaperArticle" to "newspaper_article",
        "conferencePaper" to "conference_proceedings",
        "book" to "book",
        "bookSection" to "book_section",
        "encyclopediaArticle" to "encyclopedia_article",
        "dictionaryEntry" to "encyclopedia_article",
        "thesis" to "thesis",
        "report" to "report",
        "preprint" to "working_paper",
        "manuscript" to "working_paper",
    )

    /**
     * Finds the first year from 1500 to 2099 standing as its own word, so "2019-03-05" or "May
     * 2019" both give 2019.
     */
    private val YEAR = Regex("\\b(1[5-9]\\d{2}|20\\d{2})\\b")
    /**
     * A month is only taken from a year-month form with a two-digit month: "2019-03-05" gives 3
     * and "2019/11" gives 11, while "March 2019" or "2019-3" give no month.
     */
    private val ISO_MONTH = Regex("\\b(?:1[5-9]\\d{2}|20\\d{2})[-/](0[1-9]|1[0-2])\\b")
    /**
     * Matches "Key: value" lines whose key holds only letters and spaces; both key and value are
     * trimmed.
     */
    private val EXTRA_LINE = Regex("^\\s*([A-Za-z ]+?)\\s*:\\s*(.+?)\\s*$")
    /**
     * Group 1 leaves out any version suffix, so "1810.04805v2" yields "1810.04805".
     */
    private val ARXIV_ID = Regex("(\\d{4}\\.\\d{4,5})(?:v\\d+)?")

    // Trimmed string value, or null when the field is null or blank.
    private fun str(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else json.optString(key).trim().takeIf(String::isNotEmpty)

    fun record(item: JSONObject): JSONObject {
        val year = YEAR.find(str(item, "date") ?: "")?.value?.toIntOrNull()
        val month = ISO_MONTH.find(str(item, "date") ?: "")?.groupValues?.get(1)?.toIntOrNull()
        return JSONObject().apply {
            put("title", str(item, "title"))
            put("type", TYPES[item.optString("itemType")])
            put("authors", people(item.optJSONArray("creators"), setOf("author", "inventor", "presenter", "programmer", "contributor")))
            put("editors", people(item.optJSONArray("creators"), setOf("editor", "seriesEditor")))
            put("year", year)
            put("month", month)
            put(
                "source",
                str(item, "publicationTitle")
                    ?: str(item, "proceedingsTitle")
                    ?: str(item, "bookTitle")
                    ?: str(item, "encyclopediaTitle")
                    ?: str(item, "dictionaryTitle")
                    ?: str(item, "conferenceName")
                    ?: str(item, "repository"),
            )
            put("volume", str(item, "volume"))
            put("issue", str(item, "issue") ?: str(item, "reportNumber"))
            put("pages", str(item, "pages"))
            put("publisher", str(item, "publisher"))
            put("city", str(item, "place"))
            put("institution", str(item, "institution") ?: str(item, "university"))
            put("edition", str(item, "edition"))
            put("series", str(item, "series"))
            val extra = extraLines(str(item, "extra"))
            // arXiv identifier: archiveID, extra line, or arxiv.org URL.
            val arxiv = listOf(
                str(item, "archiveID"),
                extra["arxiv"],
                str(item, "url")?.takeIf { it.contains("arxiv.org") },
            ).firstNotNullOfOrNull { ARXIV_ID.find(it ?: "")?.groupValues?.get(1) }
            val identifiers = JSONObject().apply {
                (str(item, "DOI") ?: extra["doi"])?.let { put("doi", it) }
                arxiv?.let { put("arxiv", it) }
                str(item, "ISBN")?.let { put("isbn", it) }
                str(item, "ISSN")?.let { put("issn", it) }
                extra["pmid"]?.let { put("pmid", it) }
            }
            // The identifiers object is only added when at least one identifier was found.
            if (identifiers.length() > 0) put("identifiers", identifiers)
            str(item, "url")?.let { put("websites", JSONArray().put(it)) }
            put("citation_key", str(item, "citationKey") ?: extra["citation key"] ?: extra["citekey"])
        }
    }

    /**
     * Keys are lowercased, so "arXiv: 1810.04805" is read as arxiv; lines that don't match are
     * skipped, and a repeated key keeps its last value.
     */
    private fun extraLines(extra: String?): Map<String, String> =
        (extra ?: "").lines().mapNotNull { line ->
            EXTRA_LINE.find(line)?.let {
                it.groupValues[1].lowercase() to it.groupValues[2]
            }
        }.toMap()

    /**
     * Keeps creator objects whose creatorType is in roles, and returns null rather than an empty
     * array when none remain.
     */
    private fun people(creators: JSONArray?, roles: Set<String>): JSONArray? {
        val out = JSONArray()
        for (i in 0 until (creators?.length() ?: 0)) {
            val c = creators?.optJSONObject(i) ?: continue
            if (c.optString("creatorType") !in roles) continue
            // A creator given only as a single name field is stored with that name as last_name
            // and an empty first_name.
            val last = c.optString("lastName").trim().ifEmpty { c.optString("name").trim() }
            val first = c.optString("firstName").trim()
            if (last.isEmpty() && first.isEmpty()) continue
            out.put(JSONObject().put("last_name", last).put("first_name", first))
        }
        return out.takeIf { it.length() > 0 }
    }
}
