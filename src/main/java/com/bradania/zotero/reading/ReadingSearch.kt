package com.bradania.zotero.reading

import java.text.Normalizer

/**
 * Full-text search over the reading text model.
 *
 * Scope is the `heading`, `paragraph` and `reference` items'
 * [ReadingItem.text], and for figure cards their [ReadingItem.floatText].
 * Text is case-folded and combining marks are dropped per code point, and
 * every folded unit keeps the original-string offset range of the code point
 * it came from, so any folded index maps back onto the original string.
 */
object ReadingSearch {

    /** Block types whose `text` is searched. */
    private val SEARCHED = setOf("heading", "paragraph", "reference")

    /**
     * One search hit as a span over the owning item's text, mapped back onto
     * the original string.
     *
     * [inFloatText] false means the span indexes the item's own
     * [ReadingItem.text]; true means the item's [ReadingItem.floatText]
     * (figure cards only).
     */
    data class Hit(
        val itemIndex: Int,
        val start: Int,
        val end: Int,
        val inFloatText: Boolean = false,
    )

    /**
     * Hits for a LITERAL [query].
     *
     * Blank → none. Diacritic and case insensitive ("deja" finds "déjà").
     * No regex, no token mode — whole-phrase matching.
     */
    fun hits(query: String, items: List<ReadingItem>): List<Hit> {
        // The query is folded like the text, so occurrences receives a folded needle.
        val needle = fold(query.trim()).text
        if (needle.isEmpty()) return emptyList()
        val hits = ArrayList<Hit>()
        items.forEachIndexed { index, item ->
            val inFloatText = item.isFigureCard
            // Figure cards are searched in floatText whatever their type; other types outside
            // SEARCHED are skipped.
            val text = if (inFloatText) {
                item.floatText
            } else if (item.type in SEARCHED) {
                item.text
            } else {
                null
            }
            val searched = text?.takeIf { it.isNotEmpty() } ?: return@forEachIndexed
            for (range in occurrences(needle, searched)) {
                // IntRange is inclusive, so last + 1 gives an exclusive end.
                hits.add(Hit(index, range.first, range.last + 1, inFloatText))
            }
        }
        return hits
    }

    /**
     * Non-overlapping occurrence ranges of a FOLDED literal [needle] in
     * [text], scanning left to right and restarting after each match.
     */
    fun occurrences(needle: String, text: String): List<IntRange> {
        if (needle.isEmpty()) return emptyList()
        val folded = fold(text)
        val ranges = ArrayList<IntRange>()
        var from = 0
        while (true) {
            // from moves past each match, so hits never overlap: "aa" in "aaa" matches once.
            val at = folded.text.indexOf(needle, from)
            if (at < 0) break
            val next = at + needle.length
            // Extend the match's end over the folded-away code points that
            // follow it, so a fold that dropped combining marks ("e\u0301")
            // reaches its dependents too.
            val start = folded.origin[at]
            // Maps to the end of the whole original code point, even if the match stops inside a
            // code point that folded to several units.
            var end = folded.originEnd[next - 1]
            while (end < text.length) {
                val cp = Character.codePointAt(text, end)
                // A code point that folds to nothing is made only of dropped marks.
                if (fold(String(Character.toChars(cp))).text.isNotEmpty()) break
                end += Character.charCount(cp)
            }
            ranges.add(start until end)
            from = next
        }
        return ranges
    }

    /**
     * Case-folded, diacritic-free string with an original-offset map.
     * [origin] and [originEnd] have one Int per folded UTF-16 unit: every unit
     * a code point folds to carries that code point's original start/end.
     */
    class Folded(val text: String, val origin: IntArray, val originEnd: IntArray)

    /**
     * Case-folds [text] per code point after NFD decomposition and drops
     * non-spacing marks; everything else is kept.
     */
    fun fold(text: String): Folded {
        val out = StringBuilder(text.length)
        val origin = ArrayList<Int>(text.length)
        val originEnd = ArrayList<Int>(text.length)
        var i = 0
        while (i < text.length) {
            val cp = Character.codePointAt(text, i)
            val cpLen = Character.charCount(cp)
            // Per code point, so surrogate pairs stay together; NFD splits "é" into "e" + U+0301
            // and the mark is dropped below: "déjà" folds to "deja", origin 0,1,2,3.
            val folded = String(Character.toChars(cp))
                .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
                .lowercase()
            for (unit in folded) {
                if (Character.getType(unit) != Character.NON_SPACING_MARK.toInt()) {
                    out.append(unit)
                    origin.add(i)
                    originEnd.add(i + cpLen)
                }
            }
            i += cpLen
        }
        return Folded(out.toString(), origin.toIntArray(), originEnd.toIntArray())
    }
}
