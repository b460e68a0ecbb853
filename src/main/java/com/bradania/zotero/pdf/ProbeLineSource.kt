package com.bradania.zotero.pdf

import android.graphics.RectF
import com.bradania.zotero.reading.DocumentStructureEstimator
import com.bradania.zotero.reading.LinePdfMap
import com.bradania.zotero.reading.SectionAnchor
import com.bradania.zotero.reading.runInHeadEnd
import java.util.IdentityHashMap

/**
 * Reading-line source over a probe dump: per-character styles plus the dumped line rects.
 * Each rect is resolved back to the glyphs it holds, and line text is read from those glyphs.
 */
class ProbeLineSource(
    private val styles: CharStyles,
    private val rectValues: FloatArray, // 4 floats per rect: left, top, right, bottom
    glyphClip: IntArray? = null,
    hiddenCharacters: BooleanArray? = null,
    artifactOfCharacter: IntArray? = null,
    sectionAnchors: List<SectionAnchor> = emptyList(),
    glyphOfCharacter: IntArray? = null,
) : ReadingLineSource {
    private val count = styles.count
    private val page = PageCharacters(
        styles,
        hiddenCharacters ?: HiddenGlyphs.of(styles, glyphClip),
        artifactOfCharacter,
        sectionAnchors,
        glyphOfCharacter,
    )
    private var hiddenRect = BooleanArray(0)

    /** glyph centres, filled for shown glyphs only */
    private val cx = FloatArray(count)
    private val cy = FloatArray(count)

    private var rectList: List<RectF> = emptyList()

    /**
     * Identity keys: a fragment resolves only through the very RectF handed out by rects(), and
     * two rects with equal bounds still keep separate indexes.
     */
    private val rectIndex = IdentityHashMap<RectF, Int>()

    /** glyph index → rect index (-1 = held by no rect) */
    private val rectOf = IntArray(count) { -1 }

    /** rect index → first visible glyph assigned to it (-1 = none) */
    private var rectFirst = IntArray(0)

    /** rect index → the text of its visible glyphs, reading rewrites applied */
    private var rectText = arrayOf<String>()

    /** rect index → band index (-1 = in no band) */
    private var bandOfRect = IntArray(0)

    /**
     * Band index → the bands that overlap it vertically and either share its layer or are
     * proven by [ReadingLineLayers.drawnTwice] to be a second drawing of the same text.
     */
    private var bandCopies = arrayOf<IntArray>()

    /** shown glyphs ordered by vertical centre */
    private val byCy: IntArray

    /** vertical centres of [byCy], for binary search */
    private val sortedCy: FloatArray

    init {
        val shown = page.shown
        for (glyph in shown) {
            cx[glyph] = (styles.left(glyph) + styles.right(glyph)) / 2f
            cy[glyph] = (styles.top(glyph) + styles.bottom(glyph)) / 2f
        }
        byCy = shown.sortedBy { cy[it] }.toIntArray()
        sortedCy = FloatArray(byCy.size) { cy[byCy[it]] }
    }

    /** whether the dump carries glyph origins at all */
    private val readsOrigins by lazy { (0 until count).any { !styles.originX(it).isNaN() } }

    override suspend fun rects(): List<RectF> {
        // Trailing floats that do not fill a whole rect are ignored.
        val rects = (0 until rectValues.size / 4).map { index ->
            RectF(
                rectValues[index * 4],
                rectValues[index * 4 + 1],
                rectValues[index * 4 + 2],
                rectValues[index * 4 + 3],
            )
        }
        // rectList and rectIndex must be set before assignRects, which reads rectList through
        // holds.
        rectList = rects
        rectIndex.clear()
        rects.forEachIndexed { index, rect -> rectIndex[rect] = index }
        assignRects()
        // Without hidden glyphs no rect can be hidden, so the full list is returned unfiltered.
        if (page.hidden == null) return rects
        return rects.filterIndexed { index, _ -> !hiddenRect[index] }
    }

    // ── glyph → rect assignment ───────────────────────────────────────────────

    private fun assignRects() {
        val entries = rectList.size
        // Every per-rect array is rebuilt here, so a repeated rects() call keeps nothing stale.
        rectOf.fill(-1)
        rectFirst = IntArray(entries) { -1 }
        bandOfRect = IntArray(entries) { -1 }
        hiddenRect = BooleanArray(entries)
        if (entries == 0) {
            rectText = emptyArray()
            return
        }
        val real = IntArray(entries)
        val hidden = IntArray(entries)
        val sifted = BooleanArray(entries)
        val text = Array(entries) { StringBuilder() }
        // Adjacency cursor: a glyph the current rect holds continues it; once that rect has
        // glyphs, only a glyph of the same font continues it, anything else scans forward.
        var cursor = 0
        var cursorFont = -1
        for (index in 0 until count) {
            if (styles.isGenerated(index)) continue
            // Glyphs with no width or height (under 0.01) are assigned to no rect.
            if (styles.right(index) - styles.left(index) < 0.01f) continue
            // Top minus bottom is positive for a real glyph, so y grows upward here.
            if (styles.top(index) - styles.bottom(index) < 0.01f) continue
            // The cursor only moves forward. A glyph that no rect from the cursor onward holds is
            // skipped, and the cursor stays where it was.
            if (
                !holds(cursor, index) ||
                (sifted[cursor] && styles.fontId(index) != cursorFont)
            ) {
                var next = cursor + 1
                while (next < entries && !holds(next, index)) next++
                if (next < entries) {
                    cursor = next
                } else if (!holds(cursor, index)) {
                    continue
                }
            }
            cursorFont = styles.fontId(index)
            rectOf[index] = cursor
            sifted[cursor] = true
            if (page.isHidden(index)) {
                hidden[cursor]++
                continue
            }
            // blanks count as real only when they read as something
            if (styles.unicode(index) > 32 || !page.readAs[index].isNullOrEmpty()) real[cursor]++
            if (rectFirst[cursor] < 0) rectFirst[cursor] = index
            page.readAs[index]?.let { text[cursor].append(it) }
                ?: PageCharacters.appendCode(text[cursor], styles.unicode(index))
        }
        rectText = Array(entries) { text[it].toString() }
        for (index in 0 until entries) {
            // a rect holding hidden glyphs and nothing real is itself hidden
            hiddenRect[index] = hidden[index] > 0 && real[index] == 0
        }
    }

    private fun holds(rect: Int, glyph: Int): Boolean {
        val left = rectList[rect]
        // minOf and maxOf accept rects whose edges come in either order.
        return styles.left(glyph) >= minOf(left.left, left.right) - RECT_SLACK &&
            styles.right(glyph) <= maxOf(left.left, left.right) + RECT_SLACK &&
            styles.bottom(glyph) >= minOf(left.top, left.bottom) - RECT_SLACK &&
            styles.top(glyph) <= maxOf(left.top, left.bottom) + RECT_SLACK
    }

    // ── bands ─────────────────────────────────────────────────────────────────

    override fun bands(parts: List<List<LineFragment>>, layerOf: IntArray) {
        // One entry per band; these arrays are indexed by band, not by rect.
        val rects = parts.size
        bandOfRect.fill(-1)
        val first = FloatArray(rects) { Float.MAX_VALUE }
        val last = FloatArray(rects) { -Float.MAX_VALUE }
        val left = FloatArray(rects) { Float.MAX_VALUE }
        val right = FloatArray(rects) { -Float.MAX_VALUE }
        val size = FloatArray(rects)
        val rawText = arrayOfNulls<String>(rects)
        for ((band, fragments) in parts.withIndex()) {
            for (part in fragments) {
                // A fragment whose rect did not come from rects() still widens its band but maps
                // no rect to it.
                rectIndex[part.rect]?.let { bandOfRect[it] = band }
                first[band] = minOf(first[band], minOf(part.rect.bottom, part.rect.top))
                last[band] = maxOf(last[band], maxOf(part.rect.bottom, part.rect.top))
                left[band] = minOf(left[band], minOf(part.rect.left, part.rect.right))
                right[band] = maxOf(right[band], maxOf(part.rect.left, part.rect.right))
                size[band] = maxOf(size[band], part.size)
            }
            // Raw text in glyph order; a fragment without its own text disqualifies the band.
            val raw = fragments
                .sortedBy { sibling -> sibling.firstChar }
                .mapNotNull { it.ownText }
            // mapNotNull dropped any fragment without text, so equal sizes mean every fragment had
            // its own text.
            if (raw.size == fragments.size) {
                rawText[band] = raw.joinToString("")
            }
        }
        val neighbors = Array(rects) { ArrayList<Int>(0) }
        val byFirst = (0 until rects).sortedBy { first[it] }
        for ((position, candidate) in byFirst.withIndex()) {
            // candidates are sorted by their bottom: the first one starting at or above this
            // band's top ends the vertical overlap
            for (lowerIndex in position + 1 until byFirst.size) {
                val lower = byFirst[lowerIndex]
                if (first[lower] >= last[candidate]) break
                val known = layerOf[candidate]
                // Bands on the same known layer pair up directly. Bands with no layer or different
                // layers pair up only when drawnTwice holds on the raw text of both.
                if (known < 0 || known != layerOf[lower]) {
                    val candidateText = rawText[candidate] ?: continue
                    val lowerText = rawText[lower] ?: continue
                    if (
                        !ReadingLineLayers.drawnTwice(
                            left[candidate],
                            right[candidate],
                            left[lower],
                            right[lower],
                            maxOf(size[candidate], size[lower]),
                            candidateText,
                            lowerText,
                        )
                    ) {
                        continue
                    }
                }
                neighbors[candidate] += lower
                neighbors[lower] += candidate
            }
        }
        bandCopies = Array(rects) { band -> neighbors[band].toIntArray() }
    }

    /**
     * A glyph counts for a band unless its rect sits in another band that is a copy of this one. A
     * band of -1 or an unassigned glyph always counts.
     */
    private fun ownedBy(glyph: Int, band: Int): Boolean {
        if (band < 0) return true
        val rect = rectOf[glyph]
        if (rect < 0) return true
        val neighbor = bandOfRect[rect]
        return neighbor < 0 || neighbor == band || !bandCopies[band].contains(neighbor)
    }

    override suspend fun fragment(rect: RectF): LineFragment? {
        val index = rectIndex[rect]
        val glyphs = glyphsInside(rect, -1)
        val text = textOf(glyphs)
        if (text.text.isEmpty()) return null
        val estimatorFontSize = page.dominantSize(glyphs) ?: nominalSize(rect)
        // The font family drops the subset prefix, style and options: "ABCDEF+Serif-Bold,Italic"
        // becomes "serif".
        return LineFragment(
            rect,
            estimatorFontSize,
            text.text,
            text.joinsNext,
            index?.let { rectFirst[it] } ?: -1,
            index?.let { rectText[it] },
            index?.let { rectFirst[it] }
                ?.takeIf { it >= 0 }
                ?.let { fontFamily(styles.fontName(it)) },
            isSideways(glyphs),
        )
    }

    /** most glyphs without an origin in a dump that carries origins */
    private fun isSideways(inside: IntArray): Boolean {
        if (!readsOrigins || inside.isEmpty()) return false
        val missing = inside.count { styles.originX(it).isNaN() }
        // More than half, e.g. 3 of 5 glyphs missing an origin.
        return missing * 2 > inside.size
    }

    override suspend fun line(
        rect: RectF,
        size: Float,
        parts: List<LineFragment>,
    ): ReadingLine? {
        // the line's band = the band of the first fragment whose rect has one
        val owner = parts.firstNotNullOfOrNull { part -> rectIndex[part.rect]?.let { bandOfRect.getOrNull(it) } } ?: -1
        val glyphs = glyphsInside(rect, owner)
        // Vertical lines are never tested for disorder and always read in dump order.
        val disordered = !PageLineGeometry.isVertical(rect, size) && isDisordered(glyphs, size)
        val text = if (disordered) null else textOf(glyphs, owner)
        // When no glyph text is found, the fragments' own texts are joined with spaces.
        val lineText = text?.text?.ifEmpty { parts.joinToString(" ") { it.text } }
            ?: visualOrderText(glyphs, size)
        if (lineText.isEmpty()) return null
        val separators = if (text != null && text.text.isNotEmpty()) text.separators else emptyList()
        val joinsNext = parts.last().joinsNext
        if (glyphs.isEmpty()) return ReadingLine(rect, lineText, size.toDouble(), joinsNext)
        val style = page.styleOf(glyphs)
        // Ties in horizontal centre fall back to glyph index, so the order is deterministic.
        val order = if (disordered) glyphs.sortedWith(compareBy({ cx[it] }, { it })).toIntArray() else glyphs
        val records = text?.pdfIndex
            ?.takeIf { text.text.isNotEmpty() && it.size == lineText.length && it[0] == glyphs[0] }
            ?.let { LinePdfMap.records(it, text.lastIndex) }
        return page.assembled(rect, lineText, style.size ?: size, joinsNext, glyphs, order, style, records, separators)
    }

    override suspend fun lines(
        rect: RectF,
        size: Float,
        parts: List<LineFragment>,
    ): List<ReadingLine> {
        val line = line(rect, size, parts) ?: return emptyList()
        val artifacts = page.sectionAnchors
        if (artifacts.isEmpty() || line.startCharIndex < 0) return listOf(line)
        // a run-in head splits the line in two when both halves re-read to the same text
        val top = maxOf(line.rect.top, line.rect.bottom)
        val cut = runInHeadEnd(
            line.text,
            top,
            line.rect.left,
            line.estimatorFontSize,
            line.faceRuns,
            artifacts,
        ) ?: return listOf(line)
        val glyph = LinePdfMap.startIndex(line.startCharIndex, cut, line.pdfInserted, line.pdfOmitted)
        // A cut that maps outside the dump leaves the line whole.
        if (glyph < 0 || glyph >= count) return listOf(line)
        val splitX = styles.left(glyph)
        // With the 1pt slack of glyphsInside, the head reaches centres up to splitX - 0.5. A glyph
        // starting at splitX has its centre to the right, so it lands only in the tail.
        val head = line(RectF(rect.left, rect.top, splitX - 1.5f, rect.bottom), size, parts)
        val tail = line(RectF(splitX, rect.top, rect.right, rect.bottom), size, parts)
        if (
            head != null && tail != null &&
            head.text == line.text.substring(0, cut).trimEnd() &&
            tail.text == line.text.substring(cut)
        ) {
            // The head ends at the run-in head, so it never hyphen-joins into the tail.
            return listOf(head.copy(joinsNext = false), tail)
        }
        return listOf(line)
    }

    /** shown glyphs whose centre lies in [rect] (1pt slack), restricted to [band]; ascending */
    private fun glyphsInside(rect: RectF, band: Int): IntArray {
        // bottom is the lower y, so [bottom - 1, top + 1] is the vertical window in sortedCy.
        val from = lowerBound(rect.bottom - 1f)
        val to = upperBound(rect.top + 1f)
        if (from >= to) return IntArray(0)
        val inside = ArrayList<Int>()
        for (position in from until to) {
            val glyph = byCy[position]
            if (cx[glyph] >= rect.left - 1f && cx[glyph] <= rect.right + 1f && ownedBy(glyph, band)) {
                inside.add(glyph)
            }
        }
        // textOf walks indexes from the first to the last entry and needs them ascending.
        inside.sort()
        return inside.toIntArray()
    }

    private fun lowerBound(y: Float): Int {
        var low = 0
        var high = sortedCy.size
        while (low < high) {
            // ushr keeps the midpoint correct even if low + high overflows Int.
            val mid = (low + high) ushr 1
            if (sortedCy[mid] < y) low = mid + 1 else high = mid
        }
        return low
    }

    private fun upperBound(y: Float): Int {
        var low = 0
        var high = sortedCy.size
        while (low < high) {
            val mid = (low + high) ushr 1
            if (sortedCy[mid] <= y) low = mid + 1 else high = mid
        }
        return low
    }

    /**
     * Text of [inside] in dump order. Readable glyphs between two inside glyphs become one
     * space; a gap made only of another band's copy or of generated glyphs that is narrower
     * than [LAYER_TURN_MAX_GAP_EM] adds none.
     */
    private fun textOf(inside: IntArray, band: Int = -1): LineText {
        if (inside.isEmpty()) {
            return LineText("", false, emptyList())
        }
        val builder = StringBuilder()
        val separators = ArrayList<PageCharacters.Separator>()
        val pdfIndex = ArrayList<Int>()
        val last = inside[inside.size - 1]
        var at = 0
        var gap = false
        var layerTurn = false
        var generatedOnly = true
        var previous = -1
        var firstBlank = -1
        // Every index between the first and last inside glyph is visited. Glyphs outside the set
        // in that range decide whether a space goes in.
        for (glyph in inside[0]..last) {
            val unicode = styles.unicode(glyph)
            if (inside[at] == glyph) {
                // A gap made only of another band's copy and generated glyphs is dropped when
                // narrow: at size 10 and 0.15 em, under 1.5pt.
                if (
                    gap && layerTurn && generatedOnly && previous >= 0 &&
                    styles.left(glyph) - styles.right(previous) < styles.size(glyph) * LAYER_TURN_MAX_GAP_EM
                ) {
                    gap = false
                }
                if (gap && builder.isNotEmpty()) {
                    separators.add(PageCharacters.Separator(builder.length, previous, glyph, generatedOnly))
                    builder.append(' ')
                    // The space maps to the first blank glyph in the gap, else to the glyph before
                    // it.
                    pdfIndex.add(if (firstBlank >= 0) firstBlank else previous)
                }
                val readAs = page.readAs[glyph]
                val start = builder.length
                if (readAs != null) {
                    builder.append(readAs)
                } else {
                    PageCharacters.appendCode(builder, unicode)
                }
                // One map entry per appended char, so a glyph read as two chars maps twice and the
                // map stays as long as the text.
                repeat(builder.length - start) { pdfIndex.add(glyph) }
                at++
                previous = glyph
                gap = false
                layerTurn = false
                generatedOnly = true
                firstBlank = -1
            } else if (!page.isHidden(glyph)) {
                val copied = band >= 0 && rectOf[glyph].let { rect ->
                    rect >= 0 && bandOfRect[rect].let { other -> other >= 0 && bandCopies[band].contains(other) }
                }
                if (copied) {
                    layerTurn = true
                } else if (page.readAs[glyph] != "" && unicode != 2 && unicode != 0xFFFE) {
                    if (firstBlank < 0 && unicode <= 32) firstBlank = glyph
                    gap = true
                    if (!styles.isGenerated(glyph)) generatedOnly = false
                }
            }
        }
        val raw = builder.toString()
        val trimmed = ReadingLineSource.WHITESPACE.replace(raw, " ").trim()
        val hyphen = page.hyphenMarkerAfter(last)
        val joinsNext = hyphen != null
        // the index map only holds for text that normalization left untouched
        if (trimmed != raw) {
            return LineText(trimmed, joinsNext, emptyList())
        }
        // lastIndex is the hyphen marker when there is one, else the last inside glyph.
        return LineText(trimmed, joinsNext, separators, pdfIndex.toIntArray(), hyphen ?: last)
    }

    /** glyphs stepping back left by more than 0.3 em in dump order; never for RTL text */
    private fun isDisordered(inside: IntArray, em: Float): Boolean {
        if (inside.size <= 1) return false
        if (inside.any { DocumentStructureEstimator.isRTL(styles.unicode(it)) }) return false
        // At em 10, a centre more than 3pt left of the previous one marks the line disordered.
        return (0 until inside.size - 1).any { cx[inside[it + 1]] < cx[inside[it]] - 0.3f * em }
    }

    /** text read left to right, with a space at gaps wider than a quarter em except between CJK */
    private fun visualOrderText(inside: IntArray, em: Float): String {
        val builder = StringBuilder()
        var previousRight = Float.NaN
        var previousCode = -1
        for (glyph in inside.sortedWith(compareBy({ cx[it] }, { it }))) {
            val readAs = page.readAs[glyph]
            // A glyph with replacement text is classed by its first code point. An empty
            // replacement falls back to the glyph's own code.
            val code = readAs?.takeIf { it.isNotEmpty() }?.codePointAt(0) ?: styles.unicode(glyph)
            if (!previousRight.isNaN()) {
                val gap = styles.left(glyph) - previousRight
                val cjkPair = DocumentStructureEstimator.isCJK(previousCode) && DocumentStructureEstimator.isCJK(code)
                // At em 10, only a gap over 2.5pt adds a space, and never between two CJK glyphs.
                if (gap > 0.25f * em && !cjkPair) builder.append(' ')
            }
            if (readAs != null) {
                builder.append(readAs)
            } else {
                PageCharacters.appendCode(builder, code)
            }
            previousRight = styles.right(glyph)
            previousCode = code
        }
        return builder.toString()
    }

    private class LineText(
        val text: String,
        val joinsNext: Boolean,
        val separators: List<PageCharacters.Separator>,
        val pdfIndex: IntArray? = null,
        val lastIndex: Int = -1,
    )

    private companion object {
        /** a layer turn narrower than this (in glyph ems) inserts no space */
        const val LAYER_TURN_MAX_GAP_EM = 0.15f

        /** tolerance of a rect's bounds when testing whether it holds a glyph */
        const val RECT_SLACK = 0.05f

        /** font family from a PDF font name: subset prefix, style suffix and options dropped */
        fun fontFamily(name: String): String = name.substringAfter('+').substringBefore('-')
            .substringBefore(',').lowercase()
    }
}
