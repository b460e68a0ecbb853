package com.bradania.zotero.reader

import com.bradania.zotero.pdf.ocr.OcrLine
import com.bradania.zotero.pdf.ocr.OcrRect
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Page-space geometry for the highlight pen: which line marks a stroke leaves, which glyph runs those marks
 *  cover, and how tall pieces are split into line-sized bands. */
internal object HighlightPen {

    /**
     * Largest side ratio a piece may have and still count as glyph-shaped: a box 10 wide qualifies
     * from 4 to 25 tall.
     */
    private const val GLYPH_SHAPE = 2.5f

    const val MARKER_ALPHA = 89

    const val MARKER_WIDTH_PT = 20f

    /** Every line mark one stroke leaves. */
    fun marks(stroke: HighlightPenStroke, lines: List<PageBox>): List<PageBox> {
        val tip = stroke.tip
        val ink = stroke.ink
        // A null ink still yields the tip's marks; only line trace boxes reach the trace, and
        // results come back as page boxes.
        return HighlightPenTrace.marks(
            tip,
            ink?.traceBox,
            lines.map { it.traceBox },
        ).map { PageBox.of(it) }
    }

    /** The glyph runs whose box centres lie inside [rect]. [boxes] holds four floats per glyph
     *  (left, bottom, right, top); degenerate boxes are skipped without breaking a run. */
    fun runsIn(boxes: FloatArray, rect: PageBox): List<IntRange> {
        val ranges = ArrayList<IntRange>()
        val count = boxes.size / 4
        var runStart = -1
        var runEnd = -1
        for (i in 0 until count) {
            val base = i * 4
            val left = boxes[base]
            val bottom = boxes[base + 1]
            val right = boxes[base + 2]
            val top = boxes[base + 3]
            // Skipping with continue leaves runStart and runEnd untouched, so a degenerate glyph
            // neither extends nor closes the open run.
            if (right <= left || top <= bottom) continue
            val centerX = (left + right) / 2f
            val centerY = (bottom + top) / 2f
            val inside = centerX >= rect.left && centerX <= rect.right && centerY >= rect.bottom && centerY <= rect.top
            if (inside) {
                if (runStart < 0) runStart = i
                runEnd = i
            } else if (runStart >= 0) {
                ranges.add(runStart..runEnd)
                runStart = -1
            }
        }
        // A run still open at the last glyph is closed here, or it would be lost.
        if (runStart >= 0) ranges.add(runStart..runEnd)
        return ranges
    }

    /** The pen line rects for a list of pieces: pieces below twice the usual line height stay whole, taller ones
     *  are split into bands from their glyph cells. With [upOrDown], stacked single glyphs are joined first. */
    fun penLines(
        pieces: List<Pair<PageBox, IntRange>>,
        boxes: FloatArray,
        upOrDown: Boolean = false,
    ): List<PageBox> {
        // Pieces 0.5 pt or thinner either way are dropped before the usual height is measured, so
        // they play no part in it.
        val real = pieces.filter { it.first.right - it.first.left > 0.5f && it.first.top - it.first.bottom > 0.5f }
        if (real.isEmpty()) return emptyList()
        // Stacking runs first, so joined columns are measured as one piece.
        val stacked = if (upOrDown) stacked(real) else real
        val usual = HighlightPenTrace.usualHeight(stacked.map { it.first.traceBox })
        // With a usual height of 12, pieces 24 or taller are split into bands.
        val tall = usual * 2f
        val lines = ArrayList<PageBox>(stacked.size)
        for ((box, run) in stacked) {
            if (box.top - box.bottom < tall) {
                lines.add(box)
                continue
            }
            val cells = HighlightTallPiece.cells(box, run, boxes)
            lines.addAll(HighlightTallPiece.bands(cells, tall))
        }
        return lines
    }

    /** Joins consecutive glyph-shaped pieces that sit above or below one another (enough horizontal overlap,
     *  a vertical gap no larger than the wider piece) into one piece covering both runs. */
    internal fun stacked(pieces: List<Pair<PageBox, IntRange>>): List<Pair<PageBox, IntRange>> {
        if (pieces.size < 2) return pieces
        fun stackedGlyph(b: PageBox) =
            b.right - b.left <= (b.top - b.bottom) * GLYPH_SHAPE && b.top - b.bottom <= (b.right - b.left) * GLYPH_SHAPE
        // Only the width is bounded, so a growing column stays joinable however tall it gets.
        fun stackedColumn(b: PageBox) = b.right - b.left <= (b.top - b.bottom) * GLYPH_SHAPE
        val out = ArrayList<Pair<PageBox, IntRange>>(pieces.size)
        var (box, run) = pieces[0]
        var prevGlyph = stackedGlyph(box)
        for (i in 1 until pieces.size) {
            val (next, nextRun) = pieces[i]
            val overlap = min(box.right, next.right) - max(box.left, next.left)
            val narrow = min(box.right - box.left, next.right - next.left)
            val wide = max(box.right - box.left, next.right - next.left)
            // Zero when the boxes overlap vertically.
            val gap = max(0f, max(box.bottom - next.top, next.bottom - box.top))
            // prevGlyph belongs to the first piece of the current group; later joins only need the
            // merged box to stay column-shaped.
            if (prevGlyph && stackedColumn(box) && stackedGlyph(next) && overlap >= narrow * 0.5f && gap <= wide) {
                box = PageBox(min(box.left, next.left), min(box.bottom, next.bottom),
                              max(box.right, next.right), max(box.top, next.top))
                // The joined run spans both runs, whatever order they arrive in.
                run = min(run.first, nextRun.first)..max(run.last, nextRun.last)
            } else {
                out.add(box to run)
                prevGlyph = stackedGlyph(next); box = next; run = nextRun
            }
        }
        out.add(box to run)
        return out
    }

    /** The glyph runs covered by [marks]: a glyph whose centre lies inside a mark extends the run; a glyph only
     *  vertically touched by a mark under its centre column neither extends nor ends it; any other glyph ends it. */
    fun coveredRuns(boxes: FloatArray, marks: List<PageBox>): List<IntRange> {
        val real = marks.filter { !it.isEmpty }
        if (real.isEmpty()) return emptyList()
        val ranges = ArrayList<IntRange>()
        val count = boxes.size / 4
        var runStart = -1
        var runEnd = -1
        for (i in 0 until count) {
            val base = i * 4
            val left = boxes[base]
            val bottom = boxes[base + 1]
            val right = boxes[base + 2]
            val top = boxes[base + 3]
            if (right <= left || top <= bottom) continue
            val centerX = (left + right) / 2f
            val centerY = (bottom + top) / 2f
            val markHere = real.filter { centerX >= it.left && centerX <= it.right }
            val centred = markHere.any { centerY >= it.bottom && centerY <= it.top }
            // Strict comparisons: a glyph merely sharing an edge with a mark is not grazed.
            val grazed = markHere.any { bottom < it.top && top > it.bottom }
            if (centred) {
                if (runStart < 0) runStart = i
                runEnd = i
            } else if (!grazed && runStart >= 0) {
                ranges.add(runStart..runEnd)
                runStart = -1
            }
        }
        if (runStart >= 0) ranges.add(runStart..runEnd)
        return ranges
    }

    /** The pen's marks over OCR lines, one rect per line mark left by each stroke. */
    fun ocrMarks(lines: List<OcrLine>, strokes: List<HighlightPenStroke>): List<OcrRect> {
        // With no lines there is nothing to mark, whatever the strokes.
        if (lines.isEmpty()) return emptyList()
        val pages = lines.map { PageBox(it.minX.toFloat(), it.minY.toFloat(), it.maxX.toFloat(), it.maxY.toFloat()) }
        return strokes.flatMap { marks(it, pages) }
            .map { OcrRect(it.left.toDouble(), it.bottom.toDouble(), it.right.toDouble(), it.top.toDouble()) }
    }

    /** Line rects for one run: degenerate rects are dropped, rects up to [MAX_LINE_HEIGHT_PT] tall are kept, and
     *  taller ones are split into bands from the run's glyph cells, keeping the original top/bottom orientation. */
    fun lineRects(rects: List<android.graphics.RectF>, run: IntRange, boxes: FloatArray): List<android.graphics.RectF> {
        val out = ArrayList<android.graphics.RectF>(rects.size)
        for (r in rects) {
            // RectF top may sit above or below bottom, so heights are taken with abs.
            if (r.right - r.left <= 0.5f || abs(r.top - r.bottom) < 0.5f) continue
            if (abs(r.top - r.bottom) <= MAX_LINE_HEIGHT_PT) {
                out.add(r)
                continue
            }
            // The page box is normalised so bottom is the smaller value.
            val box = PageBox(r.left, minOf(r.top, r.bottom), r.right, maxOf(r.top, r.bottom))
            // The orientation is kept here and restored on every band below.
            val up = r.top >= r.bottom
            // No height limit is passed, unlike penLines, so the bands module picks its own split.
            val bands = HighlightTallPiece.bands(HighlightTallPiece.cells(box, run, boxes))
            for (band in bands) out.add(android.graphics.RectF().apply {
                left = band.left
                right = band.right
                if (up) { top = band.top; bottom = band.bottom } else { top = band.bottom; bottom = band.top }
            })
        }
        return out
    }

    /** Selection rects with every tall rect split into line bands; the glyph boxes are only loaded when a tall
     *  rect is present, and a tall rect that yields no bands is kept as it is. */
    suspend fun selectionLineRects(
        rects: List<android.graphics.RectF>,
        run: IntRange,
        boxes: suspend () -> FloatArray,
    ): List<android.graphics.RectF> {
        // The glyph boxes are never loaded when every rect is already line-sized.
        if (rects.none { isTall(it) }) return rects
        val b = boxes()
        return rects.flatMap { r ->
            if (!isTall(r)) return@flatMap listOf(r)
            // Falls back to the original rect so a tall selection never disappears.
            lineRects(listOf(r), run, b).ifEmpty { listOf(r) }
        }
    }

    /**
     * Strictly above the limit, matching lineRects, which keeps rects of exactly 48 whole.
     */
    private fun isTall(rect: android.graphics.RectF): Boolean = abs(rect.top - rect.bottom) > MAX_LINE_HEIGHT_PT

    /** Past this height a rect is treated as spanning more than one text line. */
    const val MAX_LINE_HEIGHT_PT = 48f
}
