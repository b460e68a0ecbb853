package com.bradania.zotero.pdf.ocr

import java.text.Normalizer
import java.util.Locale

/**
 * Folds OCR text so that PDF-text glyph runs can be matched against the OCR layer:
 * - lowercase (case-insensitive match)
 * - NFKC, so "ﬁ" matches "fi", full-width/half-width variants match, etc.
 * - strip combining marks (diacritics) via NFD + removing Nonspacing_Mark code points, so "é"
 *   matches "e" (Japanese voiced marks ゙ ゚ also count as nonspacing marks but are preserved here)
 *
 * This is a best-effort implementation; it is NOT a complete implementation of Unicode case
 * folding (no case mapping beyond [String.lowercase]).
 *
 * Since folding can change string length (e.g. "İ" lowercases to two chars), a fold can't assume a
 * 1:1 size mapping - it carries an explicit [Folded.origin] table instead, so callers can map
 * folded string indices back to the *original* string regardless of fold size changes.
 */
object TextFold {

    /** Result of folding a string, with an index mapping folded -> original positions. */
    class Folded(
        /** The folded string. */
        val text: String,
        /**
         * `origin[i]` = index in the *original* source string that folded char `i` came from.
         * All folded chars produced from the same source code point share the same index.
         */
        val origin: IntArray,
    )

    /**
     * Fold [source] and record, for each folded char index, which original-string char index it
     * came from. A single lowercased/decomposed code point may map to multiple output chars, all
     * attributed to the same source index.
     */
    fun fold(source: String): Folded {
        /**
         * The capacity is only a starting size, since a fold may produce more chars than its
         * source.
         */
        val out = StringBuilder(source.length)
        val origin = ArrayList<Int>(source.length)
        var i = 0
        while (i < source.length) {
            val codePoint = source.codePointAt(i)
            val decomposed = foldCodePoint(codePoint)
            for (ch in decomposed) {
                out.append(ch)
                // Every char of one code point's fold gets the index of that code point's first
                // char, so "ﬁ" at index 3 folds to "fi" with origin [3, 3].
                origin.add(i)
            }
            // Stepping by charCount keeps a surrogate pair together, so a supplementary code point
            // is folded whole rather than as two lone surrogates.
            i += Character.charCount(codePoint)
        }
        /**
         * origin always has exactly one entry per folded char; an empty source gives empty text
         * and an empty table.
         */
        return Folded(out.toString(), origin.toIntArray())
    }

    /**
     * Fold one code point: NFKC-normalize into a composed form first, then NFD-decompose and drop
     * Nonspacing_Mark code points (combining diacritics), then lowercase.
     *
     * The NFKC-then-NFD sequence matters: NFKC alone yields precomposed characters such as "é",
     * letting the mark survive. Decomposing *after* NFKC is what lets the combining-mark removal
     * below actually strip it.
     */
    private fun foldCodePoint(codePoint: Int): String {
        val composed = Normalizer.normalize(String(Character.toChars(codePoint)), Normalizer.Form.NFKC)
        val decomposed = Normalizer.normalize(composed, Normalizer.Form.NFD)
        val withoutMarks = buildString {
            for (ch in decomposed) {
                // Drop general combining marks (e.g. an isolated U+0301), but keep the kana voicing
                // marks - a standalone U+3099/U+309A is a legitimate character, not a stray diacritic.
                if (Character.getType(ch) != Character.NON_SPACING_MARK.toInt() || isVoicingMark(ch)) {
                    append(ch)
                }
            }
        }
        // Locale.ROOT keeps the result independent of the device locale, so the same input always
        // folds the same way.
        return withoutMarks.lowercase(Locale.ROOT)
    }

    /** Combining voiced/semi-voiced sound marks used in Japanese kana (U+3099 / U+309A). */
    private const val VOICED = '\u3099'
    private const val SEMI_VOICED = '\u309A'

    fun isVoicingMark(ch: Char): Boolean = ch == VOICED || ch == SEMI_VOICED
}
