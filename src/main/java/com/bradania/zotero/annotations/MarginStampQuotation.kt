/*
 * Removes margin stamps from a highlight's text in two passes: first whole stamp forms found
 * verbatim, then fragments located by MarginStampFragments. Every deletion goes through cut, which
 * widens the span to take one neighboring separator or, at a text edge, every separator up to that
 * edge, so a removal leaves no doubled or dangling whitespace.
 */
package com.bradania.zotero.annotations

/**
 * Срезание штампов из текста выделения.
 */
object MarginStampQuotation {
    /** Минимальная длина срезаемого штампа. */
    const val MIN_LENGTH = 16

    /**
     * Срезает штампы из [text]; null — если ничего не срезано. Иначе текст без штампов или
     * пустая строка, если остались одни пробелы.
     */
    fun removing(stamps: Collection<String>, text: String): String? {
        val forms = forms(stamps)
        if (forms.isEmpty()) return null
        val result = StringBuilder(text)
        var found = false
        for (form in forms) {
            var from = 0
            while (true) {
                val at = result.indexOf(form, from)
                if (at < 0) break
                val (start, end) = cut(at, at + form.length, result)
                result.delete(start, end)
                // Searching again from start, not from the old match end, catches an occurrence
                // that the deletion has just joined together.
                from = start
                found = true
            }
        }
        // The fragment pass runs after the whole forms, so it sees only what verbatim matching
        // left behind; it repeats until piece returns null.
        val records = MarginStampFragments.records(stamps, MIN_LENGTH)
        while (true) {
            val piece = MarginStampFragments.piece(records, result) ?: break
            val (start, end) = cut(piece.first, piece.last + 1, result)
            result.delete(start, end)
            found = true
        }
        if (!found) return null
        val trimmed = result.toString()
        return if (trimmed.isBlank()) "" else trimmed
    }

    /** Есть ли в [text] хоть один фрагмент штампа. */
    fun holdsPart(stamps: Collection<String>, text: String): Boolean =
        MarginStampFragments.piece(MarginStampFragments.records(stamps, MIN_LENGTH), text) != null

    fun downloadRecords(stamps: Collection<String>): List<String> =
        MarginStampFragments.downloadRecords(stamps, MIN_LENGTH)

    /**
     * Longest forms go first, so a shorter stamp contained in a longer one cannot break the longer
     * one before it matches.
     */
    internal fun forms(stamps: Collection<String>): List<String> =
        stamps.map { it.trim() }.filter { it.length >= MIN_LENGTH }.distinct()
            .sortedByDescending { it.length } // длинные первыми

    /**
     * Границы удаления штампа [from, to) вместе с соседним разделителем; у края текста — вместе
     * со всеми разделителями до края.
     */
    private fun cut(from: Int, to: Int, s: CharSequence): Pair<Int, Int> {
        // An empty range counts as all separators, so a match at index 0 or at the very end takes
        // the edge branch; past that branch, both s[from - 1] and s[to] exist.
        val beforeSpace = (0 until from).all { isSeparator(s[it]) }
        val afterSpace = (to until s.length).all { isSeparator(s[it]) }
        if (beforeSpace || afterSpace) {
            var start = if (beforeSpace) 0 else from
            var end = if (afterSpace) s.length else to
            if (beforeSpace) while (end < s.length && isSeparator(s[end])) end++
            if (afterSpace) while (start > 0 && isSeparator(s[start - 1])) start--
            return start to end
        }
        val before = s[from - 1]
        val after = s[to]
        // If a neighbor is not a separator, the stamp touches other text and only the stamp itself
        // is cut.
        if (!isSeparator(before) || !isSeparator(after)) return from to to
        return when {
            // With a newline before and a space after, the space goes and the newline stays; the
            // next case mirrors this. Otherwise, for "ab STAMP cd" the stamp goes with the
            // following space, giving "ab cd", and a following "\r\n" is removed as a pair.
            isNewline(before) && !isNewline(after) -> from to to + 1
            isNewline(after) && !isNewline(before) -> from - 1 to to
            else -> from to (to + 1).let { if (after == '\r' && it < s.length && s[it] == '\n') it + 1 else it }
        }
    }

    internal fun isSeparator(c: Char): Boolean =
        c == ' ' || c == '\u3000' || c == '\t' || isNewline(c)

    internal fun isNewline(c: Char): Boolean =
        c == '\n' || c == '\r' || c == '\u2028' || c == '\u2029'
}
