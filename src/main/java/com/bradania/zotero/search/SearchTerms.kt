package com.bradania.zotero.search

/**
 * Splits a query into quoted full-text terms for space-separated words and
 * lower-cased substrings for words from scripts written without spaces.
 */
class SearchTerms(raw: String) {
    val fts: String?
    val substrings: List<String>

    init {
        // A blank query splits into one empty word, which the filter drops. That leaves isEmpty()
        // true.
        val words = raw.trim().split(Regex("\\s+"))
            .map { it.replace("\"", "") }
            .filter { it.isNotEmpty() }
        // One such character anywhere in a word sends the whole word to substrings.
        val (cjk, latin) = words.partition { isWrittenWithoutSpaces(it) }
        // "foo bar" becomes "foo" "bar" (each word quoted); null when no word qualifies.
        fts = latin.takeIf { it.isNotEmpty() }
            ?.joinToString(" ") { "\"$it\"" }
        substrings = cjk.map { it.lowercase() }
    }

    fun isEmpty() = fts == null && substrings.isEmpty()

    companion object {
        fun isWrittenWithoutSpaces(word: String): Boolean {
            var i = 0
            while (i < word.length) {
                // Stepping by code point tests characters above 0xFFFF whole, not as surrogate
                // halves.
                val codePoint = word.codePointAt(i)
                if (
                    codePoint in 0x0E00..0x0EFF ||  // Thai, Lao
                    codePoint in 0x1000..0x109F ||  // Myanmar
                    codePoint in 0x1100..0x11FF ||  // Hangul Jamo
                    codePoint in 0x1780..0x17FF ||  // Khmer
                    codePoint in 0x2E80..0x2FDF ||  // CJK radicals supplement, Kangxi radicals
                    codePoint in 0x3040..0x30FF ||  // hiragana, katakana
                    codePoint in 0x3130..0x318F ||  // Hangul compatibility Jamo
                    codePoint in 0x31F0..0x31FF ||  // katakana phonetic extensions
                    codePoint in 0x3400..0x4DBF ||  // CJK ext A
                    codePoint in 0x4E00..0x9FFF ||  // CJK unified ideographs
                    codePoint in 0xAC00..0xD7AF ||  // Hangul syllables
                    codePoint in 0xF900..0xFAFF ||  // CJK compatibility ideographs
                    codePoint in 0xFF66..0xFF9F ||  // half-width katakana
                    codePoint in 0x20000..0x3134F   // CJK ext B+
                ) return true
                i += Character.charCount(codePoint)
            }
            return false
        }

        fun snippet(body: String, term: String, radius: Int = 40): String {
            val i = body.lowercase().indexOf(term.lowercase())
            // With no match, the result is the first radius*2 characters, with no brackets or
            // ellipsis.
            if (i < 0) return body.take(radius * 2)
            val start = (i - radius).coerceAtLeast(0)
            // Body of 200, match at 100, term length 5, radius 40: start 60, end 145.
            val end = (i + term.length + radius).coerceAtMost(body.length)
            return buildString {
                if (start > 0) append('\u2026')
                append(body, start, i); append('[')
                append(body, i, i + term.length); append(']')
                append(body, i + term.length, end)
                if (end < body.length) append('\u2026')
            }.replace(Regex("\\s+"), " ")
        }
    }
}
