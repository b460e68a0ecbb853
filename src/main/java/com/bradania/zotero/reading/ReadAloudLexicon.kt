package com.bradania.zotero.reading

/**
 * Katakana readings for Latin-letter acronyms in Japanese text, so the Japanese
 * voice reads them as katakana.
 */
object ReadAloudLexicon {

    /** Katakana names of the Latin capital letters. */
    private val letters = mapOf(
        'A' to "エー", 'B' to "ビー", 'C' to "シー", 'D' to "ディー", 'E' to "イー",
        'F' to "エフ", 'G' to "ジー", 'H' to "エイチ", 'I' to "アイ", 'J' to "ジェー",
        'K' to "ケー", 'L' to "エル", 'M' to "エム", 'N' to "エヌ", 'O' to "オー",
        'P' to "ピー", 'Q' to "キュー", 'R' to "アール", 'S' to "エス", 'T' to "ティー",
        'U' to "ユー", 'V' to "ブイ", 'W' to "ダブリュー", 'X' to "エックス",
        'Y' to "ワイ", 'Z' to "ゼット",
    )

    /** Words with a fixed reading, looked up before spelling letter by letter. */
    private val words = mapOf(
        "NASA" to "ナサ", "JAXA" to "ジャクサ", "UNESCO" to "ユネスコ", "UNICEF" to "ユニセフ",
        "NATO" to "ナトー", "OPEC" to "オペック", "AIDS" to "エイズ", "SARS" to "サーズ",
        "MERS" to "マーズ", "JPEG" to "ジェーペグ", "BERT" to "バート", "LaTeX" to "ラテフ",
        "IEEE" to "アイトリプルイー", "RAM" to "ラム", "ROM" to "ロム",
        "mRNA" to "エムアールエヌエー", "tRNA" to "ティーアールエヌエー",
        "IoT" to "アイオーティー", "SDGs" to "エスディージーズ",
    )

    private const val HYPHENS = "-\u2010\u2011\u2013\u2212"
    private const val MAX_ACRONYM = 8
    private val roman = Regex("^X{0,3}(IX|IV|V?I{0,3})$")

    /** [text] with the Latin-letter runs that have a reading replaced by katakana. */
    fun japanese(text: String): String {
        // Text with no capital Latin letter can only produce lowercase runs, which never get a
        // reading, so it is returned as is.
        if (text.none { it.isLatinLetter() && it in 'A'..'Z' }) return text
        val out = StringBuilder(text.length + 16)
        var i = 0
        while (i < text.length) {
            if (!text[i].isLatinLetter()) {
                out.append(text[i]); i++; continue
            }
            var end = i
            // Takes the longest run of ASCII letters; digits and other characters end the run.
            while (end < text.length && text[end].isLatinLetter()) end++
            val word = text.substring(i, end)
            val reading = reading(word)
            // A run hyphenated onto a lowercase word, such as "DNA-binding", keeps its Latin
            // spelling.
            if (reading != null && !inLatinCompound(text, end)) {
                out.append(reading)
                i = end
                // A hyphen between the reading and a following digit is dropped.
                if (i < text.length && text[i] in HYPHENS && i + 1 < text.length &&
                    text[i + 1].isDigit()
                ) {
                    i++
                }
            } else {
                out.append(word)
                i = end
            }
        }
        return out.toString()
    }

    internal fun reading(word: String): String? {
        // Fixed readings are checked before the length and case rules, so mixed-case entries such
        // as "LaTeX" and "mRNA" still match.
        words[word]?.let { return it }
        // Single letters and runs longer than MAX_ACRONYM are left as written.
        if (word.length !in 2..MAX_ACRONYM) return null
        if (!word.all { it in 'A'..'Z' }) return null
        // Words that look like Roman numerals (such as "IV" or "XII") get no reading.
        if (roman.matches(word)) return null
        // For example "DNA" spells out as "ディーエヌエー".
        return word.map { letters[it] ?: return null }.joinToString("")
    }

    /** Whether the word ending at [end] is hyphenated onto a lowercase Latin word. */
    private fun inLatinCompound(text: String, end: Int): Boolean =
        end + 1 < text.length && text[end] in HYPHENS && text[end + 1] in 'a'..'z'

    private fun Char.isLatinLetter(): Boolean = this in 'A'..'Z' || this in 'a'..'z'
}
