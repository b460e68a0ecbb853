package com.bradania.zotero.ai

import java.text.Normalizer

object SupportCheck {
    /**
     * Whether a generated sentence is plausibly grounded in its chunks.
     */
    data class Verdict(
        val coverage: Double,
        val missingNumbers: List<String>,
        val isSupported: Boolean,
    )

    fun supports(sentence: String, sources: List<String>): Boolean = verdict(sentence, sources).isSupported

    fun verdict(sentence: String, sources: List<String>): Verdict {
        val source = sources.joinToString("\n")
        val sourceTerms = terms(source).toHashSet()
        val sourceStems = sourceTerms.mapNotNullTo(HashSet(), ::stem)
        val sentenceTerms = terms(sentence)
        val supported = sentenceTerms.count { term ->
            term in sourceTerms ||
                variants(term).any { it in sourceTerms } ||
                stem(term)?.let { it in sourceStems } == true
        }
        val coverage = if (sentenceTerms.isEmpty()) 0.0 else supported.toDouble() / sentenceTerms.size
        val sourceDigits = digitsOnly(source)
        // Spaces on both sides stop "3" from matching inside " 314 ". Both sides drop ',' and '.',
        // so "3.14" in the sentence matches "3,14" in the source.
        val missing = numbers(sentence).filter { " $it " !in sourceDigits }
        // Sentences with at least MINIMUM_TERMS terms need 60% of them matched: 3 of 5 gives 0.6
        // and passes. Shorter sentences need every term matched, and a sentence with no terms is
        // never supported.
        val enough = if (sentenceTerms.size >= MINIMUM_TERMS) {
            coverage >= MINIMUM_COVERAGE
        } else {
            sentenceTerms.isNotEmpty() && coverage == 1.0
        }
        return Verdict(coverage, missing, enough && missing.isEmpty())
    }

    fun terms(text: String): List<String> = buildList {
        val word = StringBuilder()
        var kept = 0
        // Ends the pending word, keeping it when it is long enough and not a stop word.
        fun flush() {
            // kept counts code points, so words under four letters are dropped.
            if (kept >= 4 && word.toString() !in STOP_WORDS) add(word.toString())
            word.setLength(0)
            kept = 0
        }
        // Normalize to NFC so decomposed diacritics group with their precomposed spelling, then fold case.
        val normalized = Normalizer.normalize(text, Normalizer.Form.NFC).lowercase()
        // Walk by code point so supplementary-plane letters arrive whole.
        var previousWide = -1
        var index = 0
        while (index < normalized.length) {
            val scalar = normalized.codePointAt(index)
            index += Character.charCount(scalar)
            val isLetter = Character.isLetter(scalar)
            when {
                isLetter && PromptBudget.isWide(scalar) -> {
                    // A lone wide letter yields no term. A run of three yields two overlapping
                    // bigrams.
                    flush()
                    // Adjacent wide letters form bigram terms.
                    if (previousWide >= 0) add(String(intArrayOf(previousWide, scalar), 0, 2))
                    previousWide = scalar
                }
                isLetter -> { word.appendCodePoint(scalar); kept++; previousWide = -1 }
                else -> { flush(); previousWide = -1 }
            }
        }
        flush()
    }

    private val STOP_WORDS = setOf(
        "this", "that", "with", "from", "which", "have", "been", "were", "their", "they", "them",
        "into", "than", "more", "most", "also", "only", "such", "these", "those", "about", "over",
        "under", "using", "used", "uses", "between", "within", "while", "where", "when", "what",
        "does", "among", "other", "both", "each", "many", "much", "some", "will", "would", "could",
        "should", "might", "very", "there", "here", "then", "study", "paper", "authors", "author",
        "article", "work", "research", "results", "findings", "show", "shows",
    )

    fun variants(term: String): List<String> = buildList {
        add("${term}s")
        add("${term}es")
        for (suffix in listOf("s", "es", "ed", "ing", "d")) {
            // A suffix is stripped only if at least three code points remain: "tested" gives
            // "test", but "used" loses only "d" and gives "use".
            if (term.endsWith(suffix) && term.codePointCount(0, term.length) - suffix.length >= 3) {
                add(term.dropLast(suffix.length))
            }
        }
    }

    // Conservative light stem by Unicode code point (not UTF-16 unit), so a supplementary-plane
    // character is never split into a lone surrogate.
    fun stem(term: String): String? = if (term.codePointCount(0, term.length) >= 7) term.substring(0, term.offsetByCodePoints(0, 6)) else null

    fun numbers(text: String): List<String> =
        NUMBER.findAll(text).map { it.value.filter { c -> c.isNumberChar() } }.toList()

    // Digit runs in any script, with interior ',' or '.' allowed.
    private val NUMBER = Regex("\\p{Nd}[\\p{Nd},.]*\\p{Nd}|\\p{Nd}")

    /**
     * getType returns an Int, while the category constants are Bytes.
     */
    private fun Char.isNumberChar(): Boolean = Character.getType(this).toByte().let {
        it == Character.DECIMAL_DIGIT_NUMBER || it == Character.LETTER_NUMBER || it == Character.OTHER_NUMBER
    }

    private fun digitsOnly(text: String): String {
        // One-pass: collapse each run of non-number characters to a single space; number runs keep
        // their digits but drop interior ',' and '.', so "3.14" and "3,14" give the same token.
        val out = StringBuilder(" ")
        var inNumber = false
        for (ch in text) {
            if (ch.isNumberChar()) { out.append(ch); inNumber = true }
            else {
                // Separators after a digit keep the number open, so "1,000" becomes "1000" and "3,
                // 4" becomes " 3 4 ".
                if (inNumber && (ch == ',' || ch == '.')) continue
                if (inNumber) out.append(' ')
                inNumber = false
            }
        }
        // A trailing space lets the last number match a space-padded search.
        out.append(' ')
        return out.toString()
    }

    const val MINIMUM_TERMS = 3
    const val MINIMUM_COVERAGE = 0.6
}
