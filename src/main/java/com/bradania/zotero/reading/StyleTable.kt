package com.bradania.zotero.reading

import kotlin.math.max
import kotlin.math.min

/**
 * The roles of a document's (face, size) styles, together with the body style.
 */
data class StyleTable(val styles: List<Style>, val body: StyleKey?) {

    // The first entry for a key wins.
    private val byKey: Map<StyleKey, Style> by lazy {
        val map = LinkedHashMap<StyleKey, Style>()
        for (style in styles) map.putIfAbsent(style.key, style)
        map
    }

    /**
     * The entry for a style, or null when unknown.
     */
    fun style(of: StyleKey): Style? = byKey[of]

    /**
     * The entry for a line's style, or null when unknown.
     */
    fun style(of: DocumentStructureEstimator.Line): Style? = style(StyleKey.of(of))

    /**
     * The role a line plays, or null when unknown.
     */
    fun role(of: DocumentStructureEstimator.Line): StyleRole? = style(of)?.role

    /**
     * True when the line's style is headed, whatever level.
     */
    fun isHeadingStyle(line: DocumentStructureEstimator.Line): Boolean {
        val role = role(line)
        return role == StyleRole.HEADING || role == StyleRole.TITLE
    }

    companion object {
        /**
         * Classify every (face, size) style in the already-merged `pages`.
         *
         * `inBand` marks the lines that count toward running matter.
         */
        fun make(
            pages: List<List<DocumentStructureEstimator.Line>>,
            bodySize: Float,
            inBand: (DocumentStructureEstimator.Line) -> Boolean,
        ): StyleTable {
            val tallies = HashMap<StyleKey, Tally>()
            var totalLines = 0
            for (lines in pages) {
                val columnWidth = pageTextWidth(lines)
                // A null floor means no line on this page counts as low.
                val footFloor = footOfText(lines, bodySize)
                for (line in lines) {
                    totalLines++
                    val tally = tallies.getOrPut(StyleKey.of(line)) { Tally() }
                    tally.lines++
                    tally.characters += max(line.text.length, 1)
                    tally.pages.add(line.pageIndex)
                    if (CaptionLabel.isCaption(line.text)) tally.captionOpeners++
                    if (DocumentStructureEstimator.showsEntryMarker(line.text) ||
                        DocumentStructureEstimator.entryLabel(line.text) != null
                    ) tally.entryMarks++
                    if (DocumentStructureEstimator.numberedHeadingDepth(line.text) != null) tally.numberedOpeners++
                    if (inBand(line)) tally.inBand++
                    if (line.text.length <= 140) tally.short++
                    // Narrow: no wider than 60% of the page's text width, or the page has no measurable width.
                    if (columnWidth <= 0f || line.width <= columnWidth * 0.6f) tally.narrow++
                    if (footFloor != null && line.top <= footFloor) tally.low++
                    if (line.sideways) tally.sideways++
                }
            }

            val bodyKey = StyleKey.rounded(bodySize)
            // Sort by character count, most first; ties go to larger size, then heavier weight,
            // then face in reverse order, so the order never depends on hash iteration.
            val ordered = tallies.keys.sortedWith { a, b ->
                val (ta, tb) = tallies.getValue(a) to tallies.getValue(b)
                if (ta.characters != tb.characters) tb.characters.compareTo(ta.characters)
                else compareValuesBy(b, a, StyleKey::size, { it.weight.ordinal }, StyleKey::face)
            }
            // Body is the most-used style at the rounded body size; null when no style has that
            // size, and then no style gets the BODY role.
            val body = ordered.firstOrNull { it.size == bodyKey }
            val bodyFace = body?.face

            val classified = ArrayList<Style>(ordered.size)
            for (key in ordered) {
                val tally = tallies.getValue(key)
                // The first matching branch wins, so a style that is both running matter and
                // heading-shaped is running matter.
                val role = when {
                    key == body -> StyleRole.BODY
                    // Running matter must span at least three pages with 60% of lines in band; for
                    // example 10 lines with 6 in band qualifies.
                    tally.pages.size >= 3 && tally.inBand >= tally.lines * 0.6f -> StyleRole.RUNNING_MATTER
                    key.size <= bodyKey && tally.lines >= 3 &&
                            tally.entryMarks >= tally.lines * 0.4f -> StyleRole.REFERENCE
                    key.size <= bodyKey && tally.captionOpeners >= 2 &&
                            tally.captionOpeners >= tally.lines * 0.10f -> StyleRole.CAPTION
                    isHeadingShape(key, tally, bodySize, bodyFace, totalLines) -> StyleRole.HEADING
                    // Footnotes must be strictly smaller than body, unlike references and
                    // captions.
                    key.size < bodyKey && tally.lines >= 2 && tally.low >= tally.lines * 0.6f -> StyleRole.FOOTNOTE
                    else -> StyleRole.OTHER
                }
                classified.add(Style(key, tally.lines, tally.characters, tally.pages.size, role))
            }
            return StyleTable(rankHeadings(classified, tallies), body)
        }

        private fun isHeadingShape(
            key: StyleKey,
            tally: Tally,
            bodySize: Float,
            bodyFace: String?,
            totalLines: Int,
        ): Boolean {
            val bodyKey = StyleKey.rounded(bodySize)
            val mostlyShort = tally.short >= tally.lines * 0.7f
            // A lead style may carry a little marginal matter; a style that is mostly side labels is not a heading.
            if (tally.sideways * 2 >= max(tally.lines, 1) || !mostlyShort) return false
            // A lead is short, rare, and set apart by size, weight, or numbering.
            if (tally.lines > totalLines * 0.2f) return false
            // For example, with body size 10, size 11.5 or more is a heading once the
            // short-and-rare checks pass.
            if (key.size >= bodyKey * 1.15f) return true
            // Between body size and 1.15× body, a heading must be mostly narrow and then be bold,
            // or use a face other than body's with at least two numbered openers.
            if (key.size < bodyKey || tally.narrow < tally.lines * 0.7f) return false
            if (key.weight == FaceWeight.BOLD) return true
            return key.face != bodyFace && tally.numberedOpeners >= 2
        }

        /**
         * Rank the heading styles by prominence; the most prominent one, when confined to page 0, is the title.
         */
        private fun rankHeadings(styles: List<Style>, tallies: Map<StyleKey, Tally>): List<Style> {
            val heading = styles.indices.filter { styles[it].role == StyleRole.HEADING }
            val byProminence = heading.sortedWith { a, b ->
                val (ka, kb) = styles[a].key to styles[b].key
                if (ka.size != kb.size) kb.size.compareTo(ka.size)
                else if (ka.weight != kb.weight) kb.weight.ordinal.compareTo(ka.weight.ordinal)
                else ka.face.compareTo(kb.face)
            }
            // With no heading styles the list comes back unchanged.
            val top = byProminence.firstOrNull() ?: return styles

            val out = styles.toMutableList()
            var rank = 0
            var ordered = byProminence
            // A top style found only on page 0, in at most three lines, is the title.
            val tally = tallies[styles[top].key]
            // Set equality, so the style must appear on page 0 and on no other page.
            if (tally != null && tally.pages == setOf(0) && tally.lines <= 3) {
                out[top] = out[top].copy(role = StyleRole.TITLE)
                ordered = ordered.drop(1)
                // With a title, ranks start at 1; without one, the top heading gets rank 0.
                rank = 1
            }
            for (index in ordered) {
                // Ranks stop at the cap, so every heading past the cap shares its rank.
                out[index] = out[index].copy(headingLevel = min(rank, HEADING_RANK_CAP))
                rank++
            }
            return out
        }

        /**
         * The horizontal extent of the page's upright lines, from the leftmost left edge to the rightmost right
         * edge; 0 when there are none.
         */
        fun pageTextWidth(page: List<DocumentStructureEstimator.Line>): Float {
            val lines = page.filterNot { it.sideways }
            if (lines.isEmpty()) return 0f
            val left = lines.minOf { it.left }
            val right = lines.maxOf { it.right }
            // A zero width makes every line on the page count as narrow.
            return if (right > left) right - left else 0f
        }

        /**
         * The foot floor: 30% of the way up from the bottom of the page's body-size text. Null when the page has
         * no body text to anchor a foot to.
         */
        fun footOfText(page: List<DocumentStructureEstimator.Line>, bodySize: Float): Float? {
            // The 5% slack keeps slightly smaller body lines as anchors.
            val body = page.filter { !it.sideways && it.fontSize >= bodySize * 0.95f }
            if (body.isEmpty()) return null
            val top = body.maxOf { it.top }
            val bottom = body.minOf { it.bottom }
            // Tops exceed bottoms on a page, so y grows upward; a page whose body tops do not rise
            // above its lowest bottom has no usable span.
            if (top <= bottom) return null
            // For example, bottom 100 and top 700 give a floor of 280.
            return bottom + (top - bottom) * 0.30f
        }

        private const val HEADING_RANK_CAP = 3
    }

    private class Tally {
        var lines = 0
        var characters = 0
        val pages = HashSet<Int>()
        var captionOpeners = 0
        var entryMarks = 0
        var numberedOpeners = 0
        var inBand = 0
        var short = 0
        var low = 0
        var narrow = 0
        var sideways = 0
    }
}
