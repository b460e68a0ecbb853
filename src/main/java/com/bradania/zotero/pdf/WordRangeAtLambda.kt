package com.bradania.zotero.pdf

import io.legere.pdfiumandroid.suspend.PdfPageKt
import io.legere.pdfiumandroid.suspend.PdfTextPageKt

/**
 * The [start, end) character run of the word containing [charIndex] on the
 * already-opened [page]/[textPage], or null when the index is out of range or
 * sits on a break character. A word is a maximal run of non-break characters,
 * read one character at a time outward from [charIndex].
 */
internal class WordRangeAtLambda(private val charIndex: Int) :
    suspend (PdfPageKt, PdfTextPageKt) -> IntRange? {
    override suspend fun invoke(page: PdfPageKt, textPage: PdfTextPageKt): IntRange? {
        val total = textPage.textPageCountChars()
        // This also covers a negative count, since the range is then empty.
        if (charIndex !in 0 until total) return null
        if (isBreak(textPage.textPageGetUnicode(charIndex))) return null
        var start = charIndex
        // Extend left while the preceding character is not a break; start stays inclusive.
        while (start > 0 && !isBreak(textPage.textPageGetUnicode(start - 1))) start--
        var end = charIndex + 1
        // end is exclusive, so in "ab cd" index 4 gives 3 until 5.
        while (end < total && !isBreak(textPage.textPageGetUnicode(end))) end++
        return start until end
    }

    /** Whitespace, NUL or U+FFFE. */
    private fun isBreak(c: Char) =
        c.isWhitespace() || c == '\u0000' || c == '\uFFFE'
}
