package com.bradania.zotero.reading

import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.annotations.readingMarkupRange

import org.json.JSONObject

/** One block of the source AST: its text, the page lines it was laid out on,
 *  and the ids the AST knows, so an annotation's glyphs, anchor or page rects
 *  can be resolved back to block-text offsets. */
class SourceBlock(
    val id: String,
    val text: String,
    val lines: List<SourceLine>,
    private val astBlockIds: Set<String> = emptySet(),
    /** The line-join records for this block, from which [lineJoinBasis] builds its basis. */
    val lineJoinLines: List<LineJoinBasis.Line>? = null,
    /** The block's classification from the AST, or null when it has none. */
    val kind: String? = null,
) {
    /** One laid-out line of a block. `pageIndex` is 0-based;
     *  `pdfStartIndex`/`length` are only meaningful when `pdfStartIndex >= 0`. */
    class SourceLine(
        val pageIndex: Int,
        val box: ReadingPdfBox,
        val pdfStartIndex: Int,
        val length: Int,
        val blockTextOffset: Int,
        val insertedSpaces: List<Int> = emptyList(),
        val omittedCharacters: List<Int> = emptyList(),
    ) {
        /** End of the line's PDF span — see [LinePdfMap.spanEnd]. */
        val pdfEnd: Int get() = LinePdfMap.spanEnd(pdfStartIndex, length, insertedSpaces, omittedCharacters)
    }

    /**
     * True for any block id present anywhere in the AST, not only this block's own id, so anchors
     * on other blocks count as known.
     */
    fun knows(blockId: String): Boolean = blockId in astBlockIds

    /** The display↔source basis for this block, or null when there are no
     *  line-join records, the display text differs from the block text, or
     *  the basis is the identity. */
    fun lineJoinBasis(displayText: String?): LineJoinBasis? {
        // Without line-join records there is nothing to build a basis from.
        val lineJoinLines = lineJoinLines ?: return null
        // A null or different display text gives null, since the records describe offsets in this
        // block's own text.
        return if (displayText != null && displayText == text)
            LineJoinBasis.of(text, lineJoinLines)?.takeUnless { it.isIdentity }
        else null
    }

    /**
     * Quads use 1-based page numbers, while lines store 0-based pages.
     */
    fun quads(): List<ReadingQuad> = lines.map { ReadingQuad(it.pageIndex + 1, it.box) }

    /** A character range in block text → per-line ranges in that line's own
     *  PDF-string coordinates, paired with the line's 0-based page. */
    fun pdfRanges(start: Int, end: Int): List<Pair<Int, IntRange>> = buildList {
        for (line in lines) {
            // Lines with no PDF mapping or no characters cannot contribute a range.
            if (line.pdfStartIndex < 0 || line.length <= 0) continue
            val lo = line.blockTextOffset
            // Example: a line at offset 10 with length 5 and a request of 12..20 clips to 12..15,
            // which is local 2..5 on the line.
            val hi = lo + line.length
            val clipLo = maxOf(start, lo)
            val clipHi = minOf(end, hi)
            if (clipLo >= clipHi) continue
            for (span in LinePdfMap.ranges(
                line.pdfStartIndex,
                clipLo - lo,
                clipHi - lo,
                line.insertedSpaces,
                line.omittedCharacters,
            )) add(line.pageIndex to span)
        }
    }

    /** The block-text range an annotation occupies on this block: the
     *  character-identity landing when it has glyph characters, otherwise the
     *  shared anchor resolution with a page-geometry back-projection as fallback. */
    fun markupRange(annotation: StoredHighlight): IntRange? {
        val glyph = annotation.glyphCharacters
        return if (glyph != null) {
            // With glyph characters present, a miss returns null and never falls back to the
            // anchor or the rects.
            characterRange(annotation.pageIndex, glyph)
        } else readingMarkupRange(
            id, text.length, annotation.anchorBlockId, annotation.anchorRange,
            { knows(it) },
            { textRange(annotation) },
        )
    }

    /** Resolve an annotation's landing — glyph-character marks through their
     *  identity landing on this block, everything else through [ladder]. */
    fun landedRange(annotation: StoredHighlight, ladder: () -> IntRange?): IntRange? {
        val glyph = annotation.glyphCharacters
        return if (glyph != null) characterRange(annotation.pageIndex, glyph) else ladder()
    }

    /** Where the annotation's character members (PDF string spans, sorted,
     *  disjoint) land on this page's lines: the span of block-text positions
     *  whose PDF index they cover, skipping inserted spaces; null when none do. */
    fun characterRange(pageIndex: Int, characters: List<IntRange>): IntRange? {
        // Also guards first() and last() below, which throw on an empty list.
        if (characters.isEmpty()) return null
        var lo = Int.MAX_VALUE
        var hi = Int.MIN_VALUE
        for (line in lines) {
            if (line.pageIndex != pageIndex || line.pdfStartIndex < 0 || line.length <= 0) continue
            // Cheap rejection that relies on the runs being sorted: the line's PDF span must reach
            // the first run and start no later than the last.
            if (line.pdfEnd <= characters.first().first || line.pdfStartIndex > characters.last().last) continue
            // Hash set for constant-time membership in the per-column loop.
            val insertedHere = line.insertedSpaces.toHashSet()
            for (col in 0 until line.length) {
                // Inserted spaces have no PDF character, so they can never be covered.
                if (col in insertedHere) continue
                val idx = LinePdfMap.startIndex(
                    line.pdfStartIndex, col, line.insertedSpaces, line.omittedCharacters,
                )
                if (covers(characters, idx)) {
                    lo = minOf(lo, line.blockTextOffset + col)
                    // The upper bound is exclusive, so it is one past the covered column.
                    hi = maxOf(hi, line.blockTextOffset + col + 1)
                }
            }
        }
        // Clamp so the range never runs past the block text.
        hi = minOf(hi, text.length)
        return if (lo < hi) lo until hi else null
    }

    /** Back-project an annotation's page rects onto this block's lines: the
     *  span of block text whose line boxes its rects cover. */
    fun textRange(annotation: StoredHighlight): IntRange? {
        var lo = Int.MAX_VALUE
        var hi = Int.MIN_VALUE
        for (rect in annotation.pageRects) for (line in lines) {
            // A rect counts for a line when it covers at least 40% of the line's height.
            if (line.pageIndex != annotation.pageIndex || line.length <= 0) continue
            val lineTop = line.box.maxY.toFloat()
            val lineBottom = line.box.minY.toFloat()
            val lineLeft = line.box.minX.toFloat()
            val lineRight = line.box.maxX.toFloat()
            val v = minOf(lineTop, rect.top) - maxOf(lineBottom, rect.bottom)
            if (v <= 0f || v < 0.4f * (lineTop - lineBottom)) continue
            val h = minOf(lineRight, rect.right) - maxOf(lineLeft, rect.left)
            if (h <= 0f) continue
            // At least 1, so a zero-width box cannot divide by zero.
            val w = (lineRight - lineLeft).coerceAtLeast(1f)
            // The start rounds down and the end rounds to nearest. For a box spanning x 100..200
            // with 50 characters, a rect from 150 to 171 gives local 25 (floor of 25) to 36 (35.5
            // + 0.5, truncated). Clamping applies to the local column before the offset is added.
            val s = (line.blockTextOffset + (((maxOf(lineLeft, rect.left) - lineLeft) / w) * line.length).toInt()
                .coerceIn(0, line.length))
            val e = (line.blockTextOffset + (((minOf(lineRight, rect.right) - lineLeft) / w) * line.length + 0.5f).toInt()
                .coerceIn(0, line.length))
            lo = minOf(lo, s)
            hi = maxOf(hi, e)
        }
        // No line overlapped any rect.
        if (lo >= hi) return null
        return lo until hi
    }

    companion object {
        /** Whether the sorted, disjoint runs cover an index — binary search. */
        fun covers(runs: List<IntRange>, c: Int): Boolean {
            var lo = 0
            var hi = runs.size - 1
            while (lo <= hi) {
                // ushr keeps the midpoint correct even if lo + hi overflows Int.
                val mid = (lo + hi) ushr 1
                val run = runs[mid]
                when {
                    c < run.first -> hi = mid - 1
                    c > run.last -> lo = mid + 1
                    else -> return true
                }
            }
            return false
        }

        /** Records with glyph characters that land on none of [blocks] are
         *  replaced by copies without them; [rows] itself is returned when nothing changed. */
        fun keepLanded(rows: List<StoredHighlight>, blocks: Collection<SourceBlock>): List<StoredHighlight> {
            var changed = false
            val kept = rows.map { a ->
                val idx = a.glyphCharacters
                // A record stays as it is when at least one block lands its characters.
                if (idx != null && blocks.none { it.characterRange(a.pageIndex, idx) != null }) {
                    changed = true; a.copy(glyphCharacters = null)
                } else a
            }
            return if (changed) kept else rows
        }

        /** Parses the AST JSON once into blockId → SourceBlock. */
        fun parseAll(
            astJson: String,
            lineJoinRecords: Map<Int, List<LineJoinBasis.Line>> = emptyMap(),
        ): Map<String, SourceBlock> {
            val blocks = JSONObject(astJson).optJSONArray("blocks") ?: return emptyMap()
            // Collected before any block is built, so every block knows ids that come later in the
            // array too.
            val allIds = (0 until blocks.length())
                .mapNotNull { blocks.optJSONObject(it)?.optString("id") }.toSet()
            val out = LinkedHashMap<String, SourceBlock>()
            for (i in 0 until blocks.length()) {
                val b = blocks.getJSONObject(i)
                // Blocks without quads are left out of the result.
                val quads = b.optJSONArray("quads") ?: continue
                val lineMap = b.optJSONArray("lineMap")
                val lines = (0 until quads.length()).map { j ->
                    val q = quads.getJSONObject(j)
                    val tl = q.getJSONObject("top_left"); val br = q.getJSONObject("bottom_right")
                    // lineMap entries pair with quads by index. A missing entry leaves the line
                    // unmapped, with pdfStartIndex -1.
                    val lm = lineMap?.optJSONObject(j)
                    SourceLine(
                        pageIndex = q.getInt("page") - 1,
                        box = ReadingPdfBox.of(tl.getDouble("x"), br.getDouble("y"), br.getDouble("x"), tl.getDouble("y")),
                        pdfStartIndex = lm?.optInt("pdfStartIndex", -1) ?: -1,
                        length = lm?.optInt("utf16Length", 0) ?: 0,
                        blockTextOffset = lm?.optInt("blockTextOffset", 0) ?: 0,
                        insertedSpaces = lm?.optJSONArray("insertedSpaces").ints(),
                        omittedCharacters = lm?.optJSONArray("omittedCharacters").ints(),
                    )
                }
                // Supplied records are keyed by the block's array index and take precedence over
                // those derived from lineMap.
                out[b.getString("id")] = SourceBlock(
                    b.getString("id"), b.optString("text"), lines, allIds,
                    lineJoinLines = lineJoinRecords[i] ?: LineJoinRecords.lines(lineMap),
                    kind = b.optString("kind").ifEmpty { null },
                )
            }
            return out
        }
    }
}
