/*
 * Holds regex character-class strings to splice into larger patterns. Unicode properties let
 * letters, marks, non-ASCII digits and separators match.
 */
package com.bradania.zotero.reading

/** Unicode-aware regex fragments for words, spaces and digits. */
object IcuRegex {
    const val WORD = "[\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D]"
    const val SPACE = "[\\t\\n\\f\\r\\p{Z}]"
    const val NOT_SPACE = "[^\\t\\n\\f\\r\\p{Z}]"
    const val DIGIT = "\\p{Nd}"
    const val WORD_START = "(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])"
    /**
     * Also counts any format character as a word character, wider than WORD_START's two joiners.
     */
    const val WORD_END = "(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}])"
    // ASCII-only whitespace classes
    const val ASCII_SPACE = "[ \\t\\n\\x0B\\f\\r]"
    const val ASCII_NOT_SPACE = "[^ \\t\\n\\x0B\\f\\r]"
}
