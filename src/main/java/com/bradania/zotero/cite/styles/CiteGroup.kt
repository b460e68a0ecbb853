/*
 * Collects text pieces, skipping null or empty ones, and joins them through CiteBuilder with a
 * delimiter placed only between pieces that were kept. Each add returns the group so that calls
 * can be chained.
 */
package com.bradania.zotero.cite.styles

internal class CiteGroup {
    private val pieces = mutableListOf<StyledText>()
    val isEmpty get() = pieces.isEmpty()

    fun add(s: String?, italic: Boolean = false, bold: Boolean = false): CiteGroup = apply {
        if (!s.isNullOrEmpty()) pieces.add(StyledText(s, italic, bold))
    }

    fun add(t: StyledText?): CiteGroup = apply {
        if (t != null && !t.isEmpty) pieces.add(t)
    }

    fun joined(delimiter: String, punctuationInQuote: Boolean = true): StyledText {
        val b = CiteBuilder(punctuationInQuote)
        pieces.forEachIndexed { index, piece ->
            if (index > 0) b.add(delimiter)
            b.add(piece)
        }
        return b.text
    }
}
