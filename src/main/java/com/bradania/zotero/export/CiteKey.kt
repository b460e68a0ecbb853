/*
 * Builds a compact citation key from a CSL item's first author family name, year and first
 * significant title word.
 */
package com.bradania.zotero.export

import java.text.Normalizer

/**
 * Cite key = `{firstAuthorFamily|anon}{year|nd}{firstSafeTitleWord|}`,
 * ASCII-folded, lowercased, stop-words + ≤3-letter words skipped.
 */
object CiteKey {

    private val STOP_WORDS = setOf(
        "the", "a", "an", "of", "on", "in", "for", "and", "with", "from",
        "toward", "towards", "about", "into",
    )

    private val MARKS = Regex("\\p{M}+")

    fun make(item: CslItem): String {
        val family = ascii(item.firstAuthorFamily ?: "anon")
        val year = item.year?.toString() ?: "nd"
        // Words are ASCII-folded before the length and stop-word checks, and words that fold to
        // nothing are skipped; e.g. Müller, 2020, "On the Theory" gives "muller2020theory".
        val firstWord = item.title.split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.isNotEmpty() }
            .map { ascii(it) }
            .firstOrNull { it.length > 3 && it !in STOP_WORDS }
            .orEmpty()
        return "$family$year$firstWord"
    }

    private fun ascii(s: String): String {
        val decomposed = Normalizer.normalize(s, Normalizer.Form.NFD)
        // NFD splits accented letters into a base letter plus combining marks, which the regex
        // drops; letters with no ASCII base are removed entirely, so "Łukasz" becomes "ukasz".
        return MARKS.replace(decomposed, "")
            .filter { c ->
                (c in 'a'..'z') || (c in 'A'..'Z') || (c in '0'..'9')
            }
            .lowercase()
    }
}
