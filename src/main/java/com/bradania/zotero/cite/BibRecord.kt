package com.bradania.zotero.cite

import com.bradania.zotero.export.NotesExport
import org.json.JSONArray
import org.json.JSONObject

/**
 * A paper's bibliographic profile for citation formatting.
 *
 * The record is built from the paper's catalog facts and, when available,
 * overlaid with the cached full detail JSON. [local] records carry only
 * their title.
 *
 * Reference facts (authors, year, DOI, arXiv id) come from
 * [NotesExport.Paper.facts]. When the cached detail has no authors, the
 * catalog authors are kept, as are the catalog year, source, DOI and arXiv id
 * when the detail lacks them. type/publisher/pages/month come only from the
 * cached detail.
 */
data class BibRecord(
    val title: String,
    val authors: List<BibAuthor> = emptyList(),
    val year: Int? = null,
    /** Publication month 1…12. */
    val month: Int? = null,
    /** Entry type as given by the cached detail, or null when unknown. */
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
    /** Book/report editors. */
    val editors: List<BibAuthor> = emptyList(),
    val doi: String? = null,
    val arxiv: String? = null,
    val isbn: String? = null,
    val issn: String? = null,
    val pmid: String? = null,
    /** First http(s) website listed in the cached detail. */
    val url: String? = null,
    /** The library's own citation_key. Present only in the cached full
     *  detail. */
    val libraryCitationKey: String? = null,
    /** Local paper: only the title is known. */
    val local: Boolean = false
) {
    companion object {
        /**
         * Builds the record for [paper], enriching it from [details] (the
         * cached detail by default) when that parses.
         */
        fun of(
            paper: CitedPaper,
            details: JSONObject? = PaperBibliography.cached(paper)
        ): BibRecord {
            // Local papers skip both the catalog facts and the cached detail, so only the title is
            // ever set.
            if (paper.isLocal) return BibRecord(paper.title, local = true)
            val base = catalog(paper)
            // Any exception while overlaying the detail falls back to the catalog-only record, so
            // a malformed cache never stops citation formatting.
            return details?.let { runCatching { detailed(it, base) }.getOrNull() } ?: base
        }

        /** The reference facts every format needs, read through
         *  [NotesExport.Paper.facts]. When the catalog lists one family name
         *  per author, a family that ends the author's name is used as the
         *  surname and the rest as given names; otherwise the name is split
         *  by [author]. */
        private fun catalog(paper: CitedPaper): BibRecord {
            val facts = NotesExport.Paper.facts(paper)
            // Family names are only paired with authors when both lists have
            // the same length.
            val families = paper.metadata?.families ?: emptyList()
            // Families are paired with authors by index, so a size mismatch would attach surnames
            // to the wrong names; in that case every author goes through author().
            val structured = families.takeIf { it.size == facts.authors.size }
            val authors = facts.authors.mapIndexed { i, name ->
                val family = structured?.get(i)?.trim()
                    ?.takeIf { it.isNotEmpty() && name.endsWith(it) }
                if (family != null) {
                    // For example, "Ada Lovelace" with family "Lovelace" gives family "Lovelace"
                    // and given "Ada"; a name equal to its family gives null given names.
                    BibAuthor(family, name.removeSuffix(family).trim().ifEmpty { null })
                } else {
                    author(name)
                }
            }
            return BibRecord(
                title = paper.title,
                authors = authors,
                year = facts.year,
                source = paper.metadata?.source?.trim()?.takeIf { it.isNotEmpty() },
                doi = facts.doi,
                arxiv = facts.arxiv
            )
        }

        /** Splits a flat author string via the CSL name parser: a parsed
         *  family (with optional given names) is used as is; otherwise the
         *  literal, or the trimmed display string, becomes the family. */
        fun author(display: String): BibAuthor {
            val csl = NotesExport.cslName(display)
            csl.optString("family").takeIf { it.isNotEmpty() }?.let { family ->
                return BibAuthor(family, csl.optString("given").takeIf { it.isNotEmpty() })
            }
            // When the parser yields neither family nor literal, the trimmed display string
            // becomes the family with no given names.
            val literal = csl.optString("literal").ifEmpty { display.trim() }
            return BibAuthor(literal, null)
        }

        /** Trimmed text for a cached string field, or null — an explicit
         *  JSON null is treated as missing rather than as the literal "null"
         *  that JSONObject.optString would produce. */
        private fun JSONObject.text(key: String): String? =
            if (isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() }

        /** Names from a cached author/editor array. */
        private fun JSONArray?.names(): List<BibAuthor> {
            val out = mutableListOf<BibAuthor>()
            var i = 0
            // A null array reads as length zero and yields an empty list; entries that are not
            // objects are skipped.
            while (i < (this?.length() ?: 0)) {
                this?.optJSONObject(i)?.let { a ->
                    val last = a.optString("last_name").trim()
                    val first = a.optString("first_name").trim()
                    // A first name alone becomes the family, and entries with both names empty are
                    // dropped.
                    when {
                        last.isNotEmpty() -> out += BibAuthor(last, first.takeIf { it.isNotEmpty() })
                        first.isNotEmpty() -> out += BibAuthor(first, null)
                    }
                }
                i++
            }
            return out
        }

        /** Overlays the cached full detail onto the catalog [base]. */
        private fun detailed(doc: JSONObject, base: BibRecord): BibRecord {
            val ids = doc.optJSONObject("identifiers")
            val websites = doc.optJSONArray("websites")
            val month = when {
                // An absent, null, non-numeric or out-of-range month gives null, because optInt
                // returns 0 for non-numeric values.
                !doc.has("month") || doc.isNull("month") -> null
                else -> doc.optInt("month").takeIf { it in 1..12 }
            }
            // Volume, pages, publisher, editors, ISBN, ISSN, PMID and the other fields without an
            // elvis fallback come only from the detail.
            return BibRecord(
                title = doc.text("title") ?: base.title,
                authors = doc.optJSONArray("authors").names().ifEmpty { base.authors },
                year = when {
                    // Only an absent or null year keeps the catalog year; a present value that is
                    // zero, negative or non-numeric gives null.
                    !doc.has("year") || doc.isNull("year") -> base.year
                    else -> doc.optInt("year").takeIf { it > 0 }
                },
                month = month,
                type = doc.text("type"),
                source = doc.text("source") ?: base.source,
                volume = doc.text("volume"),
                issue = doc.text("issue"),
                pages = doc.text("pages"),
                publisher = doc.text("publisher"),
                city = doc.text("city"),
                institution = doc.text("institution"),
                edition = doc.text("edition"),
                series = doc.text("series"),
                editors = doc.optJSONArray("editors").names(),
                doi = ids.id("doi") ?: base.doi,
                arxiv = ids.id("arxiv") ?: base.arxiv,
                isbn = ids.id("isbn"),
                issn = ids.id("issn"),
                pmid = ids.id("pmid"),
                url = run {
                    var found: String? = null
                    var i = 0
                    while (i < (websites?.length() ?: 0)) {
                        val url = websites?.optString(i)?.trim()
                        // The prefix check accepts both http and https, and the first match wins.
                        if (url?.startsWith("http") == true) {
                            found = url
                            break
                        }
                        i++
                    }
                    found
                },
                libraryCitationKey = doc.text("citation_key"),
                local = false
            )
        }

        /** Trimmed identifier from the detail's identifiers object, or null. */
        private fun JSONObject?.id(key: String): String? {
            // An absent or blank identifier gives null, so DOI and arXiv fall back to the catalog
            // values.
            return this?.text(key)
        }
    }
}
