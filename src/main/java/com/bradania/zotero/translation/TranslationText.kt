package com.bradania.zotero.translation

import java.text.BreakIterator
import java.util.Locale

/**
 * Text helpers for the translation feature: trimming, word and line
 * splits, grapheme segmentation and character classes.
 */
object TranslationText {
    /** Regex class for the whitespace set. */
    const val ICU_SPACE = "[\\t\\n\\f\\r\\p{Z}]"

    /** Regex class for word characters. */
    const val ICU_WORD = "[\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200c\u200d]"

    /** U+000A..U+000D, NEL and the Z categories. */
    fun isWhitespaceOrNewline(cp: Int): Boolean =
        cp in 0x0A..0x0D || cp == 0x85 || isZ(cp)

    /** Tab and space separators (Zs). */
    fun isFoundationWhitespace(cp: Int): Boolean =
        cp == 0x09 || Character.getType(cp) == Character.SPACE_SEPARATOR.toInt()

    /**
     * Covers the three Z categories (Zs, Zl, Zp); tab and the control newlines are handled by the
     * callers.
     */
    private fun isZ(cp: Int): Boolean = when (Character.getType(cp)) {
        Character.SPACE_SEPARATOR.toInt(),
        Character.LINE_SEPARATOR.toInt(),
        Character.PARAGRAPH_SEPARATOR.toInt() -> true
        else -> false
    }

    /** Trim the whitespace-and-newline set. */
    fun trimmed(text: String): String = trimBy(text) { isWhitespaceOrNewline(it) }

    /** Trim tabs and space separators only. */
    fun trimmedSpaces(text: String): String = trimBy(text) { isFoundationWhitespace(it) }

    /** Drops the code points matching [drop] from both ends. */
    private inline fun trimBy(text: String, drop: (Int) -> Boolean): String {
        // Walks by code point so a surrogate pair is dropped or kept whole. The end loop stops at
        // start, so text made only of dropped code points gives "".
        var start = 0
        while (start < text.length) {
            val cp = text.codePointAt(start)
            if (!drop(cp)) break
            start += Character.charCount(cp)
        }
        var end = text.length
        while (end > start) {
            val cp = text.codePointBefore(end)
            if (!drop(cp)) break
            end -= Character.charCount(cp)
        }
        return text.substring(start, end)
    }

    /** The non-empty runs between whitespace. */
    fun words(text: String): List<String> {
        val words = ArrayList<String>()
        // -1 means the scan is not inside a word; otherwise it is the offset where the current
        // word began.
        var start = -1
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            if (isWhiteSpace(cp)) {
                if (start >= 0) {
                    words.add(text.substring(start, i))
                    start = -1
                }
            } else if (start < 0) {
                start = i
            }
            i += Character.charCount(cp)
        }
        if (start >= 0) words.add(text.substring(start))
        return words
    }

    /** The non-empty lines between newlines; CR LF counts as one
     *  break. */
    fun lines(text: String): List<String> {
        val lines = ArrayList<String>()
        var i = 0
        var start = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            if (isNewline(cp)) {
                // Empty lines are skipped, so "a\n\nb" gives ["a", "b"].
                if (i > start) lines.add(text.substring(start, i))
                // A CR directly followed by LF is one break two units long, so "a\r\nb" gives
                // ["a", "b"]. A lone CR or LF advances by one.
                val breakLength = if (cp == 0x0D && i + 1 < text.length && text[i + 1] == '\n') {
                    2
                } else {
                    Character.charCount(cp)
                }
                start = i + breakLength
                i = start
                continue
            }
            i += Character.charCount(cp)
        }
        if (start < text.length) lines.add(text.substring(start))
        return lines
    }

    /** Grapheme clusters, in order. */
    fun graphemes(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        val graphemes = ArrayList<String>()
        var start = 0
        forEachGraphemeEnd(text) { end ->
            graphemes.add(text.substring(start, end))
            start = end
        }
        return graphemes
    }

    /** The offset of the first code unit of the grapheme cluster at
     *  [index]. Indices outside the text clamp to its start or end. */
    fun graphemeStart(text: String, index: Int): Int {
        // An index of 0 or text.length is already a boundary and comes back unchanged; -3 gives 0,
        // and anything past the end gives text.length.
        if (index <= 0 || index >= text.length) return index.coerceIn(0, text.length)
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(text)
        // Steps further back over SARA AM boundaries, so the start agrees with the cluster ends
        // that forEachGraphemeEnd reports.
        var start = if (iterator.isBoundary(index)) index else iterator.preceding(index)
        while (start > 0 && ridesTheOneBefore(text, start)) {
            start = iterator.preceding(start)
        }
        return start
    }

    /** Calls [action] with the end offset of every grapheme cluster. */
    private inline fun forEachGraphemeEnd(text: String, action: (Int) -> Unit) {
        if (text.isEmpty()) return
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(text)
        var end = iterator.next()
        while (end != BreakIterator.DONE) {
            // The final end is always reported, and checking it first keeps ridesTheOneBefore from
            // reading text[text.length].
            if (end >= text.length || !ridesTheOneBefore(text, end)) action(end)
            end = iterator.next()
        }
    }

    /** Thai and Lao SARA AM (U+0E33, U+0EB3) join the cluster before
     *  them, unless that ends in a control or a line/paragraph
     *  separator. */
    private fun ridesTheOneBefore(text: String, index: Int): Boolean {
        val c = text[index]
        // Both marks are single UTF-16 units, so one char is enough to test.
        if (c != '\u0e33' && c != '\u0eb3') return false
        val before = text.codePointBefore(index)
        return Character.getType(before) != Character.CONTROL.toInt() &&
            before != 0x2028 && before != 0x2029
    }

    /** Lowercases each code point on its own, so mappings that depend
     *  on context within the string don't apply. */
    fun lowercasedPerScalar(text: String): String {
        val builder = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            // Each code point is lowercased alone under Locale.ROOT, so the device locale has no
            // effect. A capital sigma at the end of a word still becomes σ rather than ς.
            builder.append(String(Character.toChars(cp)).lowercase(Locale.ROOT))
            i += Character.charCount(cp)
        }
        return builder.toString()
    }

    fun isAlphabetic(cp: Int): Boolean = Character.isAlphabetic(cp)

    /** The categories Nd, Nl and No. */
    fun isNumeric(cp: Int): Boolean = when (Character.getType(cp)) {
        Character.DECIMAL_DIGIT_NUMBER.toInt(),
        Character.LETTER_NUMBER.toInt(),
        Character.OTHER_NUMBER.toInt() -> true
        else -> false
    }

    /** Letters, marks, decimal digits, connector punctuation, ZWNJ and
     *  ZWJ. */
    fun isIcuWordCharacter(cp: Int): Boolean {
        // isAlphabetic already covers the letter categories and Nl; the rest adds marks, Nd, Pc
        // and the two joiners.
        if (Character.isAlphabetic(cp)) return true
        return when (Character.getType(cp)) {
            Character.CONNECTOR_PUNCTUATION.toInt(),
            Character.NON_SPACING_MARK.toInt(),
            Character.ENCLOSING_MARK.toInt(),
            Character.COMBINING_SPACING_MARK.toInt(),
            Character.DECIMAL_DIGIT_NUMBER.toInt() -> true
            else -> cp == 0x200C || cp == 0x200D
        }
    }

    /** The value of one to nine ASCII digits; null for anything
     *  else. */
    fun asciiInt(text: String): Int? {
        // At most nine digits keeps the value at or below 999,999,999, under Int.MAX_VALUE of
        // 2,147,483,647, so toInt cannot overflow.
        if (text.isEmpty() || text.length > 9) return null
        for (c in text) {
            if (c !in '0'..'9') return null
        }
        return text.toInt()
    }

    /** Number of grapheme clusters. */
    fun count(text: String): Int {
        if (text.isEmpty()) return 0
        var count = 0
        forEachGraphemeEnd(text) { count++ }
        return count
    }

    /** U+000A..U+000D, NEL, LINE SEPARATOR and PARAGRAPH SEPARATOR. */
    fun isNewline(cp: Int): Boolean =
        cp in 0x0A..0x0D || cp == 0x85 || cp == 0x2028 || cp == 0x2029

    /**
     * A fixed list of code points: tab through CR, space, NEL, no-break space and the space
     * separators, plus the line and paragraph separators. Its result does not depend on the
     * runtime's Unicode category tables.
     */
    fun isWhiteSpace(cp: Int): Boolean =
        cp in 0x09..0x0D || cp == 0x20 || cp == 0x85 || cp == 0xA0 || cp == 0x1680 ||
            cp in 0x2000..0x200A || cp == 0x2028 || cp == 0x2029 || cp == 0x202F ||
            cp == 0x205F || cp == 0x3000

    // The same rules as receivers, for callers that import them by name.
    @JvmName("trimmedOf") fun String.trimmed(): String = trimmed(this)
    @JvmName("trimmedSpacesOf") fun String.trimmedSpaces(): String = trimmedSpaces(this)
    @JvmName("wordsOf") fun String.words(): List<String> = words(this)
    @JvmName("graphemesOf") fun String.graphemes(): List<String> = graphemes(this)
    @JvmName("lowercasedPerScalarOf") fun String.lowercasedPerScalar(): String = lowercasedPerScalar(this)
    @JvmName("countOf") fun String.count(): Int = count(this)
    val Char.isWhitespaceOrNewline: Boolean get() = isWhitespaceOrNewline(code)
    val Int.isWhiteSpace: Boolean @JvmName("isWhiteSpaceOf") get() = isWhiteSpace(this)
    val Int.isNumeric: Boolean @JvmName("isNumericOf") get() = isNumeric(this)
}
