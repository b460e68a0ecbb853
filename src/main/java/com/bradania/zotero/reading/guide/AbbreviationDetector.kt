package com.bradania.zotero.reading.guide

/**
 * Detects short forms (acronyms and initialisms) and recovers the definitions that
 * spell them out in running text.
 */
object AbbreviationDetector {

    /** A definition recovered from text; [phrase] is the span it came from, whitespace collapsed. */
    data class Found(val shortForm: String, val longForm: String, val phrase: String)

    /**
     * Scan [text] for parenthesized definitions, `longForm (shortForm)` or
     * `shortForm (longForm)`, in document order.
     */
    fun definitions(text: String): List<Found> {
        val found = mutableListOf<Found>()
        var position = 0
        while (position < text.length) {
            val open = text.indexOf('(', position)
            if (open < 0) break
            position = open + 1
            val close = text.indexOf(')', position)
            if (close < 0) break

            val inside = text.substring(position, close)
            // A nested paren means this is not a single definition.
            if ('(' in inside) continue

            val definition = longFormBefore(open, close, inside, text)
                ?: longFormInside(open, close, inside, text)
            if (definition != null) found += definition
            position = close + 1
        }
        return found
    }

    /** `longForm (shortForm)` — the shape of a definition written left to right. */
    private fun longFormBefore(open: Int, close: Int, inside: String, text: String): Found? {
        // Only the part before the first `;` or `,` is a short-form candidate.
        val shortForm = (inside.split(';', ',').firstOrNull() ?: inside).trim(*charArrayOf())
        if (!isShortForm(shortForm)) return null
        val letters = matchLetters(shortForm)

        val before = text.substring(0, open)
        val tail = clauseTail(before)
        val tailStart = open - tail.length
        val words = wordRanges(tail)
        if (words.isEmpty()) return null

        // At most min(n + 5, 2n) words, and the long form starts exactly at a word
        // boundary: scan from the shortest candidate up to the first that fits.
        val maxWords = minOf(letters.size + 5, letters.size * 2)
        for (start in words.size - 1 downTo maxOf(0, words.size - maxWords)) {
            val candidate = words.subList(start, words.size)
            if (!accepts(candidate, tail, letters)) continue

            val longForm = trimmedLongForm(tail.substring(candidate[0].first))
            if (longForm.isEmpty() || longForm.fold() == shortForm.fold()) return null

            val phrase = collapse(text.substring(tailStart + candidate[0].first, close + 1))
            return Found(shortForm, longForm, phrase)
        }
        return null
    }

    /** `shortForm (longForm)` — the short form right before the parens, its expansion inside. */
    private fun longFormInside(open: Int, close: Int, inside: String, text: String): Found? {
        val longForm = trimmedLongForm(inside.split(*charArrayOf()).firstOrNull() ?: inside)
        if (longForm.isEmpty()) return null

        val before = text.substring(0, open)
        var wordEnd = before.length
        while (wordEnd > 0 && (before[wordEnd - 1] == ' ' || before[wordEnd - 1] == '\u00A0')) wordEnd--
        if (wordEnd >= before.length) return null
        var wordStart = wordEnd
        while (wordStart > 0 && !before[wordStart - 1].isSpace()) wordStart--

        val shortForm = before.substring(wordStart, wordEnd)
        if (!isShortForm(shortForm)) return null

        val letters = matchLetters(shortForm)
        val words = wordRanges(longForm)
        if (words.size < 2 || words.size > minOf(letters.size + 5, letters.size * 2)) return null
        if (!accepts(words, longForm, letters) || longForm.fold() == shortForm.fold()) return null

        // The phrase runs from the short form through the closing paren.
        val phrase = collapse(text.substring(wordStart, close + 1))
        return Found(shortForm, collapse(longForm), phrase)
    }

    /** Trim edge whitespace and the listed edge characters, then collapse internal whitespace. */
    private fun trimmedLongForm(text: String): String {
        var start = 0
        var end = text.length
        while (start < end && (text[start].isWhitespace() || text[start] in "")) start++
        while (end > start && (text[end - 1].isWhitespace() || text[end - 1] in "")) end--
        return collapse(text.substring(start, end))
    }

    // ---- Short-form recognition --------------------------------------------------------

    /** Lower-case words that do not count toward initial coverage. */
    val STOP_WORDS: Set<String> = setOf(
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
    )

    /**
     * Two to eight code points, starting with an ASCII letter, made of ASCII letters,
     * digits and `-` only, with at least two uppercase letters, at most one lowercase
     * letter, at most one `-`, and never ending in `-`.
     */
    fun isShortForm(text: String): Boolean {
        val length = text.codePointCount(0, text.length)
        if (length !in 2..8 || !isAsciiLetter(text.codePointAt(0)) || text.last() == '-') return false

        var uppers = 0
        var lowers = 0
        var dashes = 0
        var index = 0
        while (index < text.length) {
            when (text[index]) {
                in 'A'..'Z' -> uppers++
                in 'a'..'z' -> lowers++
                in '0'..'9' -> Unit
                '-' -> dashes++
                else -> return false
            }
            index++
        }
        if (uppers < 2 || lowers > 1 || dashes > 1) return false

        return text.any { it !in "" }
    }

    private fun isAsciiLetter(cp: Int): Boolean = cp in 65..90 || cp in 97..122

    /**
     * [shortForm] without its last character when it ends with the marker and what
     * remains is still a short form; null otherwise.
     */
    fun singular(shortForm: String): String? {
        if (shortForm.length < 3 || !shortForm.endsWith("")) return null
        val candidate = shortForm.dropLast(1)
        return candidate.takeIf { isShortForm(it) }
    }

    /** [selection] with whitespace, punctuation and symbols trimmed from its ends; `-` stays. */
    fun trimmed(selection: String): String =
        selection.trim { it != '-' && (it.isWhitespace() || it.isPunctuation() || it.isSymbol()) }
            .trim(*charArrayOf())

    // ---- The clause tail ----------------------------------------------------------------

    /**
     * The end of [text] after the last clause break: a listed break character, or a
     * period followed by whitespace.
     */
    fun clauseTail(text: String): String {
        var index = text.length
        while (index > 0) {
            val ch = text[index - 1]
            if (ch in "" || ch in "") break
            if (ch == '.' && index < text.length && text[index].isWhitespace()) break
            index--
        }
        return text.substring(index)
    }

    // ---- Initial-letter acceptance ------------------------------------------------------

    /**
     * A letter or digit of a candidate long form: its lower-cased [char], the index of
     * its [word], and whether it starts the word or a part after `-`, `/` or `–`.
     */
    private class Placed(val char: Char, val word: Int, val initial: Boolean)

    /**
     * Whether [words] of [text] spell out [letters]: the first letter must start the
     * first word, the rest must appear in order, and the words whose initials are used
     * must make up at least [INITIALS_SHARE] of the words not in [STOP_WORDS].
     */
    fun accepts(words: List<IntRange>, text: String, letters: List<Char>): Boolean {
        val first = letters.firstOrNull() ?: return false

        val placed = mutableListOf<Placed>()
        for ((wordIndex, range) in words.withIndex()) {
            val word = text.substring(range.first, range.last + 1)
            var initial = true
            for (ch in word) {
                when {
                    ch == '-' || ch == '/' || ch == '\u2013' -> initial = true
                    ch.isLetterOrDigit() -> {
                        placed += Placed(ch.lowercaseChar(), wordIndex, initial)
                        initial = false
                    }
                }
            }
        }

        val anchor = placed.firstOrNull() ?: return false
        if (!anchor.initial || anchor.char != first) return false

        val lifts = bestInitials(letters.drop(1), placed, from = 1) ?: return false

        val covered = (listOf(0) + lifts).toSet()
        val content = words.indices.filter { index ->
            val word = text.substring(words[index].first, words[index].last + 1).lowercase()
            word !in STOP_WORDS
        }
        if (content.isEmpty()) return false

        val coverage = content.count(covered::contains).toDouble() / content.size
        return coverage >= INITIALS_SHARE
    }

    /**
     * The word indices of the initials used to match [letters] in order within [placed]
     * from [from] on, using as many word initials as possible; null when the letters
     * cannot all be matched.
     */
    private fun bestInitials(letters: List<Char>, placed: List<Placed>, from: Int): List<Int>? {
        val m = letters.size
        val n = placed.size
        if (m == 0) return emptyList()
        if (from > n) return null

        // best[k][j] = the most initials available for letters[k..] from placed[j..] on.
        val best = Array(m + 1) { IntArray(n + 1) { -1 } }
        for (j in 0..n) best[m][j] = 0
        for (k in m - 1 downTo 0) {
            for (j in n - 1 downTo from) {
                var value = best[k][j + 1]
                if (placed[j].char == letters[k]) {
                    val inner = best[k + 1][j + 1]
                    if (inner >= 0) value = maxOf(value, inner + if (placed[j].initial) 1 else 0)
                }
                best[k][j] = value
            }
        }
        if (best[0][from] < 0) return null

        // Walk the table forward to recover which initials the optimum actually used.
        val lifts = mutableListOf<Int>()
        var j = from
        var k = 0
        while (k < m && j < n) {
            if (placed[j].char == letters[k] && best[k + 1][j + 1] >= 0) {
                val gained = best[k + 1][j + 1] + if (placed[j].initial) 1 else 0
                if (gained > best[k][j + 1]) {
                    if (placed[j].initial) lifts += placed[j].word
                    k++
                }
            }
            j++
        }
        return if (k == m) lifts else null
    }

    /** Share of content words whose initials a long form must use to be accepted. */
    const val INITIALS_SHARE = 0.6

    const val LONGEST_SELECTION = 16

    fun matchLetters(shortForm: String): List<Char> =
        shortForm.lowercase().filter(Char::isLetterOrDigit).toList()

    // ---- Words --------------------------------------------------------------------------

    /**
     * Ranges of the words of [text]: split on whitespace, with edge punctuation other
     * than `-` shed from each word.
     */
    fun wordRanges(text: String): List<IntRange> {
        val ranges = mutableListOf<IntRange>()
        var wordStart = -1
        fun close(end: Int) {
            if (wordStart < 0) return
            var s = wordStart
            var e = end
            while (s < e && text[s].isEdgePunctuation()) s++
            while (e > s && text[e - 1].isEdgePunctuation()) e--
            if (e > s) ranges += s until e
            wordStart = -1
        }
        for (index in text.indices) {
            if (text[index].isSpace()) {
                close(index)
            } else if (wordStart < 0) {
                wordStart = index
            }
        }
        close(text.length)
        return ranges
    }

    /** Punctuation other than `-`, or a listed character, stripped from word edges. */
    private fun Char.isEdgePunctuation(): Boolean =
        (isPunctuation() && this != '-') || this in ""

    internal fun Char.isPunctuation(): Boolean =
        when (Character.getType(this).toByte()) {
            Character.CONNECTOR_PUNCTUATION, Character.DASH_PUNCTUATION,
            Character.START_PUNCTUATION, Character.END_PUNCTUATION,
            Character.INITIAL_QUOTE_PUNCTUATION, Character.FINAL_QUOTE_PUNCTUATION,
            Character.OTHER_PUNCTUATION -> true
            else -> false
        }

    internal fun Char.isSymbol(): Boolean =
        when ((Character.getType(this).toByte())) {
            Character.MATH_SYMBOL, Character.CURRENCY_SYMBOL,
            Character.MODIFIER_SYMBOL, Character.OTHER_SYMBOL -> true
            else -> false
        }

    private fun Char.isSpace(): Boolean =
        this == ' ' || this == '\n' || this == '\t' || this == '\u00A0' || this == '\r'

    /** Lower case, letters and digits only — what two renderings of one phrase agree on. */
    private fun String.fold(): String = lowercase().filter(Char::isLetterOrDigit)

    /** Splits [text] on the separator pattern and joins the non-empty pieces with single spaces. */
    fun collapse(text: String): String = text.split(Regex("")).filter(String::isNotEmpty).joinToString(" ")
}
