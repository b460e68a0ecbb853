/*
 * Provides stateless string helpers for citation formatting, so calls can come in any order.
 * Splitting on whitespace feeds identifier and clean. titleCase cuts text at punctuation and
 * capitalises lowercase words outside stopWords through capitalized. pageRange splits a comma list
 * and reshapes each numeric range under a PageRangeFormat through rangePart and minimize.
 * isRomanesque backs both script checks.
 */
package com.bradania.zotero.cite.styles

import java.util.Locale

/**
 * String helpers used while formatting citations.
 *
 * Covers identifiers, cleaning, page ranges, title case, ordinals and Romanesque text detection.
 */
object CiteText {
    /**
     * Chooses how rangePart shortens the end of a range: EXPANDED keeps every digit, MINIMAL drops
     * all shared leading digits, MINIMAL_TWO keeps at least two, and CHICAGO16 uses the
     * power-of-ten rule coded in rangePart.
     */
    enum class PageRangeFormat {
        EXPANDED,
        MINIMAL,
        MINIMAL_TWO,
        CHICAGO16
    }

    fun trim(value: String): String = value.trim()

    /**
     * Also treats U+0085 as a separator and drops empty pieces, so runs of spaces never yield
     * empty words, and blank input gives an empty list.
     */
    private fun words(value: String): List<String> {
        val result = mutableListOf<String>()
        val current = StringBuilder()
        value.forEach { character ->
            if (character.isWhitespace() || character == '\u0085') {
                if (current.isNotEmpty()) {
                    result.add(current.toString())
                    current.setLength(0)
                }
            } else {
                current.append(character)
            }
        }
        if (current.isNotEmpty()) result.add(current.toString())
        return result
    }

    /**
     * Joins the words with no separator, so " a b " gives "ab"; null or blank input gives null.
     */
    fun identifier(value: String?): String? =
        value?.let { words(it).joinToString("") }?.takeIf { it.isNotEmpty() }

    // Collapses whitespace and turns apostrophes after a letter into right single quotes.
    fun clean(value: String?): String? {
        value ?: return null
        val joined = words(value).joinToString(" ")
        if (joined.isEmpty()) return null
        if ( !joined.contains('\'') ) return joined
        val result = StringBuilder(joined.length)
        var previous: Char? = null
        for ( character in joined ) {
            // Only an apostrophe that directly follows a letter becomes U+2019, so "it's" becomes
            // "it’s" while the opening quote of "'tis" stays.
            if ( character == '\'' && previous?.isLetter() == true ) {
                result.append('\u2019')
            } else {
                result.append(character)
            }
            previous = character
        }
        return result.toString()
    }

    /**
     * Steps by code point so a surrogate pair is tested as one value; returns true at the first
     * match and false for an empty string.
     */
    fun hasRomanesque(value: String): Boolean {
        var index = 0
        while (index < value.length) {
            val codePoint = value.codePointAt(index)
            if (isRomanesque(codePoint)) return true
            index += Character.charCount(codePoint)
        }
        return false
    }

    /**
     * Unlike isRomanesque, this rejects a leading hyphen or ASCII digit, so "9th" and "-x" give
     * false while "abc" gives true.
     */
    fun startsWithLetterLikeLatin(value: String): Boolean {
        if (value.isEmpty()) return false
        val codePoint = value.codePointAt(0)
        return codePoint != '-'.code && codePoint !in '0'.code..'9'.code && isRomanesque(codePoint)
    }

    /**
     * Lowercase words that titleCase leaves uncapitalised unless they open the text, follow '!',
     * '?' or ':', or end it; lookups use the word's lowercase form.
     */
    val stopWords: Set<String> = setOf(
        "about", "above", "across", "afore", "after", "against", "al",
        "along", "alongside", "amid", "amidst", "among", "amongst", "anenst",
        "apropos", "apud", "around", "as", "aside", "astride", "at", "athwart",
        "atop", "barring", "before", "behind", "below", "beneath", "beside",
        "besides", "between", "beyond", "but", "by", "circa", "despite", "down",
        "during", "et", "except", "for", "forenenst", "from", "given", "in",
        "inside", "into", "lest", "like", "modulo", "near", "next",
        "notwithstanding", "of", "off", "on", "onto", "out", "over", "per",
        "plus", "pro", "qua", "sans", "since", "than", "through", "thru",
        "throughout", "thruout", "till", "to", "toward", "towards", "under",
        "underneath", "until", "unto", "up", "upon", "versus", "vs.", "v.",
        "vs", "v", "via", "vis-à-vis", "with", "within", "without", "or",
        "yet", "so", "and", "nor", "a", "an", "the", "de", "d'", "von", "van",
        "c", "ca",
    )

    /**
     * Characters at which titleCase cuts the text into segments; each one is kept and written back
     * after its segment.
     */
    private val tagChars = setOf(
        '\u2018', '\u2019', '\u201c', '\u201d', '"', '\'',
        '-', '\u2013', '\u2014', '/', '.', ',', ';', '?', '!', ':',
        '[', ']', '(', ')',
    )

    /**
     * Builds one more segment than punctuation marks, then splits each segment on single spaces,
     * so empty words preserve the original spacing. Only all-lowercase words change, so "iPhone"
     * stays as it is. For example, "war: a history" gives "war" and " a history"; "war" is the
     * first word, and the ':' capitalises "a", giving "War: A History".
     */
    fun titleCase(value: String): String {
        val tags = mutableListOf<String>()
        val punctuation = mutableListOf<Char>()
        val current = StringBuilder()
        for ( index in value.indices ) {
            val character = value[index]
            if ( character in tagChars ) {
                tags.add(current.toString())
                punctuation.add(character)
                current.setLength(0)
            } else {
                current.append(character)
            }
        }
        tags.add(current.toString())
        val wordTags = tags.map { it.split(" ").toMutableList() }
        var lastIndent: Pair<Int, Int>? = null
        var firstWord = true
        var precededByPunctuation = false
        for ( index in tags.indices ) {
            // The flag survives blank segments and empty words and is cleared only after a real
            // word is handled, so it always lands on the next real word.
            if (index > 0 && punctuation[index - 1] in setOf('!', '?', ':')) {
                precededByPunctuation = true
            }
            // Set only for the first segment, to the character that ends it; a hyphen there lets
            // that segment's last word be capitalised.
            val initialPunctuation = if (index == 0 && punctuation.isNotEmpty()) punctuation[0] else null
            val component = tags[index]
            if (trim(component).isEmpty()) continue
            wordTags[index].indices.forEach { wordIndex ->
                val word = wordTags[index][wordIndex]
                if (word.isEmpty()) return@forEach
                val lowercase = word.lowercase()
                val shouldCapitalise =
                    (word.length > 1 && lowercase !in stopWords) ||
                        (
                            wordIndex == wordTags[index].lastIndex &&
                                initialPunctuation != null &&
                                initialPunctuation == '-'
                            ) ||
                        firstWord ||
                        precededByPunctuation
                if ( shouldCapitalise ) {
                    if ( word == lowercase ) {
                        wordTags[index][wordIndex] = capitalized(word)
                    }
                }
                lastIndent = index to wordIndex
                firstWord = false
                precededByPunctuation = false
            }
        }
        // Capitalises the final word when it is a lowercase stop word longer than one letter, so
        // "the end of" becomes "The End Of".
        lastIndent?.let { (row, column) ->
            val word = wordTags[row][column]
            if (word.length > 1 && word.lowercase() in stopWords && word == word.lowercase()) {
                wordTags[row][column] = capitalized(word)
            }
        }
        val result = StringBuilder()
        // Rejoins each segment with its own punctuation mark; the last segment has none after it.
        tags.indices.forEach { index ->
            result.append(wordTags[index].joinToString(" "))
            if ( index < punctuation.size ) result.append(punctuation[index])
        }
        return result.toString()
    }

    /**
     * Upper-cases only the first character, which can grow to several characters; a one-character
     * word in U+0370–U+03FF is returned unchanged.
     */
    fun capitalized(word: String): String {
        if (word.isEmpty()) return word
        if (word.length == 1 && word[0].code in 0x0370 until 0x0400) return word
        return word[0].uppercase() + word.substring(1)
    }

    /**
     * Returns any string that already has a non-lowercase character untouched.
     */
    fun capitalizeFirst(string: String): String {
        if (string != string.lowercase()) return string
        return capitalized(string)
    }

    /**
     * Parses the value as a Long, so non-numbers come back unchanged and "007" gives "7th". Values
     * ending in 11–13 take "th": 112 gives "112th", while 22 gives "22nd".
     */
    fun ordinal(value: String): String {
        val number = value.toLongOrNull() ?: return value
        val suffix = when {
            number % 100L in 11L..13L -> "th"
            number % 10L == 1L -> "st"
            number % 10L == 2L -> "nd"
            number % 10L == 3L -> "rd"
            else -> "th"
        }
        return "$number$suffix"
    }

    /**
     * The trimmed text must be digits with optional letters on each side; "A12b" passes, while
     * "12-14" and "" do not.
     */
    fun isNumeric(value: String): Boolean {
        val trimmed = trim(value)
        if ( trimmed.isEmpty() ) return false
        return Regex("^[A-Za-z]*[0-9]+[A-Za-z]*$").containsMatchIn(trimmed)
    }

    /**
     * Formats each comma-separated part on its own and rejoins them with ", ", so "1-5,7" gives
     * "1–5, 7".
     */
    fun pageRange(string: String, format: PageRangeFormat, delimiter: String = "\u2013"): String {
        val parts = string.split(",").map { trim(it) }
        return parts.joinToString(", ") { part ->
            rangePart(part, format, delimiter)
        }
    }

    // Formats a single "prefix+number - prefix+number" range; anything else only gets its hyphens replaced.
    private fun rangePart(string: String, format: PageRangeFormat, delimiter: String): String {
        val regex = Regex("^([a-zA-Z]*)([0-9]+)\\s*[-\u2013\u2014]+\\s*([a-zA-Z]*)([0-9]+)$")
        val match = regex.find(string) ?: return string.replace("-", delimiter)
        val firstPrefix = match.groupValues[1]
        val firstNumber = match.groupValues[2]
        val secondPrefix = match.groupValues[3]
        var secondNumber = match.groupValues[4]
        if (secondPrefix.isNotEmpty() && firstPrefix != secondPrefix) return string.replace("-", delimiter)
        // A shorter end borrows leading digits from the start: "321-5" is read as 321 to 325, and
        // "321-28" as 321 to 328.
        if (secondNumber.length < firstNumber.length)
            secondNumber = firstNumber.take(firstNumber.length - secondNumber.length) + secondNumber
        val first = firstNumber.toLongOrNull()
        val second = secondNumber.toLongOrNull()
        // A range that does not increase, such as "321-1" (read as 321 to 321), falls back to
        // hyphen replacement.
        if (first == null || second == null || first >= second) return string.replace("-", delimiter)
        when (format) {
            PageRangeFormat.EXPANDED -> Unit
            PageRangeFormat.MINIMAL ->
                secondNumber = minimize(firstNumber, secondNumber, 0)
            PageRangeFormat.MINIMAL_TWO ->
                secondNumber = minimize(firstNumber, secondNumber, 2)
            PageRangeFormat.CHICAGO16 -> {
                // Ranges starting at 100 or below, or at a multiple of 100, stay expanded.
                // Otherwise the end is cut at the smallest power of ten from 100 up at which both
                // numbers agree: 321-328 gives "28", 1496-1504 gives "504" and 101-108 gives "8".
                if ( first > 100L && first % 100L != 0L ) {
                    var modulo = 100L
                    for ( i in 2 until maxOf(second.toString().length, 2) ) {
                        if ( first / modulo == second / modulo ) {
                            secondNumber = (second % modulo).toString()
                            break
                        }
                        modulo *= 10L
                    }
                }
            }
        }
        // Only EXPANDED repeats the second prefix, so "S10-S15" gives "S10–S15" expanded but
        // "S10–5" under MINIMAL.
        val leadingSeparator = if (format != PageRangeFormat.EXPANDED) "" else secondPrefix
        return firstPrefix + firstNumber + delimiter + leadingSeparator + secondNumber
    }

    /**
     * Drops shared leading digits while more than keep digits remain: with 321 and 328, keep 0
     * gives "8" and keep 2 gives "28". Unequal lengths, such as 98 and 102, return the end whole.
     */
    private fun minimize(begin: String, end: String, keep: Int): String {
        if (begin.length != end.length) {
            return end
        }
        var equal = 0
        for ((first, second) in begin.zip(end)) {
            if (first != second || end.length - equal <= keep) break
            equal += 1
        }
        return end.substring(equal)
    }

    /**
     * Any hyphen, en dash, comma or ampersand counts, so "12-14" and "3, 5" are plural.
     */
    fun isPlural(string: String): Boolean =
        string.contains("-") || string.contains("\u2013") || string.contains(",") || string.contains("&")

    /**
     * Accepts the hyphen, ASCII digits and letters, and the listed code point ranges and single
     * code points; hasRomanesque and startsWithLetterLikeLatin both rely on it.
     */
    fun isRomanesque(scalar: Int): Boolean =
        scalar == '-'.code ||
            scalar in '0'.code..'9'.code ||
            scalar in 'A'.code..'Z'.code ||
            scalar in 'a'.code..'z'.code ||
            scalar in 0x0E01..0x0E5B ||
            scalar in 0x00C0..0x017F ||
            scalar in 0x0370..0x03FF ||
            scalar in 0x0400..0x052F ||
            scalar in 0x0590..0x05D4 ||
            scalar in 0x05D6..0x05FF ||
            scalar in 0x1F00..0x1FFF ||
            scalar in 0x0600..0x06FF ||
            scalar == 0x200C ||
            scalar == 0x200D ||
            scalar == 0x200E ||
            scalar in 0x0218..0x021B ||
            scalar in 0x202A..0x202E
}
