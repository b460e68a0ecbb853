package com.bradania.zotero.zotero

import java.util.Locale

/**
 * A Zotero item's `extra` field - free text where Zotero and some plugins keep
 * cite-key, read status and citation-count lines.
 *
 * The formats are produced by other tools, so everything here is best-effort:
 * unparseable lines are skipped, never fatal.
 */
internal class ZoteroExtraField(extra: String?) {

    /** Non-empty trimmed lines, in file order. */
    val lines: List<String> =
        (extra ?: "").lines().map { it.trim() }.filter { it.isNotEmpty() }

    /** Lowercased "Label" -> value from the labeled lines ("Citation Key: x"); empty and `//` values are skipped. */
    val labeled: Map<String, String> = buildMap {
        // Lines whose label holds digits or punctuation, or that have no colon, are skipped.
        for (line in lines) {
            val match = LABELED.find(line) ?: continue
            val value = match.groupValues[2].trim()
            if (value.isEmpty() || value.startsWith("//")) continue
            // A later line with the same label, in any case, overwrites an earlier one: "Citation
            // Key: a" then "citation key: b" keeps "b".
            put(match.groupValues[1].trim().lowercase(Locale.ROOT), value)
        }
    }

    /** Case-insensitive label lookup - "Read Status" and "read status" alike. */
    operator fun get(label: String): String? = labeled[label.lowercase(Locale.ROOT)]

    /** The cite key, from a "Citation Key" or "citekey" line. */
    val citationKey: String? get() = get("Citation Key") ?: get("citekey")

    /** The read status, verbatim as written. */
    val readStatus: String? get() = get("Read_Status")

    data class CitationCount(val count: Int, val source: String?)

    /** First citation count found, with the source named when known. */
    val citationCount: CitationCount? by lazy {
        // Each line tries the three patterns in order, and the first line that matches any of them
        // decides; later counts are ignored.
        val result = lines.firstNotNullOfOrNull { line ->
            COUNT_THEN_SOURCE.find(line)?.let { match ->
                CitationCount(match.groupValues[1].toInt(), source(match.groupValues[2]))
            }
                ?: SOURCE_THEN_COUNT.find(line)?.let { match ->
                    CitationCount(match.groupValues[2].toInt(), source(match.groupValues[1]))
                }
                ?: ZSCC.find(line)?.let { match ->
                    CitationCount(match.groupValues[1].toInt(), source = null)
                }
        }
        result
    }

    /**
     * Empty or blank parentheses, as in "71 citations ()", give a null source.
     */
    private fun source(raw: String): String? = raw.trim().takeIf { it.isNotEmpty() }

    private companion object {
        /**
         * The lazy label stops at the first colon, so "Note: a: b" gives label "note" and value
         * "a: b"; spaces before the colon are dropped.
         */
        val LABELED = Regex("""^([A-Za-z _]+?)\s*:(.*)$""")

        /** "71 citations (crossref)". */
        val COUNT_THEN_SOURCE = Regex(
            """^(\d{1,9})\s+citations?\s*\(([^)]*)\)""",
            RegexOption.IGNORE_CASE
        )

        /** "Citations (crossref): 71". */
        val SOURCE_THEN_COUNT = Regex(
            """^citations\s*\(([^)]*)\)\s*:\s*(\d{1,9})""",
            RegexOption.IGNORE_CASE
        )

        /** "ZSCC: 71". */
        val ZSCC = Regex("""^ZSCC\s*:\s*(\d{1,9})""", RegexOption.IGNORE_CASE)
    }
}
