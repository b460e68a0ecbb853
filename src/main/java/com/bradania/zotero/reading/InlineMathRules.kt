/*
 * Finds stretches of inline mathematics in extracted PDF text and turns them into page rectangles.
 * runRanges scans one block's characters for math runs, bridging short gaps and reaching over
 * adjacent small-script characters, and keeps a run only when it has enough evidence. spans builds
 * one Span per line, covering either a whole math-only tail line or each of that line's math runs,
 * and passes the list to consolidate. consolidate merges neighbours in text order, suppresses
 * rectangles mostly covered by larger ones, and clips heights last. Rect sorts each Quad's corners
 * into min and max, so the geometry works whichever of top and bottom is larger.
 */
package com.bradania.zotero.reading

import kotlin.math.max
import kotlin.math.min

/**
 * Rectangle rules for inline mathematics in extracted PDF text.
 *
 * Bounds are clipped to a ceiling of [MAX_HEIGHT_EM] font sizes; bare runs of
 * math glyphs require local evidence so that ordinary prose is not expanded
 * to the following formula.
 */
object InlineMathRules {
    /**
     * Height cap in font sizes, so a 10-point font allows at most 30 units of height.
     */
    const val MAX_HEIGHT_EM = 3.0f
    const val TAIL_MATH_FONT_RATIO = 0.20f
    const val SMALL_SCRIPT_RATIO = 0.75f
    /**
     * Spans whose texts are at most one UTF-16 unit apart are candidates for merging.
     */
    const val MERGE_GAP = 1
    /**
     * At most three non-math bridge characters may sit between two math characters of one run.
     */
    const val MAX_BRIDGE = 3
    const val SUPPRESS_COVER_RATIO = 0.7f

    /**
     * Space and no-break space are included, so spaced operators such as "x + y" can join into one
     * run.
     */
    private val BRIDGE_CHARACTERS = "0123456789()[]{}+-=*/^_|.,:;<>!'′″ \u00A0".toSet()

    /** Index/length pairs for contiguous math runs inside one text block. */
    fun runRanges(text: String, isMathGlyph: BooleanArray, isSmallScript: BooleanArray): List<Pair<Int, Int>> {
        fun scalar(index: Int): Int = text[index].code
        fun isMathish(index: Int): Boolean = isMathGlyph[index] || isSuspectScalar(scalar(index))
        fun isBridge(index: Int): Boolean =
            text[index] in BRIDGE_CHARACTERS || text[index] in DocumentStructureEstimator.MATH_SYMBOLS
        fun isWhitespaceUnit(index: Int): Boolean = text[index] == '\t' || Character.isSpaceChar(text[index])

        val n = text.length
        // Flag arrays whose size differs from the text yield no ranges instead of an index error.
        if (n == 0 || isMathGlyph.size != n || isSmallScript.size != n) return emptyList()
        val ranges = mutableListOf<Pair<Int, Int>>()
        var i = 0
        while (i < n) {
            if (!isMathish(i)) {
                i++
                continue
            }
            var last = i
            var cursor = i + 1
            while (cursor < n) {
                if (isMathish(cursor)) {
                    last = cursor
                    cursor++
                    continue
                }
                var bridge = cursor
                // The bridge scan stops at a math character, at a non-bridge character, or after
                // MAX_BRIDGE characters.
                while (bridge < n && bridge - cursor < MAX_BRIDGE && !isMathish(bridge) && isBridge(bridge)) {
                    bridge++
                }
                // For "a + b" with only a and b flagged, cursor is 1 and bridge stops at 4 after
                // three bridge characters, so last becomes 4 and the run spans all five
                // characters.
                if (bridge < n && bridge > cursor && bridge - cursor <= MAX_BRIDGE && isMathish(bridge)) {
                    last = bridge
                    cursor = bridge + 1
                } else break
            }
            var trailing = last
            // Sub- and superscripts touching the run are absorbed on both sides, but a whitespace
            // character stops the extension.
            while (trailing + 1 < n && isSmallScript[trailing + 1] && !isWhitespaceUnit(trailing + 1)) trailing++
            var start = i
            while (start > 0 && isSmallScript[start - 1] && !isWhitespaceUnit(start - 1)) start--
            val supported = start..trailing
            val glyphCount = supported.count { isMathish(it) }
            val symbolCount = supported.count { text[it] in DocumentStructureEstimator.MATH_SYMBOLS }
            val suspectCount = supported.count { isSuspectScalar(scalar(it)) }
            // A lone flagged glyph with no math symbol nearby is rejected, so a single italic
            // letter in prose does not become a formula; two glyphs or any suspect scalar are
            // enough.
            if (glyphCount >= 2 || suspectCount >= 1 || (glyphCount >= 1 && symbolCount >= 1)) {
                ranges += start to (trailing - start + 1)
            }
            // Scanning resumes after the extended range, so no character is counted in two ranges.
            i = trailing + 1
        }
        return ranges
    }

    /**
     * Keeps the vertical centre. With font 10, top 100 and bottom 40 (height 60), the result has
     * top 85 and bottom 55; the returned quad always has top above bottom.
     */
    fun clippedInlineQuad(quad: DocumentStructureEstimator.Quad, fontSize: Float): DocumentStructureEstimator.Quad {
        val maxHeight = fontSize * MAX_HEIGHT_EM
        val top = max(quad.top, quad.bottom)
        val bottom = min(quad.top, quad.bottom)
        if (top - bottom <= maxHeight) return quad
        val center = (top + bottom) / 2f
        return DocumentStructureEstimator.Quad(quad.page, quad.left, center + maxHeight / 2f, quad.right, center - maxHeight / 2f)
    }

    fun tailIsInlineMath(text: String, mathFontRatio: Float): Boolean {
        // Any prose word disqualifies the tail before font or symbol evidence is checked.
        if (DocumentStructureEstimator.proseWordCount(text) != 0) return false
        if (mathFontRatio >= TAIL_MATH_FONT_RATIO) return true
        if (text.any { it in DocumentStructureEstimator.MATH_SYMBOLS }) return true
        return text.any { isSuspectScalar(it.code) }
    }

    /**
     * Returns null rather than an empty list when the block has no math.
     */
    fun spans(buffer: List<DocumentStructureEstimator.Line>, joined: JoinedLines): List<Span>? {
        // Block-dominant font size, used for every span in the paragraph.
        val blockFont = DocumentStructureEstimator.dominantFontSize(buffer)
        val result = mutableListOf<Span>()
        buffer.forEachIndexed { index, line ->
            val start = joined.offsets[index]
            val length = joined.lineTexts[index].length
            // Falls back to the line's own size when the block has no positive dominant size.
            val fontSize = if (blockFont > 0f) blockFont else line.fontSize
            val promoteFullTail = line.isInlineTail && tailIsInlineMath(line.text, line.mathFontRatio)
            if (promoteFullTail) {
                // The whole tail line becomes one span; clipping uses the line's own font size,
                // while the span records the block size.
                val quad = clippedInlineQuad(lineQuad(line), line.fontSize)
                result += Span(start, length, quad, fontSize, suppressed = false)
            } else {
                line.mathRuns.forEach { run ->
                    if (run.textOffset + run.utf16Length <= length) {
                        result += Span(start + run.textOffset, run.utf16Length, run.quad, fontSize)
                    }
                }
            }
        }
        return consolidate(result).takeIf { it.isNotEmpty() }
    }

    /**
     * consolidate merges only spans on equal page values, so this pageIndex + 1 must match the
     * numbering used in run quads.
     */
    private fun lineQuad(line: DocumentStructureEstimator.Line): DocumentStructureEstimator.Quad =
        DocumentStructureEstimator.Quad(line.pageIndex + 1, line.left, line.top, line.right, line.bottom)

    fun consolidate(spans: List<Span>): List<Span> {
        if (spans.size <= 1) return spans
        // Sorting by offset means each span is compared only with the last output span in text
        // order.
        val sorted = spans.sortedBy { it.blockTextOffset }
        val output = mutableListOf<Span>()
        for (span in sorted) {
            val previous = output.lastOrNull()
            if (previous != null && !previous.suppressed && !span.suppressed
                && span.blockTextOffset - (previous.blockTextOffset + previous.utf16Length) <= MERGE_GAP
                && span.quad.page == previous.quad.page
            ) {
                val left = Rect.of(previous.quad)
                val right = Rect.of(span.quad)
                val overlapHeight = min(left.maxY, right.maxY) - max(left.minY, right.minY)
                // Negative when the rectangles overlap horizontally, so overlapping boxes always
                // pass the font-size test.
                val horizontalGap = max(right.minX - left.maxX, left.minX - right.maxX)
                if (overlapHeight > 0f && horizontalGap <= max(previous.fontSize, span.fontSize)) {
                    // Previous ends at 15 (offset 10, length 5) and the next span has offset 16
                    // and length 4, so the merged length is 16 + 4 - 10 = 10, including the gap
                    // character.
                    output[output.lastIndex] = previous.copy(
                        utf16Length = span.blockTextOffset + span.utf16Length - previous.blockTextOffset,
                        quad = union(previous.quad, span.quad),
                    )
                    continue
                }
            }
            output += span
        }
        // A smaller rectangle covered at least SUPPRESS_COVER_RATIO by a larger
        // one on the same page is suppressed, and the larger one is grown to
        // cover it.
        for (small in output.indices) {
            val smallRect = Rect.of(output[small].quad)
            if (smallRect.width <= 0f || smallRect.height <= 0f) continue
            for (large in output.indices) {
                if (large == small || output[large].suppressed) continue
                if (output[large].quad.page != output[small].quad.page) continue
                val largeRect = Rect.of(output[large].quad)
                val intersection = smallRect.intersection(largeRect) ?: continue
                // Requiring a strictly smaller area stops two equal rectangles from suppressing
                // each other; the break attaches each small rectangle to only one larger one.
                if (intersection.area >= smallRect.area * SUPPRESS_COVER_RATIO && smallRect.area < largeRect.area) {
                    output[small] = output[small].copy(suppressed = true)
                    output[large] = output[large].copy(quad = union(output[large].quad, output[small].quad))
                    break
                }
            }
        }
        // Clipping runs last because merging and growth can make a rectangle taller than the cap.
        for (index in output.indices) {
            if (!output[index].suppressed) {
                output[index] = output[index].copy(quad = clippedInlineQuad(output[index].quad, output[index].fontSize))
            }
        }
        return output
    }

    /**
     * The result keeps a's page; callers pass only quads on one page.
     */
    private fun union(a: DocumentStructureEstimator.Quad, b: DocumentStructureEstimator.Quad): DocumentStructureEstimator.Quad {
        val ra = Rect.of(a); val rb = Rect.of(b)
        return DocumentStructureEstimator.Quad(a.page, min(ra.minX, rb.minX), max(ra.maxY, rb.maxY), max(ra.maxX, rb.maxX), min(ra.minY, rb.minY))
    }

    /** Replacement character or a Private Use Area code point. */
    fun isSuspectScalar(value: Int): Boolean = value == 0xFFFD || value in 0xE000..0xF8FF

    /**
     * textOffset is relative to the line's own text, which spans checks against that line's
     * length.
     */
    data class Run(val textOffset: Int, val utf16Length: Int, val quad: DocumentStructureEstimator.Quad)

    /**
     * blockTextOffset counts UTF-16 units in the joined block text; suppressed spans keep their
     * place in the list but are never merged or clipped.
     */
    data class Span(
        val blockTextOffset: Int,
        val utf16Length: Int,
        val quad: DocumentStructureEstimator.Quad,
        val fontSize: Float,
        val suppressed: Boolean = false,
    )

    class Rect(val minX: Float, val minY: Float, val maxX: Float, val maxY: Float) {
        val width: Float get() = maxX - minX
        val height: Float get() = maxY - minY
        val area: Float get() = width * height
        fun intersection(o: Rect): Rect? {
            val minX = max(this.minX, o.minX)
            val minY = max(this.minY, o.minY)
            val maxX = min(this.maxX, o.maxX)
            val maxY = min(this.maxY, o.maxY)
            // Rectangles that only touch give a zero-area intersection, not null.
            return if (maxX < minX || maxY < minY) null else Rect(minX, minY, maxX, maxY)
        }
        companion object {
            fun of(q: DocumentStructureEstimator.Quad) =
                Rect(min(q.left, q.right), min(q.top, q.bottom), max(q.left, q.right), max(q.top, q.bottom))
        }
    }
}
