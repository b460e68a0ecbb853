package com.bradania.zotero.pdf.ocr

import com.bradania.zotero.reading.CaptionLabel
import com.bradania.zotero.reading.DocumentStructureEstimator
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Recognises figure and table captions from OCR lines, together with the region of the
 * figure or table each caption labels.
 */
object OcrFigureCaptions {

    /** One caption: its lines and, when found, the region it labels. */
    data class Caption(
        val text: String,
        val kind: CaptionLabel,
        val lineIndices: List<Int>,
        val lineRects: List<OcrRect>,
        /** The figure/table region the caption labels; null when unfindable. */
        val region: OcrRect?,
    )

    /** A caption found on one page of an OCR text layer. */
    data class Recognized(
        val id: String,
        val text: String,
        val kind: CaptionLabel,
        val pageIndex: Int,
        val lineRects: List<OcrRect>,
        val region: OcrRect?,
    )

    /** Captions found across an OCR text layer. */
    data class Found(val captions: List<Recognized>) {
        companion object { val EMPTY = Found(emptyList()) }
    }

    object Tuning {
        /** A figure/table region shorter than this is not worth drawing an overlay for. */
        const val MIN_FIGURE_HEIGHT = 24.0
        /** ... or this multiple of the page's body text size. */
        const val MIN_FIGURE_HEIGHT_RATIO = 2.0
        /** A region on the fallback side needs this multiple of the body text size ... */
        const val MIN_FALLBACK_HEIGHT_RATIO = 5.0
        /** ... and at least this height. */
        const val MIN_FALLBACK_HEIGHT = 60.0
        /** A line whose advance per character exceeds this many line heights is sparse. */
        const val SPARSE_ADVANCE_LATIN = 1.0
        /** CJK glyphs are roughly square, so their advance may be wider and still be text. */
        const val SPARSE_ADVANCE_CJK = 1.7
        /** A prose line spans at least this share of the column width. */
        const val PROSE_WIDTH_RATIO = 0.6
        /** A caption continues onto a line whose gap is below this × the previous line's height. */
        const val CAPTION_WRAP_GAP_RATIO = 0.6
        /** A caption is at most this many lines long. */
        const val MAX_CAPTION_LINES = 4
        /** A caption wraps only after a line filling at least this share of its column. */
        const val CAPTION_WRAP_WIDTH_RATIO = 0.75
        /** Without a boundary, a figure region stops this share of the page height from the edge. */
        const val PAGE_EDGE_RATIO = 0.04
        /** Rows within this share of the page height from the top or bottom are margin. */
        const val MARGIN_BAND_RATIO = 0.06
        /** A vertical gap wider than this × body height ends a table. */
        const val TABLE_BREAK_GAP_RATIO = 3.0
        /** ... and a gap this wide (× body) before prose means the table has ended. */
        const val TABLE_END_GAP_RATIO = 0.9
        /** Regions taller than this fraction of the page are discarded. */
        const val WHOLE_PAGE_RATIO = 0.9
        /** Columns reach at least to within this share of the page width from each side. */
        const val SIDE_MARGIN_RATIO = 0.1
        /** With at least this many captions on a page ... */
        const val CAPTION_LIST_MINIMUM = 5
        /** ... making up at least this share of its lines, the page is a list of captions. */
        const val CAPTION_LIST_SHARE = 0.4
        /**
         * A line's height, as a multiple of the body height, must fall within this range for the
         * line to count as prose.
         */
        const val PROSE_HEIGHT_MIN = 0.55
        const val PROSE_HEIGHT_MAX = 1.7
    }

    // One `Item` per non-blank line, in reading order. `captionKind` is non-null iff this line
    // itself begins a caption.
    class Item(
        val index: Int,
        val text: String,
        val rect: OcrRect,
        val vertical: Boolean,
        val captionKind: CaptionLabel?,
    )

    // The page's body text size and, on a two-column page, the gutter between the columns.
    // Content crossing the gutter belongs to the full width.
    class Layout(items: List<Item>, val box: OcrRect) {
        // Median height of the wider lines: the page's body text size.
        val bodyHeight: Double
        val left: Double
        val right: Double
        val gutter: Double?

        val slop: Double get() = (right - left) * 0.02
        fun column(rect: OcrRect): Span {
            val g = gutter ?: return Span(left, right)
            // Slop is 2% of the column reach. With left 60 and right 540 it is 9.6, so a line may
            // poke that far past the gutter and still belong to one column.
            if (rect.maxX <= g + slop) return Span(left, g)
            if (rect.minX >= g - slop) return Span(g, right)
            return Span(left, right)
        }

        init {
            val minX = items.minOfOrNull { it.rect.minX } ?: box.minX
            val maxX = items.maxOfOrNull { it.rect.maxX } ?: box.maxX
            val width = max(1.0, maxX - minX)
            // Wide body lines seed the scale; if none qualify, fall back to every line so a
            // document of narrow tables still has a size at all.
            val scale = items.filter { it.rect.width >= width * 0.25 }
                .map { it.rect.height }.sorted().ifEmpty { items.map { it.rect.height }.sorted() }
            // The median, floored at 4; 12 when there are no lines at all.
            bodyHeight = max(4.0, scale.getOrElse(scale.size / 2) { 12.0 })
            // Columns reach at least to within a tenth of the page width from each side.
            left = min(minX, box.minX + box.width * Tuning.SIDE_MARGIN_RATIO)
            right = max(maxX, box.maxX - box.width * Tuning.SIDE_MARGIN_RATIO)
            gutter = Companion.gutter(items, minX, maxX)
        }

        companion object {
            /**
             * The x between two text columns, searched in the middle of the text width: the
             * position crossed by the fewest wide lines, with the most lines on its thinner
             * side. Null when the page does not read as two columns.
             */
            fun gutter(items: List<Item>, left: Double, right: Double): Double? {
                // Too narrow for two columns.
                val width = right - left
                if (width <= 120.0) return null
                // Only lines no wider than a column count as column content; wider ones can
                // only cross the gutter.
                val regionItems = items.filter { it.rect.width >= width * 0.25 }
                // Column lines are between a quarter and 60% of the text width.
                val items = regionItems
                    .filter { it.rect.width <= width * Tuning.PROSE_WIDTH_RATIO }
                var bestX: Double? = null
                var bestCrossing = 0; var bestBalance = 0
                // Only the middle 30% of the text width is scanned, in steps of a sixtieth of it,
                // so about 19 positions.
                var x = left + width * 0.35
                val last = left + width * 0.65
                while (x <= last) {
                    val leftLines = items.count { it.rect.maxX <= x + 1.0 }
                    val rightLines = items.count { it.rect.minX >= x - 1.0 }
                    // Crossings count every line at least a quarter wide, including lines too wide
                    // for a column. The 1-unit tolerance lets a line ending at x count as beside
                    // it rather than across it.
                    val crossing = regionItems.count { it.rect.minX < x - 1.0 && it.rect.maxX > x + 1.0 }
                    val balance = min(leftLines, rightLines)
                    // Fewest crossing lines wins. A tie goes to the better balance, and a full tie
                    // keeps the earlier, more leftward x.
                    if (bestX == null || crossing < bestCrossing ||
                        (crossing == bestCrossing && balance > bestBalance)) {
                        bestX = x; bestCrossing = crossing; bestBalance = balance
                    }
                    x += width / 60.0
                }
                val best = bestX ?: return null
                val leftLines = items.filter { it.rect.maxX <= best + 1.0 }
                val rightLines = items.filter { it.rect.minX >= best - 1.0 }
                // Each side needs at least three column lines, and crossings may be at most half
                // of those lines; otherwise the page reads as one column.
                if (leftLines.count() < 3 ||
                    rightLines.count() < 3 ||
                    bestCrossing > (leftLines.count() + rightLines.count()) * 0.5) return null
                val leftRight = leftLines.maxOfOrNull { it.rect.maxX } ?: best
                val rightLeft = rightLines.minOfOrNull { it.rect.minX } ?: best
                // When the columns leave a clear strip, the gutter is its middle: a left column
                // ending at 290 and a right one starting at 310 give 300. If they overlap, the
                // scanned x is kept.
                return if (rightLeft > leftRight) (leftRight + rightLeft) / 2.0 else best
            }
        }
    }

    data class Span(val lo: Double, val hi: Double) {
        val width: Double get() = hi - lo
    }

    /**
     * Captions on one page, given the page's text lines in reading order.
     *
     * Only lines that *begin* with a caption label anchor a caption. With [locateRegions],
     * each caption is wrapped onto its following lines and given the region of the figure
     * or table it labels; otherwise every anchor line is a one-line caption without region.
     */
    fun captions(
        lines: List<OcrLine>,
        pageBox: OcrRect,
        locateRegions: Boolean = true,
        pad: Double = CROP_PADDING,
    ): List<Caption> {
        // Items keep the original line index, so skipping blank lines here leaves indices that
        // still point into lines.
        val items = lines.withIndex().mapNotNull { (i, line) ->
            val text = line.text.trim()
            if (text.isEmpty()) return@mapNotNull null
            // Table-of-contents leader lines start like captions but anchor nothing.
            val kind = if (!CaptionLabel.isCaption(text)) null
                else if (DocumentStructureEstimator.isTOCLeaderLine(text)) null
                else CaptionLabel.fromCaptionText(text)
            Item(i, text, line.rect, line.vertical, kind)
        }
        val anchors = items.filter { it.captionKind != null }
        if (anchors.isEmpty()) return emptyList()
        // A page that is mostly captions is a list of figures or tables, not captions beside
        // their floats.
        if (anchors.size >= Tuning.CAPTION_LIST_MINIMUM &&
            anchors.size >= items.size * Tuning.CAPTION_LIST_SHARE) return emptyList()
        // Vertical lines take no part in wrapping or region finding. Without a horizontal anchor,
        // or with locateRegions off, every anchor (vertical ones too) becomes a one-line caption.
        // The FIGURE default is never taken, because every anchor has a kind.
        val located = if (locateRegions) items.filter { !it.vertical } else emptyList()
        if (located.none { it.captionKind != null }) {
            return anchors.map {
                Caption(it.text, it.captionKind ?: CaptionLabel.FIGURE, listOf(it.index), listOf(it.rect), null)
            }
        }
        val layout = Layout(located, pageBox)

        // Captions are collected from the top of the page down; each owns its lines, so a
        // wrapped line cannot start or join another caption.
        val owned = HashSet<Int>()
        // Descending maxY visits higher lines first, so a larger y is further up the page
        // throughout this file.
        val groups = located.sortedByDescending { it.rect.maxY }.mapNotNull { anchor ->
            if (anchor.captionKind == null || anchor.index in owned) return@mapNotNull null
            owned.add(anchor.index)
            val captionLines = mutableListOf(anchor)
            val span = layout.column(anchor.rect)
            while (captionLines.size < Tuning.MAX_CAPTION_LINES) {
                val next = wrappedLine(
                    captionLines.last(), anchor, span, located, owned,
                ) ?: break
                captionLines.add(next)
                owned.add(next.index)
            }
            captionLines
        }

        // Rank 0 is the left column or full width, and rank 1 is the right column.
        class Placed(val caption: Caption, val rank: Int, val top: Double, val left: Double)

        val floats = groups.mapNotNull { captionLines ->
            val anchor = captionLines.first()
            val kind = anchor.captionKind ?: return@mapNotNull null
            val span = span(anchor, groups, layout)
            val own = captionLines.mapTo(HashSet()) { it.index }
            /**
             * Neighbours include other captions' lines, which later stop a region.
             */
            val neighbours = located.filter {
                it.index !in own && overlaps(it.rect, span)
            }
            val caption = captionLines
                .fold(anchor.rect) { rect, line -> union(rect, line.rect) }
            Placed(
                Caption(
                    OcrTextLayer.joinLines(captionLines.map(Item::text)),
                    kind,
                    captionLines.map(Item::index),
                    captionLines.map(Item::rect),
                    region(caption, kind, span, neighbours, layout, pad),
                ),
                rank = if (layout.gutter != null && anchor.rect.minX >= layout.gutter - layout.slop) 1 else 0,
                top = anchor.rect.maxY,
                left = anchor.rect.minX,
            )
        }

        // Reading order: left column before right, then top to bottom, with captions within
        // half a body line of each other ordered left to right.
        return insertionSorted(floats) { a, b ->
            when {
                a.rank != b.rank -> a.rank < b.rank
                abs(a.top - b.top) > layout.bodyHeight / 2.0 -> a.top > b.top
                else -> a.left < b.left
            }
        }.map { it.caption }
    }

    // The caption's column, narrowed halfway towards other captions beside it on the same row.
    private fun span(anchor: Item, captions: List<List<Item>>, layout: Layout): Span {
        val own = layout.column(anchor.rect)
        var lo = own.lo; var hi = own.hi
        for (peer in captions.map(List<Item>::first)) {
            if (peer.index == anchor.index) continue
            if (layout.column(peer.rect) != own) continue
            val vertical = verticalOverlap(peer.rect, anchor.rect)
            // A peer counts as beside the anchor only when the two share at least half the shorter
            // line's height.
            if (vertical < min(peer.rect.height, anchor.rect.height) * 0.5) continue
            val peerMid = (peer.rect.minX + peer.rect.maxX) / 2.0
            val anchorMid = (anchor.rect.minX + anchor.rect.maxX) / 2.0
            // The boundary is the middle of the gap between them: a peer ending at 250 and an
            // anchor starting at 300 move lo to 275.
            if (peerMid < anchorMid) lo = max(lo, (peer.rect.maxX + anchor.rect.minX) / 2.0)
            else hi = min(hi, (anchor.rect.maxX + peer.rect.minX) / 2.0)
        }
        // If peers squeeze the span shut, the whole column is used.
        return if (hi > lo) Span(lo, hi) else own
    }

    private fun sameFloat(a: String, b: String): Boolean {
        val x = CaptionLabel.captionKey(a) ?: return false
        val y = CaptionLabel.captionKey(b) ?: return false
        if (x == y) return true
        // The separator keeps a key from matching a longer key that merely starts with it, such as
        // 1 against 12.
        val (short, long) = if (x.length < y.length) x to y else y to x
        return long.startsWith("$short-") ||
            long.startsWith("$short.")
    }

    /** The line continuing a caption directly below [last], or null when the caption ends there. */
    private fun wrappedLine(last: Item, anchor: Item, column: Span, items: List<Item>, owned: Set<Int>): Item? {
        val candidates = items
            .filter {
                it.index !in owned &&
                    overlaps(it.rect, column) &&
                    (it.rect.minY + it.rect.maxY) / 2.0 < last.rect.minY
            }
        val next = candidates.maxByOrNull { it.rect.maxY } ?: return null
        // A gap of more than 0.6 of the previous line's height ends the caption. Below a 10-unit
        // line, anything over 6 ends it.
        if (last.rect.minY - next.rect.maxY > last.rect.height * Tuning.CAPTION_WRAP_GAP_RATIO) return null
        // A wrapped caption line sits directly under the one that precedes it. Same-row text
        // to either side of that line is the neighbouring column (two-column body paragraphs,
        // or a second float in the other half) and is not part of this caption.
        val sideBySide = candidates.filter {
            verticalOverlap(it.rect, next.rect) >= min(it.rect.height, next.rect.height) * 0.5
        }
        // The row always contains next itself, so any other line beside it ends the caption.
        if (sideBySide.size != 1) return null
        if (next.captionKind != null) {
            // Another caption line joins only as part of the same float.
            if (next.captionKind != anchor.captionKind ||
                !sameFloat(anchor.text, next.text)) return null
        } else {
            // A plain line continues the caption only after a full previous line, at about
            // the same size, and only when it is dense text.
            val width = column.width
            if (last.rect.width < width * Tuning.CAPTION_WRAP_WIDTH_RATIO ||
                next.rect.height > last.rect.height * 1.3 ||
                isSparse(next)
            ) {
                return null
            }
        }
        return next
    }

    private fun region(
        caption: OcrRect,
        kind: CaptionLabel,
        span: Span,
        neighbours: List<Item>,
        layout: Layout,
        pad: Double,
    ): OcrRect? {
        val body = layout.bodyHeight
        // With body 10, the preferred side needs 24 and the other side 60. With body 15, they need
        // 30 and 75.
        val minShort = max(Tuning.MIN_FIGURE_HEIGHT_RATIO * body, Tuning.MIN_FIGURE_HEIGHT)
        val minLong = max(body * Tuning.MIN_FALLBACK_HEIGHT_RATIO, Tuning.MIN_FALLBACK_HEIGHT)
        // Try the side the body usually sits on first, then the other side with a stricter
        // minimum height.
        val mode = if (kind.bodyIsBelowCaption) Mode.TABLE else Mode.FIGURE
        val below = kind.bodyIsBelowCaption
        // The third argument is upward. Tables are searched below their caption first, and figures
        // above.
        val region = walk(mode, caption, !below, span, neighbours, layout, minShort, pad)
            ?: walk(mode, caption, below, span, neighbours, layout, minLong, pad)
            ?: return null
        // The region is clipped to the page box. A sliver of 1 unit or less, or a region covering
        // 90% of the page height, is dropped.
        val visible = intersection(region, layout.box) ?: return null
        if (visible.width <= 1.0 || visible.height <= 1.0 ||
            visible.height >= layout.box.height * Tuning.WHOLE_PAGE_RATIO
        ) return null
        return visible
    }

    /** Lines beyond the caption on one side, nearest first, grouped into rows by vertical overlap. */
    private fun rows(items: List<Item>, caption: OcrRect, upward: Boolean): List<Row> {
        val sorted = items.filter {
            val center = (it.rect.minY + it.rect.maxY) / 2.0
            if (upward) center > caption.maxY else center < caption.minY
        }.let { if (upward) it.sortedBy { item -> item.rect.minY } else it.sortedByDescending { item -> item.rect.maxY } }
        val rows = mutableListOf<Row>()
        for (item in sorted) {
            val nearest = rows.lastOrNull()
            // Items arrive nearest first, so only the last row can still overlap the next item.
            if (nearest != null && verticalOverlap(nearest.rect, item.rect) >=
                min(nearest.rect.height, item.rect.height) * 0.5) {
                nearest.items.add(item)
                nearest.rect = union(nearest.rect, item.rect)
                continue
            }
            rows.add(Row(mutableListOf(item), item.rect))
        }
        return rows
    }

    /**
     * The region on one side of a caption. A figure extends up to the first stopping row (a
     * caption, the margin or prose), a table across its rows until a wide gap or prose.
     */
    private fun walk(
        mode: Mode,
        caption: OcrRect,
        upward: Boolean,
        span: Span,
        neighbours: List<Item>,
        layout: Layout,
        minHeight: Double,
        pad: Double,
    ): OcrRect? {
        val body = layout.bodyHeight
        // Width a prose line is measured against: the widest neighbour, kept between half and
        // all of the span.
        val scholar = min(span.width, maxOf(neighbours.maxOfOrNull { it.rect.width } ?: 0.0, 0.5 * span.width))
        // This is null when no neighbour reads as prose, which disables the single-line case in
        // prose().
        val proseLeft = neighbours.filter { isProseLike(it, scholar, body) }.minOfOrNull { it.rect.minX }
        val rows = rows(neighbours, caption, upward)
        val start = if (upward) caption.maxY else caption.minY
        // near = true gives the row edge facing the caption.
        fun edge(row: Row, near: Boolean) = if (upward == near) row.rect.minY else row.rect.maxY
        val far = when (mode) {
            Mode.FIGURE -> {
                // With no stopping row, the figure runs to 4% of the page height short of the
                // edge: 32 units on an 800-unit page.
                var end = if (upward) layout.box.maxY - Tuning.PAGE_EDGE_RATIO * layout.box.height
                    else layout.box.minY + Tuning.PAGE_EDGE_RATIO * layout.box.height
                for (i in rows.indices) {
                    // The region ends just before the first caption, margin or prose row, and that
                    // row is excluded.
                    if (bounds(layout, rows[i]) || prose(rows, upward, proseLeft, body, scholar, i)) {
                        end = edge(rows[i], true)
                        break
                    }
                }
                end + if (upward) -pad else pad
            }
            Mode.TABLE -> {
                var end = start
                var reached: Double? = null
                for ((index, row) in rows.withIndex()) {
                    if (bounds(layout, row)) break
                    val gap = if (upward) row.rect.minY - end else end - row.rect.maxY
                    // The first row may lie any distance from the caption. Once a row is taken, a
                    // gap over three body heights ends the table.
                    if (reached != null &&
                        gap > Tuning.TABLE_BREAK_GAP_RATIO * body) break
                    // A prose row is absorbed only when it lies within 0.9 body of the table and
                    // is not closely followed by more prose.
                    if (prose(rows, upward, proseLeft, body, scholar, index)) {
                        if (gap >= Tuning.TABLE_END_GAP_RATIO * body) break
                        // Two prose rows close together are running text, not the table.
                        if (index + 1 < rows.size && prose(rows, upward, proseLeft, body, scholar, index + 1)) {
                            val separated = if (upward) rows[index + 1].rect.minY - row.rect.maxY
                                else row.rect.minY - rows[index + 1].rect.maxY
                            if (separated < Tuning.TABLE_END_GAP_RATIO * body) break
                        }
                    }
                    end = edge(row, false)
                    reached = end
                }
                // If no row was taken, there is no table on this side.
                val last = reached ?: return null
                // The table reaches a quarter of a body height past its last row.
                last + (if (upward) body else -body) * 0.25
            }
        }
        // Both ends keep pad away from their boundary: the near edge from the caption, the far
        // edge from the stopping row.
        val near = start + if (upward) pad else -pad
        val top = minOf(near, far)
        val bottom = maxOf(near, far)
        // The region must extend away from the caption and be at least minHeight tall. Its width
        // is always the whole span, not the width of its lines.
        if ((if (upward) far > near else far < near) && bottom - top >= minHeight) {
            return OcrRect(span.lo, top, span.hi, bottom)
        }
        return null
    }

    /**
     * A prose row, or on the upward side a single line starting at the prose left edge that
     * leads closely into a prose row.
     */
    private fun prose(
        rows: List<Row>,
        upward: Boolean,
        proseLeft: Double?,
        body: Double,
        scholar: Double,
        index: Int,
    ) =
        proseLike(scholar, body, rows[index]) ||
            (upward && index + 1 < rows.size && rows[index].items.size == 1 &&
                proseLeft != null && rows[index].items.single().let { item ->
                    val advance = item.rect.height /
                        max(body, 1.0)
                    // Going up, rows[index + 1] lies above rows[index]. This catches a paragraph's
                    // short closing line: one line starting within a body height of the prose left
                    // edge, less than 0.9 body below a prose row. Here advance is the height
                    // relative to body.
                    proseLike(scholar, body, rows[index + 1]) &&
                    rows[index + 1].rect.minY - rows[index].rect.maxY < 0.9 * body &&
                    abs(item.rect.minX - proseLeft) <= body &&
                    advance >= Tuning.PROSE_HEIGHT_MIN &&
                    advance <= Tuning.PROSE_HEIGHT_MAX && !isSparse(item)
                })

    private class Row(val items: MutableList<Item>, var rect: OcrRect)

    /** A row that stops a region: another caption, or a row in the page margin. */
    private fun bounds(layout: Layout, row: Row): Boolean {
        if (row.items.any { it.captionKind != null }) return true
        return isMargin(row, layout)
    }

    private fun isMargin(row: Row, layout: Layout): Boolean {
        val band = Tuning.MARGIN_BAND_RATIO * layout.box.height
        // Only a row lying wholly inside the top or bottom 6% band counts as margin.
        return row.rect.minY >= layout.box.maxY - band ||
            row.rect.maxY <= layout.box.minY + band
    }

    private fun proseLike(scholar: Double, body: Double, row: Row): Boolean =
        row.items.size == 1 && isProseLike(row.items[0], scholar, body)

    fun isProseLike(item: Item, columnWidth: Double, bodyHeight: Double): Boolean {
        if (item.rect.width < columnWidth * Tuning.PROSE_WIDTH_RATIO) return false
        val advance = item.rect.height / max(bodyHeight, 1.0)
        return advance in Tuning.PROSE_HEIGHT_MIN..Tuning.PROSE_HEIGHT_MAX && !isSparse(item)
    }

    /**
     * True when the characters are spread too wide for running text (labels, table cells),
     * or when the line has no visible text.
     */
    fun isSparse(item: Item): Boolean {
        val text = item.text
        var visible = 0
        var columns = 0
        var cjk = 0
        var offset = 0
        while (offset < text.length) {
            val codePoint = text.codePointAt(offset)
            // Columns count every code point, spaces included. A 200-wide, 10-high line of 20
            // characters has advance 1.0, which is not sparse for Latin text.
            columns++
            if (!isWhitespace(codePoint)) {
                visible++
                if (OcrTextLayer.isCJK(codePoint)) cjk++
            }
            offset += Character.charCount(codePoint)
        }
        if (visible == 0 || item.rect.height <= 0.0) return true
        val advance = item.rect.width / columns / item.rect.height
        // The CJK limit applies when at least half the visible characters are CJK.
        val limit = if (cjk * 2 >= visible) Tuning.SPARSE_ADVANCE_CJK else Tuning.SPARSE_ADVANCE_LATIN
        return advance > limit
    }

    private fun isWhitespace(codePoint: Int) =
        Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)

    /** Horizontal overlap of at least half the narrower of the two extents. */
    private fun overlaps(rect: OcrRect, span: Span): Boolean {
        val overlap = min(rect.maxX, span.hi) - max(rect.minX, span.lo)
        if (overlap <= 0) return false
        return overlap >= min(rect.width, span.width) * 0.5
    }

    private fun verticalOverlap(a: OcrRect, b: OcrRect): Double =
        max(0.0, min(a.maxY, b.maxY) - max(a.minY, b.minY))

    private fun union(a: OcrRect, b: OcrRect) =
        OcrRect(min(a.minX, b.minX), min(a.minY, b.minY), max(a.maxX, b.maxX), max(a.maxY, b.maxY))

    /** Null when disjoint. */
    private fun intersection(a: OcrRect, b: OcrRect): OcrRect? {
        val overlap = min(a.maxX, b.maxX) - max(a.minX, b.minX)
        val detailed = min(a.maxY, b.maxY) - max(a.minY, b.minY)
        // Touching rectangles give a zero-size result rather than null, and region() drops those.
        return if (overlap < 0 || detailed < 0) null
            else OcrRect(max(a.minX, b.minX), max(a.minY, b.minY),
                min(a.maxX, b.maxX), min(a.maxY, b.maxY))
    }

    /**
     * The order below is not transitive (tops within half a body line tie, and such ties can
     * chain), so each item walks back only past the items it comes before. Equal items keep their
     * input order. The cost is quadratic, which a page's few captions allow.
     */
    private fun <T> insertionSorted(
        items: List<T>,
        before: (left: T, right: T) -> Boolean,
    ): List<T> {
        val sorted = ArrayList<T>(items.size)
        for (item in items) {
            var i = sorted.size
            while (i > 0 && before(item, sorted[i - 1])) i -= 1
            sorted.add(i, item)
        }
        return sorted
    }

    /** A page's bounding box and rotation. */
    data class PageGeometry(
        val box: OcrRect,
        val rotation: Int,
    ) {
        companion object {
            fun of(frame: DisplayFrame): PageGeometry {
                // The fourth corner completes the parallelogram of the other three.
                val otherX = frame.topRightX + frame.bottomLeftX - frame.topLeftX
                val otherY = frame.topRightY + frame.bottomLeftY - frame.topLeftY
                val minX = doubleArrayOf(frame.topLeftX, frame.topRightX, frame.bottomLeftX, otherX).min()
                val minY = doubleArrayOf(frame.topLeftY, frame.topRightY, frame.bottomLeftY, otherY).min()
                val maxX = doubleArrayOf(frame.topLeftX, frame.topRightX, frame.bottomLeftX, otherX).max()
                val maxY = doubleArrayOf(frame.topLeftY, frame.topRightY, frame.bottomLeftY, otherY).max()
                // The rotation follows the direction of the top edge.
                val sideX = frame.topRightX - frame.topLeftX
                val sideY = frame.topRightY - frame.topLeftY
                // A top edge running mostly along +x gives 0, along −x 180, along +y 90, and along
                // −y 270.
                val rotation = if (abs(sideX) >= abs(sideY)) {
                    if (sideX >= 0.0) 0 else 180
                } else {
                    if (sideY >= 0.0) 90 else 270
                }
                return PageGeometry(OcrRect(minX, minY, maxX, maxY), rotation)
            }
        }
    }

    private enum class Mode { FIGURE, TABLE }

    /** Results of [load], by key. */
    private val lock = Any()
    private val memo = HashMap<String, Memo>()
    private const val memoLimit = 4

    /**
     * Captions on every page of [layer] that has geometry. Regions are located only on
     * unrotated pages.
     */
    fun found(
        layer: OcrTextLayer,
        geometry: Map<Int, PageGeometry>,
        pad: Double = CROP_PADDING,
    ): Found {
        val result = mutableListOf<Recognized>()
        for (page in layer.pages) {
            val mapped = geometry[page.pageIndex] ?: continue
            // Only unrotated pages locate regions; captions on other pages come without a region.
            val unrotated = DisplayFrame.normalizedRotation(mapped.rotation) == 0
            // Ids are 1-based in both page and caption, so the second caption on page index 2 is
            // ocr-caption-3-2.
            captions(page.lines, mapped.box, locateRegions = unrotated, pad = pad).forEachIndexed { caption, match ->
                result.add(
                    Recognized(
                        "$BLOCK_ID_PREFIX${page.pageIndex + 1}-${caption + 1}",
                        match.text,
                        match.kind,
                        page.pageIndex,
                        match.lineRects,
                        match.region,
                    )
                )
            }
        }
        return Found(result)
    }

    /**
     * Merges [recognized] into [astCaptions] by page. A recognized caption is dropped when an
     * AST caption already has its page and caption key.
     */
    fun <T> merged(
        astCaptions: List<T>,
        recognized: List<T>,
        page: (T) -> Int?,
        text: (T) -> String?,
    ): List<T> {
        if (recognized.isEmpty()) return astCaptions
        fun pageKey(item: T): String? {
            val index = page(item) ?: return null
            val key = text(item)?.let(CaptionLabel::captionKey) ?: return null
            return "$index:$key"
        }
        val represented = astCaptions.mapNotNullTo(HashSet()) { pageKey(it) }
        val retained = recognized.filter {
            // Recognized captions without a page or a key are always kept.
            val key = pageKey(it) ?: return@filter true
            key !in represented
        }
        return ArrayDeque(retained).let { remaining ->
            buildList(astCaptions.size + remaining.size) {
                for (caption in astCaptions) {
                    val captionPage = page(caption)
                    if (captionPage != null) {
                        // A recognized caption goes before the first AST caption on a later page.
                        // AST captions without a page flush nothing, and recognized ones without a
                        // page land at the end. The interleaving follows the order of recognized,
                        // so it must be sorted by page.
                        while (remaining.isNotEmpty() &&
                            (page(remaining.first()) ?: Int.MAX_VALUE) < captionPage) {
                            add(remaining.removeFirst())
                        }
                    }
                    add(caption)
                }
                addAll(remaining)
            }
        }
    }

    /**
     * Captions for [layer], memoized per key. Page geometry already known for the same
     * document size is reused; the rest is fetched through [geometry].
     */
    suspend fun load(
        key: String,
        layer: OcrTextLayer?,
        documentSize: Long,
        geometry: suspend (Int) -> PageGeometry?,
    ): Found {
        if (layer == null || layer.pages.isEmpty()) return Found.EMPTY
        // The lock is not held while geometry is fetched, so concurrent loads of one key may both
        // compute. The last one to finish is stored.
        val previous = synchronized(lock) { memo[key] }
        if (previous != null && previous.layer == layer && previous.documentSize == documentSize) {
            return previous.found
        }
        // Geometry is reused across a changed layer only while the document size matches.
        val preserved = previous
            ?.takeIf { it.documentSize == documentSize }
            ?.geometry.orEmpty()
        val mapped = HashMap(preserved)
        for (page in layer.pages) {
            if (page.pageIndex in mapped) continue
            // Pages whose geometry is null are not stored, so a later load that misses the memo
            // asks for them again.
            mapped[page.pageIndex] = geometry(page.pageIndex) ?: continue
        }
        return found(layer, mapped).also { result ->
            synchronized(lock) {
                // Past four keys the memo is emptied entirely rather than trimmed. Replacing an
                // existing key never clears it.
                if (memo[key] == null && memo.size >= memoLimit) memo.clear()
                memo[key] = Memo(layer, result, mapped, documentSize)
            }
        }
    }

    /** A memoized value is reused only for an equal layer and the same document size. */
    private class Memo(
        val layer: OcrTextLayer,
        val found: Found,
        val geometry: Map<Int, PageGeometry>,
        val documentSize: Long,
    )

    fun cached(key: String): Found? = synchronized(lock) { memo[key]?.found }

    fun resetForTesting() {
        synchronized(lock) { memo.clear() }
    }

    // Prefix of the block ids given to recognised captions.
    const val BLOCK_ID_PREFIX = "ocr-caption-"
    // Padding between a region and its caption, and at the region's far edge.
    const val CROP_PADDING = 4.0
}
