package com.bradania.zotero.companion

/** The list markers the parsers draw: bullets by nesting level, and lettered and roman counts. */
internal object ListNumbers {

    /** Bullets for levels 0, 1, 2, repeating further down. */
    val BULLETS = listOf("\u2022", "\u25E6", "\u25AA")

    /** [n] in lower-case roman numerals; counts below 1 stay arabic. */
    fun roman(n: Int): String {
        if (n < 1) return n.toString()
        var rest = n
        return buildString {
            for ((value, numeral) in ROMAN) {
                while (rest >= value) {
                    append(numeral)
                    rest -= value
                }
            }
        }
    }

    /** [n] as a lower-case letter; past z the letter repeats, as word processors count: 27 is "aa". */
    fun letters(n: Int): String {
        if (n < 1) return n.toString()
        return ('a' + (n - 1) % 26).toString().repeat((n - 1) / 26 + 1)
    }

    private val ROMAN = listOf(
        1000 to "m", 900 to "cm", 500 to "d", 400 to "cd", 100 to "c", 90 to "xc",
        50 to "l", 40 to "xl", 10 to "x", 9 to "ix", 5 to "v", 4 to "iv", 1 to "i",
    )
}
