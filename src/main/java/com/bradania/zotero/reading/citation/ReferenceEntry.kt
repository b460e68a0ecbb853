package com.bradania.zotero.reading.citation

import java.util.Locale

/**
 * A bibliography entry parsed from reference-section text blocks. Pure, so it is unit-testable
 * without Android. Extraction is deliberately best-effort: any field that cannot be read stays
 * null rather than guessed.
 */
data class ReferenceEntry(
    val blockId: String,
    /** Printed citation number, e.g. 14 for `[14]`, 3 for `3.`; null for author-year bibliographies. */
    val number: Int?,
    /** Surname of the first listed author. */
    val firstAuthorSurname: String?,
    /** Four-digit publication year. */
    val year: Int?,
    /** Best-effort title; null when it cannot be isolated confidently. */
    val title: String?,
    /** DOI, lowercased, when printed. */
    val doi: String?,
    /** arXiv id (new or old form) without the version or the `arXiv:` prefix, when printed. */
    val arxiv: String?,
    /** The entry's text (trimmed), kept even when fields are null (short citations, `ibid.`). */
    val rawText: String,
) {
    /** True when the entry carries a DOI, an arXiv id or a title to resolve it by. */
    fun isResolvable(): Boolean = doi != null || arxiv != null || title != null

    companion object {
        // [14] ... / (14) ... / 14. ... / 14) ... — always at the very start of the block.
        private val LEADING_NUMBER_PATTERNS: List<Regex> = listOf(
            Regex("^\\[(\\d{1,3})\\]"),
            Regex("^\\((\\d{1,3})\\)"),
            Regex("^(\\d{1,3})[.)]\\s"),
        )
        /**
         * Unlike the third number pattern, this one needs no whitespace after "14.". It only runs
         * after leadingNumber has found a number.
         */
        private val LEADING_MARKER = Regex("^(\\[\\d{1,3}\\]|\\(\\d{1,3}\\)|\\d{1,3}[.)])\\s*")

        // Bare DOI anywhere in the text.
        private val DOI = Regex("10\\.\\d{4,9}/[^\\s,;\"<>]*")
        private val DOI_TAIL = Regex("^[^\\s,;\"<>]+$")

        // arXiv: `arXiv:2301.07041`, `arxiv 2301.07041v2`, and old-style ids
        // like `arXiv:hep-th/9901001`.
        private val ARXIV_NEW = Regex("(?i)arxiv[:\\s]\\s*(\\d{4}\\.\\d{4,5})(?:v\\d+)?")
        private val ARXIV_OLD = Regex("(?i)arxiv[:\\s]\\s*([a-z-]+(?:\\.[A-Za-z]{2})?/\\d{7})(?:v\\d+)?")

        // Year: a 19xx/20xx token not part of a longer number (arXiv ids, DOI fragments).
        private val YEAR = Regex("(?<![0-9])(?:19|20)\\d{2}(?![0-9])")

        // Surname-first author (Lastname, F.) vs initials-first (F. M. Lastname, F. Lastname).
        private val SURNAME_FIRST =
            Regex("^(\\p{Lu}[\\p{L}'’-]{1,})\\s*,\\s*(?:\\p{Lu}\\.\\s*){1,4}")
        private val INITIALS_FIRST =
            Regex("^(?:\\p{Lu}\\.\\s*){1,4}(\\p{Lu}[\\p{L}'’-]{1,})")

        // Title locations, most specific first:
        //  - quoted ("A Title." — style), straight or curly quotes;
        //  - after the year: `(2020). A Title.` (APA/ACL).
        private val QUOTED_TITLE = Regex("[\"“]([\\s\\S]{6,300}?)[\"”]")
        /**
         * Example: "(2020a). A Title. Venue" captures "A Title". The closing punctuation must be
         * followed by whitespace.
         */
        private val TITLE_AFTER_YEAR = Regex("\\((?:19|20)\\d{2}[a-z]?\\)\\.?\\s+([\\s\\S]{6,300}?)[.?!]\\s")

        // End of the title sentence: `.`/`?`/`!` followed by whitespace or the end of the text.
        private val SENTENCE_END = Regex("[.?!](\\s|$)")

        // Shared break scanning: a sentence end is `.`/`?`/`!` followed by whitespace.
        private val BREAK = Regex("[.?!]\\s")
        private val OPEN_BREAK = Regex("(^|[\\s,;])([\\p{Lu}\\p{Ll}\\p{Lt}]|[Ee][Tt]\\s+[Aa][Ll])$")

        private val WHITESPACE_RUN = Regex("\\s+")

        /** Characters of context before a sentence break inspected for an initial or `et al`. */
        private const val MAX_CONTINUATION_CODE_POINTS = 8

        /** Minimum code points a cleaned title must reach to be trusted. */
        private const val MIN_FIELD_CODE_POINTS = 6

        /** A DOI must be longer than this many code points to count (rejects a bare `10.nnnn/` prefix). */
        private const val MIN_DOI_CODE_POINTS = 8

        /** Minimum code points a reference must carry to be kept at all, so sub-floor block fragments
         *  (stray footnote marks, leftover labels, stubs) never become entries. */
        private const val MIN_ENTRY_CODE_POINTS = 8

        fun parse(blockId: String, text: String): ReferenceEntry? {
            val cleaned = text.trim()
            // Example: "[3] A." is 6 code points and yields no entry.
            if (cleaned.codePointCount(0, cleaned.length) < MIN_ENTRY_CODE_POINTS) return null
            val number = leadingNumber(cleaned)
            // Author, year and title read the body so the ^-anchored author patterns see the
            // author rather than the marker. DOI and arXiv search the full text.
            val body = if (number != null) stripLeadingMarker(cleaned) else cleaned
            return ReferenceEntry(
                blockId = blockId,
                number = number,
                firstAuthorSurname = firstAuthorSurname(body),
                year = year(body),
                title = title(body),
                doi = doi(cleaned),
                arxiv = arxiv(cleaned),
                rawText = cleaned,
            )
        }

        fun leadingNumber(text: String): Int? {
            for (pattern in LEADING_NUMBER_PATTERNS) {
                // The first pattern that captures digits decides. If those digits are not ASCII,
                // the later patterns are still tried.
                val digits = firstCapture(pattern, text) ?: continue
                // ASCII-digit-only: a Java decimal parse is Unicode-aware and would accept
                // Arabic-Indic digits (e.g. ٣), which are not a marker to strip.
                InTextCitation.asciiInt(digits)?.let { return it }
            }
            return null
        }

        /**
         * Java's \s matches only ASCII whitespace, so a no-break space after the marker survives
         * the regex and is removed by this trim.
         */
        private fun stripLeadingMarker(text: String): String =
            // Remove the leading marker, then trim spaces, tabs and other space separators.
            LEADING_MARKER.replace(text, "")
                .trim { it == ' ' || it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }

        /** Collapse column-wrap newlines and soft hyphens before identifier matching, so a DOI or
         *  arXiv id split across a wrapped line still parses. Spaces are kept. */
        private fun joinedForIdentifiers(text: String): String =
            text.replace("\u00ad", "").replace("\n", "").replace("\r", "")

        fun doi(text: String): String? {
            val source = joinedForIdentifiers(text)
            val match = DOI.find(source) ?: return null
            var doi = match.value
            // When the match ends right after a `/`, the rest of the DOI may follow after a
            // wrap: append the next token (after any leading spaces) if it is a plausible tail.
            if (doi.endsWith("/")) {
                // Example: "10.1145/\n 3290605" is joined to "10.1145/ 3290605". The match stops
                // at "10.1145/", and "3290605" is appended. A tail holding a comma, semicolon,
                // quote or angle bracket is never appended.
                var start = source.indexOf(doi, startIndex = 0)
                if (start >= 0) {
                    var rest = source.substring(start + doi.length)
                    rest = rest.dropWhile { it == ' ' }
                    rest = rest.takeWhile { !it.isWhitespace() }
                    if (rest.isNotEmpty() && DOI_TAIL.containsMatchIn(rest)) {
                        doi += rest
                    }
                }
            }
            // Strips punctuation the DOI pattern swallowed, e.g. "10.1000/xyz)." becomes
            // "10.1000/xyz".
            val cleaned = doi.trimEnd('.', ',', ';', ':', ')', ']')
            // Too-short matches (e.g. a bare `10.1234/` prefix with nothing after) are noise.
            return cleaned.takeIf { it.codePointCount(0, it.length) > MIN_DOI_CODE_POINTS }?.lowercase()
        }

        fun arxiv(text: String): String? {
            val source = joinedForIdentifiers(text)
            // A new-form id wins over an old-form one. Only the old form is lowercased, e.g.
            // "math.AG/0601001" becomes "math.ag/0601001".
            return firstCapture(ARXIV_NEW, source)
                ?: firstCapture(ARXIV_OLD, source)?.lowercase()
        }

        fun year(text: String): Int? = YEAR.find(text)?.value?.let { InTextCitation.asciiInt(it) }

        fun firstAuthorSurname(text: String): String? =
            firstCapture(SURNAME_FIRST, text) ?: firstCapture(INITIALS_FIRST, text)

        fun title(text: String): String? {
            // Once a location captures, its cleaned result is returned even when it is null, so
            // later locations are not tried.
            firstCapture(QUOTED_TITLE, text)?.let { return clean(it) }
            firstCapture(TITLE_AFTER_YEAR, text)?.let { return clean(it) }
            // Otherwise: after the author block — the text between it and the next sentence break
            // is the title under a `Authors. Title. Venue, year.` format.
            val authorEnd = authorBlockEnd(text) ?: return null
            // The terminator is excluded from the title. Text with no ".", "?" or "!" before
            // whitespace or the end gives no title.
            val sentenceEnd = SENTENCE_END.find(text, authorEnd) ?: return null
            return clean(text.substring(authorEnd, sentenceEnd.range.first))
        }

        /**
         * End (exclusive) of the leading author block: the longest run of leading sentence breaks
         * each preceded by a single-letter token (an initial) or `et al`. Scanning stops at the
         * first break that does not qualify. Null when no break qualifies.
         */
        fun authorBlockEnd(text: String): Int? {
            // Example: in "Smith, J. and Doe, K. Deep nets. In Proc." the breaks after "J" and "K"
            // qualify but the one after "nets" does not, so the end lands before "Deep" and the
            // title becomes "Deep nets".
            var end: Int? = null
            for (window in BREAK.findAll(text)) {
                val wordStart = window.range.first
                val preceding = text.substring(maxOf(0, wordStart - MAX_CONTINUATION_CODE_POINTS), wordStart)
                if (!OPEN_BREAK.containsMatchIn(preceding)) break
                end = window.range.last + 1
            }
            return end
        }

        private fun clean(raw: String): String? {
            // Hyphenated wraps must be joined before whitespace is collapsed, or "Lear-\nning"
            // would become "Lear- ning" instead of "Learning".
            val stitched = raw.replace("-\n", "").replace("\u00ad", "")
            val normalized = stitched
                .replace(WHITESPACE_RUN, " ")
                .trim()
                .trim(',', ';', ':')
            return normalized.takeIf { it.codePointCount(0, it.length) >= MIN_FIELD_CODE_POINTS }
        }

        private fun firstCapture(pattern: Regex, text: String): String? =
            pattern.find(text)?.groups?.get(1)?.value
    }
}
