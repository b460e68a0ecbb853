package com.bradania.zotero.pdf

import android.graphics.RectF
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.abs

/**
 * Merges a page's text rectangles into reading lines. Fragments are grouped into rows,
 * rows are split into bands of fragments that read as one line, and each band is read
 * through the [ReadingLineSource].
 */
class ReadingLineMerger internal constructor(
    private val source: ReadingLineSource,
    private val debug: ((String) -> Unit)? = null,
) {
    suspend fun lines(pageIndex: Int): List<ReadingLine> {
        val fragments = fragments(pageIndex)
        if (fragments.isEmpty()) return emptyList()

        val pageSize = PageLineGeometry.runningTypeSize(fragments)
        // Identity sets keep two fragments with equal contents apart. A fragment counts as a drop
        // cap only if some other fragment opens beside it.
        val dropCaps = fragments
            .filter { DropCaps.isDropCap(it, pageSize) && fragments.any { other -> DropCaps.opensBeside(it, other) } }
            .toCollection(Collections.newSetFromMap(IdentityHashMap<LineFragment, Boolean>()))
        val sideways = sidewaysLines(fragments.filter { it !in dropCaps })

        val (rows, rotated) = rows(fragments, pageSize, dropCaps, sideways)
        val bands = mutableListOf<Band>()
        val bandRows = mutableListOf<Int>()
        rows.forEachIndexed { index, row ->
            if (rotated[index] && row.size > 1) {
                // Several sideways pieces become one band sized by their largest type.
                bands.add(
                    Band(
                        row.map { it.rect }.reduce(PageLineGeometry::union),
                        row.maxOf { it.size },
                        row.toMutableList(),
                    ),
                )
                bandRows.add(-1)
            } else {
                val layers = ReadingLineLayers.of(row)
                layers.forEach { layer ->
                    mergeRow(layer, pageSize, dropCaps).forEach { band ->
                        bands.add(band)
                        // Only a row that split into more than one layer passes its index on.
                        bandRows.add(if (layers.size > 1) index else -1)
                    }
                }
            }
        }
        // Bands from a row split into layers carry that row's index; all others carry -1.
        source.bands(bands.map { it.parts }, bandRows.toIntArray())

        if (debug != null) {
            // Width is the span of the fragments, not the page itself; bands over 55% of it are
            // logged.
            val pageWidth = fragments.maxOf { it.rect.right } - fragments.minOf { it.rect.left }
            bands.forEach { band ->
                if (band.rect.width() > pageWidth * 0.55f) {
                    debug(
                        "wide p${pageIndex + 1} pageSize=$pageSize " +
                            band.parts.sortedBy { it.rect.left }.joinToString(" | ") {
                                "'${it.text.take(10)}'@${it.rect.left.toInt()}-${it.rect.right.toInt()} s${it.size}"
                            },
                    )
                }
            }
        }

        return buildList {
            bands.forEach { band ->
                val cap = band.tallCap(dropCaps)
                val beside = cap?.let { lineBesideTallCap(band, it, dropCaps) }
                if (beside != null) {
                    add(beside)
                } else {
                    addAll(source.lines(band.textRect(dropCaps), band.size, band.parts.sortedBy { it.rect.left }))
                }
            }
        }
    }

    private suspend fun fragments(pageIndex: Int): List<LineFragment> {
        val rects = source.rects()
        // Slots keep the rectangle's index so margin stamps can be dropped afterwards,
        // judged against the whole page.
        val fragments = arrayOfNulls<LineFragment>(rects.size)
        val vertical = mutableListOf<Int>()
        rects.forEachIndexed { index, rect ->
            val width = rect.right - rect.left
            // Rectangles have top above bottom, so a positive height means an upright rectangle.
            val height = rect.top - rect.bottom
            when {
                // A null fragment leaves its slot empty.
                isTextRect(width, height) -> fragments[index] = source.fragment(rect)
                // A vertical run is kept only if its text is not vertical writing; margin
                // stamps among them are dropped below.
                width > 0.5f && MarginStamps.isVerticalRun(width, height) ->
                    source.fragment(rect)?.takeUnless { MarginStamps.isVerticalWriting(it.text) }?.let {
                        fragments[index] = it
                        vertical.add(index)
                    }
            }
        }
        if (vertical.isNotEmpty()) {
            // Vertical runs are kept out of the first list, so margin stamps are judged against
            // the other text on the page.
            val roman = BooleanArray(rects.size).also { flags -> vertical.forEach { flags[it] = true } }
            val stamps = PageLineGeometry.marginStamps(
                fragments.filterIndexed { index, fragment -> fragment != null && !roman[index] }.filterNotNull(),
                vertical.map { fragments[it]!! },
                pageIndex == 0,
            )
            // The stamp set holds positions within the vertical list, not rectangle indices, so
            // each position is mapped back to its slot.
            vertical.forEachIndexed { position, index -> if (position in stamps) fragments[index] = null }
        }
        return fragments.filterNotNull()
    }

    /**
     * Groups consecutive sideways fragments into vertical runs: each glyph must stay within a
     * line gap of the one before and keep to its column. Only runs of two or more that are
     * vertical overall are kept.
     */
    private fun sidewaysLines(pieces: List<LineFragment>): List<List<LineFragment>> {
        val groups = mutableListOf<List<LineFragment>>()
        var group = arrayListOf<LineFragment>()

        fun close() {
            // A group is kept only with two or more glyphs whose union is vertical.
            if (group.size > 1 &&
                PageLineGeometry.isVertical(group.map { it.rect }.reduce(PageLineGeometry::union), group.maxOf { it.size })
            ) {
                groups.add(group)
            }
            group = arrayListOf()
        }

        for (piece in pieces) {
            if (!piece.sideways) {
                close()
                continue
            }
            val previous = group.lastOrNull()
            if (previous != null) {
                val size = maxOf(previous.size, piece.size)
                // Positive when the piece sits above the previous glyph; either direction may
                // reach the limit. With size 10, the gap stays within 10.5 and the centres within
                // 5 across.
                val lineGap = piece.rect.bottom - previous.rect.top
                val pitch = (piece.rect.left + piece.rect.right) / 2 -
                    (previous.rect.left + previous.rect.right) / 2
                // Too far from the previous glyph along the run or across it starts a new group.
                if (lineGap > size * SIDEWAYS_GAP_EM || lineGap < -size * SIDEWAYS_GAP_EM ||
                    abs(pitch) > size * SIDEWAYS_DRIFT_EM
                ) {
                    close()
                }
            }
            group.add(piece)
        }
        close()
        return groups
    }

    private suspend fun lineBesideTallCap(band: Band, cap: LineFragment, caps: Set<LineFragment>): ReadingLine? {
        // tallCap only returns a cap when the band has prose beside it, so the non-cap parts are
        // never empty and maxOf cannot throw here.
        val line = source.line(band.body(caps), band.parts.filter { it !in caps }.maxOf { it.size }, band.parts.filter { it !in caps }.sortedBy { it.rect.left }) ?: return null
        return DropCaps.withLetterInFront(line, cap)
    }

    /** Assigns every fragment to a row, then moves loosely attached pieces to the row they sit beside. */
    private fun rows(
        pieces: List<LineFragment>,
        pageSize: Float,
        caps: Set<LineFragment>,
        sidewaysLines: List<List<LineFragment>>,
    ): Pair<List<MutableList<LineFragment>>, List<Boolean>> {
        val rows = mutableListOf<MutableList<LineFragment>>()
        val rects = mutableListOf<RectF>()
        val heights = mutableListOf<Float>()
        // Pieces that joined a row without overlapping it enough to widen it.
        val rowless = mutableListOf<Pair<LineFragment, Int>>()
        val rotated = mutableListOf<Boolean>()
        val sideways = IdentityHashMap<LineFragment, List<LineFragment>>()
        sidewaysLines.forEach { line -> line.forEach { sideways[it] = line } }
        val herded = Collections.newSetFromMap(IdentityHashMap<List<LineFragment>, Boolean>())
        val (markers, body) = pieces.partition { it in caps }
        val smallText = scriptLimit(pageSize)

        /**
         * Whether [piece], in large type, sits beside the large type of row [index] without
         * sharing any of its height.
         */
        fun linesApart(piece: LineFragment, index: Int): Boolean {
            if (piece.size <= smallText) return false
            val neighbours = rows[index].filter {
                it.size > smallText && PageLineGeometry.gap(it, piece) < maxOf(it.size, piece.size)
            }
            if (neighbours.isEmpty()) return false
            return neighbours.none { PageLineGeometry.overlap(it.rect, piece.rect) > 0f }
        }

        // From the top of the page down.
        for (piece in body.sortedByDescending { it.rect.top }) {
            // This is the rectangle's height, not the type size, and it is what the row heights
            // are kept in.
            val size = piece.rect.top - piece.rect.bottom
            val line = sideways[piece]
            // The first member met adds the whole sideways line as one rotated row; the rest of
            // its members are skipped.
            if (line != null) {
                if (herded.add(line)) {
                    rows.add(line.toMutableList())
                    rects.add(line.map { it.rect }.reduce(PageLineGeometry::union))
                    heights.add(size)
                    rotated.add(true)
                }
                continue
            }
            if (MarginStamps.isVerticalRun(piece.rect.right - piece.rect.left, size)) {
                // A vertical run keeps a row of its own, flagged so no other piece joins it.
                rows.add(mutableListOf(piece))
                rects.add(RectF(piece.rect))
                heights.add(size)
                rotated.add(true)
                continue
            }
            // The earliest row that fits wins; rotated rows never take another piece.
            val row = rects.indices.firstOrNull { index ->
                !rotated[index] &&
                    PageLineGeometry.sameRow(rects[index], piece.rect, heights[index]) &&
                    !linesApart(piece, index)
            } ?: -1
            if (row < 0) {
                rows.add(mutableListOf(piece))
                rects.add(RectF(piece.rect))
                heights.add(size)
                rotated.add(false)
            } else {
                rows[row].add(piece)
                // Widen the row only across a real overlap; otherwise remember the piece as loose.
                if (PageLineGeometry.overlap(rects[row], piece.rect) > minOf(size, heights[row]) * 0.5f) {
                    rects[row] = PageLineGeometry.union(rects[row], piece.rect)
                    heights[row] = maxOf(heights[row], size)
                } else {
                    rowless.add(piece to row)
                }
            }
        }

        // Loose pieces, and small type on ordinary rows, may still move to another row.
        val loose = rowless.mapTo(Collections.newSetFromMap(IdentityHashMap<LineFragment, Boolean>())) { it.first }
        rows.forEachIndexed { index, row ->
            if (!rotated[index]) {
                row.forEach { if (it.size <= smallText) loose.add(it) }
            }
        }

        val replaced = Collections.newSetFromMap(IdentityHashMap<LineFragment, Boolean>())

        // A piece that is not loose, or has already been settled, anchors its row.
        fun anchors(piece: LineFragment) = piece !in loose || piece in replaced

        var changed = true
        // The loop ends because each change puts one more script into replaced, and scripts
        // already in replaced are never looked at again.
        while (changed) {
            changed = false
            rows.indices.toList().forEach { index ->
                val scripts = rows[index].filter { it in loose && it !in replaced }
                scripts.forEach { script ->
                    // Beside an anchor on its own row: it stays.
                    if (rows[index].any { it !== script && anchors(it) && besides(it, script) }) {
                        replaced.add(script)
                        changed = true
                        return@forEach
                    }
                    // Otherwise it moves to the other row whose anchors overlap it most.
                    val kin = rows.indices
                        .filter { it != index && !rotated[it] }
                        .mapNotNull { k ->
                            rows[k].filter { anchors(it) && besides(it, script) }
                                .maxOfOrNull { PageLineGeometry.overlap(it.rect, script.rect) }?.let { k to it }
                        }
                        .maxByOrNull { it.second }
                        ?: return@forEach
                    rows[index].remove(script)
                    rows[kin.first].add(script)
                    replaced.add(script)
                    changed = true
                }
            }
        }

        // Drop caps are placed only after rows are settled; one with no row beside it gets a row
        // of its own.
        for (marker in markers) {
            // Rotated rows take no drop cap.
            val target = DropCaps.rowOf(marker, rows.mapIndexed { index, row -> if (rotated[index]) emptyList() else row })
            if (target < 0) {
                rows.add(mutableListOf(marker))
                rotated.add(false)
            } else {
                rows[target].add(marker)
            }
        }

        return rows to rotated
    }

    /** Splits a row into bands of fragments that read as one line, left to right. */
    private fun mergeRow(row: List<LineFragment>, pageSize: Float, caps: Set<LineFragment>): List<Band> {
        val bands = mutableListOf<Band>()
        var current: Band? = null
        // Bands are built left to right, so each gap is measured from the band's right edge.
        for (piece in row.sortedBy { it.rect.left }) {
            val open = current
            if (open == null) {
                current = Band(RectF(piece.rect), piece.size, mutableListOf(piece))
            } else if (joins(open, piece, pageSize, caps)) {
                open.add(piece)
            } else {
                bands.add(open)
                current = Band(RectF(piece.rect), piece.size, mutableListOf(piece))
            }
        }
        current?.let(bands::add)
        return bands
    }

    /** Whether [piece] continues the line [current] has so far. */
    private fun joins(current: Band, piece: LineFragment, pageSize: Float, caps: Set<LineFragment>): Boolean {
        val body = current.body(caps)
        val rect = piece.rect
        if (!PageLineGeometry.sameRow(body, rect) && !scriptBeside(current, piece, pageSize)) return false
        // A band holding only a drop cap refuses a piece whose top lies more than half its own
        // height below the cap's top.
        if (current.isDropCapOnly(caps) && rect.top < body.top - (rect.top - rect.bottom) * 0.5f) return false
        // Vertical pieces never join a band, and a band of one vertical piece takes nothing more.
        if (current.parts.size == 1 && isVertical(current.parts[0]) || isVertical(piece)) return false
        val gap = rect.left - current.rect.right
        // The em is the larger of the band's prose size and the piece's, capped at twice the page
        // size. With sizes 10 and 12 on a size-10 page it is 12, so a word gap must stay under
        // 12.6.
        val em = minOf(
            maxOf(current.parts.filter { it !in caps }.maxOfOrNull { it.size } ?: current.size, piece.size),
            pageSize * EM_MAX_PAGE_SIZES,
        )
        if (gap < WORD_GAP_EM * em) return true
        // A band that is only a marker reaches further to the text it introduces.
        val marker = current.markerText()
        if (marker.isNotEmpty() && ROW_MARKER.matches(marker) && gap < ROW_MARKER_GAP_EM * em) return true
        // Whitespace is already stripped, so a label split as "Fig. 3" still matches.
        if (FLOAT_LABEL.matches(marker) && gap < FLOAT_LABEL_GAP_EM * em) return true
        // A contents entry ending in a dot leader reaches its page number.
        val last = current.parts.maxByOrNull { it.rect.right }?.text ?: ""
        // The dot leader is looked for on the rightmost part's text, and the page number must be
        // the whole piece.
        return TOC_LEADER_END.containsMatchIn(last) && PAGE_NUMBER.matches(piece.text) &&
            gap < em * TOC_PAGE_NUMBER_GAP_EM
    }

    /** Whether [a] and [b] stand side by side: close, not overlapping much, and level. */
    private fun besides(a: LineFragment, b: LineFragment): Boolean {
        val gap = PageLineGeometry.gap(a, b)
        val size = maxOf(a.size, b.size)
        val height = minOf(a.rect.top - a.rect.bottom, b.rect.top - b.rect.bottom)
        // Close means under one em apart, overlapping by at most a quarter em, and sharing more
        // than a quarter of the shorter height.
        return gap < BESIDE_MAX_GAP_EM * size && gap > -size * BESIDE_KERN_OVERLAP_EM &&
            PageLineGeometry.overlap(a.rect, b.rect) > height * BESIDE_LEVEL_SHARE
    }

    /** Whether [piece] is a script attached to the rightmost fragment of [row]. */
    private fun scriptBeside(row: Band, piece: LineFragment, pageSize: Float): Boolean {
        val smallText = scriptLimit(pageSize)
        val anchor = row.parts.maxByOrNull { it.rect.right } ?: return false
        // Two fragments both in full-size type are never a script pair.
        if (piece.size > smallText && anchor.size > smallText) return false
        val kern = maxOf(piece.size, anchor.size) * 0.25f
        if (piece.rect.left - row.rect.right <= -kern) return false
        // It must share some height with the rightmost fragment.
        return PageLineGeometry.overlap(anchor.rect, piece.rect) > 0f
    }

    private fun isVertical(piece: LineFragment) =
        PageLineGeometry.isVertical(piece.rect, piece.size)

    /** Fragments that read as one line. */
    private class Band(var rect: RectF, var size: Float, val parts: MutableList<LineFragment>) {
        /** The band's text, left to right, without whitespace. */
        fun markerText() = parts.sortedBy { it.rect.left }.joinToString("") { it.text }
            .filterNot { it.isWhitespace() || it == '\u3000' }

        /** The band's prose, without the tall drop cap it may open on. */
        fun body(caps: Set<LineFragment>): RectF {
            if (caps.isEmpty()) return rect
            return parts
                .filterNot { it in caps }
                .map { it.rect }
                .reduceOrNull(PageLineGeometry::union)
                ?: rect
        }

        /** Whether the band holds only a drop cap. */
        fun isDropCapOnly(caps: Set<LineFragment>) = parts.size == 1 && parts[0] in caps

        /** What a position for the text is allowed to cover: the prose, and the tall cap only when it lies level with it. */
        fun textRect(caps: Set<LineFragment>): RectF {
            val (cap, line) = capAndLine(caps) ?: return rect
            // A cap level with the prose widens the rect sideways but keeps the prose's height.
            return if (standsOff(cap, line)) line else RectF(
                minOf(cap.rect.left, line.left),
                line.top,
                maxOf(cap.rect.right, line.right),
                line.bottom,
            )
        }

        /** The tall cap, when its centre lies outside the prose's height. */
        fun tallCap(caps: Set<LineFragment>): LineFragment? {
            val (cap, line) = capAndLine(caps) ?: return null
            return cap.takeIf { standsOff(it, line) }
        }

        /** Whether the cap's vertical centre lies outside [line]. */
        private fun standsOff(cap: LineFragment, line: RectF): Boolean {
            val centre = (cap.rect.top + cap.rect.bottom) / 2
            // Above top or below bottom, since top lies above bottom.
            return centre < line.bottom || centre > line.top
        }

        private fun capAndLine(caps: Set<LineFragment>): Pair<LineFragment, RectF>? {
            val cap = parts.firstOrNull { it in caps } ?: return null
            // With no prose part, body falls back to the band's own rect; the identity check turns
            // that case into no cap at all.
            val line = body(caps).takeUnless { it === rect } ?: return null
            return cap to line
        }

        fun add(piece: LineFragment) {
            rect = PageLineGeometry.union(rect, piece.rect)
            size = maxOf(size, piece.size)
            parts.add(piece)
        }
    }

    companion object {
        /** Narrowest rectangle with little height that still counts as text. */
        private const val HAIRLINE_MIN_WIDTH = 2f

        const val BESIDE_KERN_OVERLAP_EM = 0.25f
        private const val BESIDE_MAX_GAP_EM = 1f
        private const val ROW_MARKER_GAP_EM = 5f
        private const val BESIDE_LEVEL_SHARE = 0.25f

        /** The em a gap is measured in never exceeds this many page type sizes. */
        private const val EM_MAX_PAGE_SIZES = 2f
        private const val WORD_GAP_EM = 1.05f
        private const val FLOAT_LABEL_GAP_EM = 3f
        private const val TOC_PAGE_NUMBER_GAP_EM = 8f
        private const val SIDEWAYS_GAP_EM = 1.05f
        private const val SIDEWAYS_DRIFT_EM = 0.5f

        /** Text that is nothing but a section number, list marker, bullet or bracketed label. */
        private val ROW_MARKER = Regex(
            "第[0-9０-９一二三四五六七八九十]{1,3}[節节章部編编篇卷]|" +
                "[0-9０-９]{1,2}(?:[.．][0-9０-９]{1,2}){0,3}[.．]?|[①-⑳㉑-㉟]|" +
                "[ivxIVX]{1,4}[).．]|[a-zA-Z][).．]|" +
                "[（(][0-9０-９a-zA-Z]{1,2}[)）]|[・•●○◆■□◇▪▫\\-–—]|【[^】]{1,8}】|[図表写真]",
        )

        /** A dot leader at the end of a table-of-contents entry. */
        private val TOC_LEADER_END = Regex("(?:[.．…・][\\t\\n\\f\\r\\p{Z}]?){4,}[\\t\\n\\f\\r\\p{Z}]*$")

        /** A figure, table or scheme label. */
        private val FLOAT_LABEL = Regex(
            "(?:附|续|續)?[图圖図表](?:[0-9０-９]{1,3}(?:[-\uff0d\u2010\u2011\u2012\u2013\u2014\u2212.．][0-9０-９]{1,2})?|" +
                "[一二三四五六七八九十]{1,3})[.．:：|｜]?|" +
                "(?:Figure|FIGURE|Fig\\.?|FIG\\.?|Table|TABLE|Tab\\.|Scheme|SCHEME)" +
                "(?:[A-Z]?[0-9]{1,3}|[IVXLC]{1,6})[.:|]?",
        )
        private val PAGE_NUMBER = Regex("[0-9０-９]{1,4}")

        /**
         * True for a rectangle wide and tall enough to hold text, or a thin one at least
         * [HAIRLINE_MIN_WIDTH] wide, that is not a vertical run.
         */
        fun isTextRect(rect: RectF): Boolean =
            isTextRect(rect.right - rect.left, rect.top - rect.bottom)

        /**
         * A 10 by 0.3 rectangle counts as text, a 1.5 by 0.3 one does not, and zero height never
         * does.
         */
        fun isTextRect(w: Float, h: Float): Boolean =
            w > 0.5f && (h > 0.5f || h > 0f && w >= HAIRLINE_MIN_WIDTH) && !MarginStamps.isVerticalRun(w, h)

        /** Type at most this size counts as script. */
        private fun scriptLimit(pageSize: Float) = pageSize * 0.75f
    }
}
