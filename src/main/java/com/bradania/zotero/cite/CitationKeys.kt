package com.bradania.zotero.cite

import java.text.Normalizer

/**
 * The citation key the app shows for a paper. It is derived from the paper itself (author, year
 * and a title word), so the same paper always gets the same key.
 */
object CitationKeys {

    /**
     * The key you would write in Markdown. For a Zotero record that is its `citationKey` when one
     * is set, and only otherwise a generated `<author><year><word>` key.
     */
    fun keyFor(paper: CitedPaper): String = keyFor(BibRecord.of(paper))

    /** The same rule over a record already in hand, so it is not assembled twice. */
    fun keyFor(record: BibRecord): String {
        // A library key wins when it has text; a blank or whitespace-only key counts as unset and
        // the key is generated instead.
        record.libraryCitationKey?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        // A local file's key uses only its folded title, cut to 40 characters, with no author or
        // year; "paper" is used when nothing survives folding.
        if (record.local) return fold(record.title).take(MAX_FILE_KEY).ifEmpty { "paper" }
        val author = record.authors.firstOrNull()?.family?.let(::name).orEmpty()
        // "anon" is used when there is no author or the family name yields nothing, so the key
        // still starts with a stem.
        val stem = author.ifEmpty { "anon" }
        // "nd" stands in for a missing year.
        val year = record.year?.toString() ?: "nd"
        // The first folded title word longer than three characters that is not a stop word: "The
        // Theory of Games" by Smith, 2001, gives "smith2001theory".
        val word = WORD_BREAK.split(record.title)
            .asSequence()
            .map(::fold)
            .firstOrNull { it.length > 3 && it !in STOP_WORDS }
        // With no qualifying word, the key ends at the year.
        return stem + year + (word ?: "")
    }

    /** Splits a title into words at every run of characters that are neither letters nor digits. */
    private val WORD_BREAK = Regex("[^\\p{L}\\p{N}]+")

    /** The longest key taken from a local file's title. */
    private const val MAX_FILE_KEY = 40

    /**
     * What the key folds to: lower-case letters and digits, everything else dropped, and letters
     * that have no decomposition spelled out instead.
     */
    internal fun fold(s: String): String = buildString {
        // NFKD splits "é" into "e" plus a combining mark; the mark is in neither range nor
        // LETTERS, so it is dropped.
        for (c in Normalizer.normalize(s, Normalizer.Form.NFKD)) {
            when {
                c in 'a'..'z' || c in '0'..'9' -> append(c)
                c in 'A'..'Z' -> append(c.lowercaseChar())
                else -> LETTERS[c]?.let(::append)
            }
        }
    }

    /** A handful of letters NFKD cannot break down by itself. */
    private val LETTERS = mapOf(
        'ø' to "o", 'Ø' to "o", 'ß' to "ss", 'æ' to "ae", 'Æ' to "ae", 'œ' to "oe", 'Œ' to "oe",
        'ł' to "l", 'Ł' to "l", 'đ' to "d", 'Đ' to "d", 'ð' to "d", 'Ð' to "d", 'þ' to "th",
        'Þ' to "th", 'ı' to "i",
    )

    /** Articles and prepositions that would make every second key begin with "the". */
    private val STOP_WORDS = setOf(
        "the", "a", "an", "of", "on", "in", "for", "and", "with", "from", "toward", "towards", "about", "into",
    )

    /**
     * The folded family name, or, when it folds to nothing, the code points of its first two
     * letters written as `uXXXX`.
     */
    internal fun name(family: String): String {
        val name = fold(family)
        if (name.isNotEmpty()) return name
        // For example, a letter with code 0x5f20 becomes "u5f20". With no letters at all this is
        // empty, and the caller falls back to "anon".
        return family.filter { it.isLetter() }.take(2).map { "u%04x".format(it.code) }.joinToString("")
    }

    /** How you would write the key in prose: wrapped in the form the reader set. */
    fun cite(paper: CitedPaper, form: CitationKeyForm = CitationKeyForm.current): String =
        form.wrap(keyFor(paper))

    /** The key wrapped in the given form together with a locator. */
    fun sourceLine(paper: CitedPaper, locator: String?, form: CitationKeyForm = CitationKeyForm.current): String =
        form.wrap(keyFor(paper), locator)
}
