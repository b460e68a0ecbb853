package com.bradania.zotero.reader

import kotlin.text.RegexOption

/**
 * Page references such as `p.12` in sticky-note text, found as links to that page.
 */
internal object StickyPageLinks {
    internal data class Link(val start: Int, val end: Int, val page: Int)

    /**
     * Matches forms like `p.12` and `P. 12`. Fullwidth forms match only because find runs on the
     * folded text.
     */
    private val pattern = Regex("""p\.\s*(\d+)""", RegexOption.IGNORE_CASE)

    fun find(text: String): List<Link> = pattern.findAll(fold(text)).mapNotNull { match ->
        val page = match.groupValues[1].toIntOrNull() ?: return@mapNotNull null
        /**
         * range.last is inclusive, so end is made exclusive. Page 0 is not a link.
         */
        if (page < 1) null else Link(match.range.first, match.range.last + 1, page)
    }.toList()

    /**
     * Maps fullwidth ASCII forms and the ideographic space to their ASCII equivalents,
     * one character for one, so offsets into the result are valid in the original text.
     */
    internal fun fold(text: String): String {
        val out = StringBuilder(text.length)
        for (ch in text) {
            out.append(
                when {
                    ch in '\uFF01'..'\uFF5E' -> (ch.code - 0xFEE0).toChar()
                    ch == '\u3000' -> ' '
                    else -> ch
                },
            )
        }
        return out.toString()
    }

    /**
     * Replaces the selection with a `p.<page>` tag, prepending a space when the preceding
     * text doesn't end in whitespace. Returns the new text and the cursor position after the tag.
     */
    fun insertPage(text: String, selStart: Int, selEnd: Int, page: Int): Pair<String, Int> {
        // A reversed or out-of-range selection is put in order and clamped before slicing.
        val start = minOf(selStart, selEnd).coerceIn(0, text.length)
        val end = maxOf(selStart, selEnd).coerceIn(0, text.length)
        val head = text.substring(0, start)
        val lead = if (head.isEmpty() || head.last().isWhitespace()) "" else " "
        val tag = "${lead}p.$page"
        // For "see" with the cursor at 3 and page 4, this gives "see p.4" with the cursor at 7.
        return (head + tag + text.substring(end)) to start + tag.length
    }
}
