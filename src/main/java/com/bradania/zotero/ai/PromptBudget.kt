package com.bradania.zotero.ai

/**
 * The conversation budgeter's unit: an estimated token count, CJK-aware.
 */
object PromptBudget {
    fun tokens(text: String): Int {
        var ascii = 0
        var wide = 0
        var index = 0
        while (index < text.length) {
            // codePointAt counts a surrogate pair as one code point, so wide code points above
            // U+FFFF count once.
            val code = text.codePointAt(index)
            if (isWide(code)) wide++ else ascii++
            index += Character.charCount(code)
        }
        // Narrow characters cost a quarter token, rounded up. For example, "hello 世界" has 6 narrow
        // characters and 2 wide ones: 2 + (6+3)/4 = 4. Empty text gives 0.
        return wide + (ascii + 3) / 4
    }

    /** Whether a code point counts as a token on its own. */
    fun isWide(codePoint: Int): Boolean =
        (codePoint in 0x1100..0x11FF) || // Hangul Jamo
            (codePoint in 0x2E80..0x9FFF) || // CJK, kana
            (codePoint in 0xA960..0xA97F) || // Hangul Jamo Extended-A
            (codePoint in 0xAC00..0xD7FF) || // Hangul Syllables
            (codePoint in 0xF900..0xFAFF) || // CJK Compatibility Ideographs
            (codePoint in 0xFF00..0xFFEF) || // fullwidth forms
            (codePoint in 0x20000..0x3FFFF) // CJK extensions
}
