package com.bradania.zotero.reading

import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

/**
 * Resolves PDF-outline (table-of-contents) entries to reading-mode anchors.
 *
 * Resolution is tried in order:
 *
 * 1. A heading item on the declared page (or the next one) whose normalized text matches the
 *    outline title. Among several matches, the one closest to the declared page and y wins.
 * 2. The first non-figure item on the declared page whose top lies at or above the
 *    destination y (with a small tolerance).
 * 3. An item near the destination whose normalized text, starting at one of its line offsets,
 *    begins with the normalized title.
 * 4. The general reading anchor for the page.
 */
object ReadingOutlineAnchor {
    class Line(val page: Int, val top: Float, val blockTextOffset: Int)
    data class Anchor(val itemIndex: Int, val characterIndex: Int)

    /**
     * [linesOf] resolves an item's source block id to its lines.
     */
    fun resolve(
        title: String,
        page: Int,
        pointY: Float?,
        items: List<ReadingItem>,
        linesOf: (sourceBlockId: String) -> List<Line>?,
    ): Anchor? {
        // Largest `top` among a source block's lines on the destination page, or null.
        fun topY(item: ReadingItem): Float? {
            val lines = linesOf(item.sourceBlockId) ?: return null
            val onPage = lines.filter { it.page == page }
            if (onPage.isEmpty()) return null
            return onPage.maxOf { it.top }
        }

        val key = titleKey(title)
        if (key.isNotEmpty()) {
            var best: Pair<Int, Float>? = null
            items.forEachIndexed { index, item ->
                if (item.type != "heading") return@forEachIndexed
                if (item.sourcePage != page && item.sourcePage != page + 1) return@forEachIndexed
                val heading = item.text ?: return@forEachIndexed
                if (!titleMatches(key, titleKey(heading))) return@forEachIndexed
                // A next-page match adds 10,000. A declared-page heading 300 px from pointY scores
                // 300 and beats any next-page heading. Ties keep the earliest index because the
                // comparison is strict.
                val score = (item.sourcePage - page) * 10_000f +
                    (if (pointY == null || item.sourcePage != page) 0f
                    else topY(item)?.let { abs(it - pointY) } ?: 0f)
                val current = best
                if (current == null || score < current.second) best = index to score
            }
            best?.let { return Anchor(it.first, 0) }
        }
        if (pointY != null) {
            // The first item wins, not the closest. With pointY 500, any highest line top up to
            // 512 qualifies.
            val geometric = items.indexOfFirst { item ->
                !item.isFigureCard && item.sourcePage == page &&
                    topY(item)?.let { it <= pointY + 12f } == true
            }
            if (geometric >= 0) return Anchor(geometric, 0)
        }
        /**
         * Keys shorter than 4 characters are skipped here, since they would prefix-match too many
         * texts.
         */
        if (key.isNotEmpty() && key.length >= 4) {
            // Match the title as a prefix of an item's normalized text, starting at each of the
            // item's line offsets (or at its start when it has no lines).
            items.forEachIndexed { index, item ->
                if (item.isFigureCard) return@forEachIndexed
                if (item.sourcePage != page && item.sourcePage != page + 1) return@forEachIndexed
                val text = item.text ?: return@forEachIndexed
                val lines = linesOf(item.sourceBlockId) ?: emptyList()
                val candidateOffsets = if (lines.isEmpty()) listOf(0) else lines.map { it.blockTextOffset }
                for (offset in candidateOffsets) {
                    // Skips offsets that fall outside the item's text.
                    if (offset !in 0 until text.length) continue
                    val window = text.substring(
                        offset,
                        (offset + key.length * 2 + 16).coerceAtMost(text.length),
                    )
                    val windowKey = titleKey(window)
                    // The trailing space requires a word boundary, so key "method" does not match
                    // "methods".
                    if (windowKey == key || windowKey.startsWith("$key ")) {
                        return Anchor(index, offset)
                    }
                }
            }
        }
        readingAnchorIndex(page, items)?.let { return Anchor(it, 0) }
        return null
    }

    /** Normalized, renumbering-proof comparison key for a heading title. */
    fun titleKey(text: String): String = SECTION_NUMBER.replaceFirst(BlockText.normalize(text), "")
        .replace(NON_WORD, " ").trim()

    /**
     * Applied after lowercasing, so "IV." and "2.1" are both stripped. A lone leading letter
     * counts too: "a survey" keys as "survey". Only one prefix is removed.
     */
    private val SECTION_NUMBER = Regex("^\\s*(?:(?:\\d+|[ivxlc]+|[a-z])(?:\\.\\d+)*\\.?)\\s+")
    private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")

    /**
     * Prefix matching needs both keys to be at least 4 characters. "intro" matches "introduction",
     * but "abc" must match exactly.
     */
    private fun titleMatches(title: String, heading: String) =
        heading.isNotEmpty() && (title == heading || min(title.length, heading.length) >= 4 &&
            // Exact-prefix only, in either direction.
            (heading.startsWith(title) || title.startsWith(heading)))

    /** Text normalization shared by title keys: folds typography, citations and layout noise. */
    private object BlockText {
        // Removed before NFKC, which would otherwise turn "²" into "2" and leave footnote markers
        // as digits.
        private val SUPERSCRIPTS = Regex("[\u00b9\u00b2\u00b3\u2070\u2074-\u2079]+")
        // Rejoins "exam- ple" only when the next letter is lowercase.
        private val BROKEN_HYPHENATION = Regex("(\\p{L})- (\\p{Ll})")
        private val NUMERIC_CITATIONS = Regex("\\s*\\[\\d{1,4}(?:\\s*[,\\-]\\s*\\d{1,4})*\\]")
        // Drops parentheticals containing a 19xx/20xx year, such as "(Smith et al., 2020a)".
        private val AUTHOR_YEAR_CITATIONS = Regex("\\s*\\([^()]{0,120}?\\b(?:19|20)\\d{2}[a-z]?\\b[^()]{0,60}\\)")
        private val WHITESPACE = Regex("\\s+")
        private val TRAILING_PAGE_NUMBER = Regex(" \\d{1,4}\$")
        private val PUNCTUATION = listOf(
            "\u201c" to "\"", "\u201d" to "\"", "\u201e" to "\"",
            "\u2018" to "'", "\u2019" to "'", "\u201a" to "'",
            "\u2013" to "-", "\u2014" to "-", "\u2010" to "-", "\u2011" to "-",
            "\u2026" to "...",
        )

        fun normalize(text: String): String {
            var normalized = Normalizer.normalize(SUPERSCRIPTS.replace(text, ""), Normalizer.Form.NFKC)
                .lowercase(Locale.ROOT)
            for ((from, to) in PUNCTUATION) {
                normalized = normalized.replace(from, to)
            }
            normalized = BROKEN_HYPHENATION.replace(normalized, "\$1\$2")
            normalized = NUMERIC_CITATIONS.replace(normalized, "")
            normalized = AUTHOR_YEAR_CITATIONS.replace(normalized, "")
            val collapsed = WHITESPACE.replace(normalized, " ").trim()
            // Only long texts are assumed to carry a trailing page number.
            return if (collapsed.codePointCount(0, collapsed.length) > 80) {
                // Short texts like "chapter 3" keep their final number.
                TRAILING_PAGE_NUMBER.replace(collapsed, "")
            } else {
                collapsed
            }
        }
    }
}
