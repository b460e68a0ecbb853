package com.bradania.zotero.pdf.ocr

import kotlin.math.abs

object OcrLineAssembler {
    /**
     * Builds one OcrLine with per-character edges for every non-blank raw line whose page
     * rectangle is wider and taller than half a unit, and returns them in reading order.
     */
    fun lines(raw: List<RawLine>, frame: DisplayFrame): List<OcrLine> =
        raw.mapNotNull { line ->
            if (line.text.isBlank()) return@mapNotNull null
            // Vertical when the wide/tall shape of the raw box matches frame.swapped. A wide box
            // on an unswapped frame reads along x.
            val vertical = (line.box.width >= line.box.height) == frame.swapped
            val pdfRect = frame.pageRect(line.box)
            // Rectangles of half a unit or less on either side are dropped.
            if (pdfRect.width <= 0.5 || pdfRect.height <= 0.5) return@mapNotNull null
            // Null spans stay in place so their boundaries are interpolated later.
            val spans = characterSpans(line.text, line.elements).map { span ->
                span?.let {
                    val r = frame.pageRect(it.box)
                    if (vertical) AxisSpan(r.minY, r.maxY, it.length) else AxisSpan(r.minX, r.maxX, it.length)
                }
            }
            val charEdges = characterEdges(
                spans,
                if (vertical) pdfRect.minY else pdfRect.minX,
                if (vertical) pdfRect.maxY else pdfRect.maxX
            )
            line to OcrLine(
                text = line.text,
                rect = pdfRect,
                charEdges = charEdges,
                confidence = line.confidence,
                vertical = vertical
            )
        }.let { pairs ->
            val vertical = pairs.count { it.first.box.height > it.first.box.width }
            val horizontal = pairs.count { !it.second.vertical }
            when {
                // Mostly tall raw boxes that read horizontally on the page: order by page geometry.
                vertical * 2 > pairs.size && horizontal * 2 > pairs.size ->
                    rows(pairs.map { it.second }, top = { -it.maxY }, { it.height }, left = { it.minX })
                else -> rows(pairs, top = { it.first.box.top }, { it.first.box.height }, left = { it.first.box.left })
                    .map { it.second }
            }
        }

    /**
     * Screen-space reading order: rows of lines whose tops lie within a third of the smaller
     * height of each other, left to right within a row.
     */
    fun readingOrder(lines: List<RawLine>): List<RawLine> =
        rows(lines, top = { it.box.top }, height = { it.box.height }, left = { it.box.left })

    private fun <T> rows(
        items: List<T>,
        top: (T) -> Double,
        height: (T) -> Double,
        left: (T) -> Double
    ): List<T> {
        val rows = mutableListOf<MutableList<T>>()
        for (item in items.sortedBy(top)) {
            val row = rows.lastOrNull()
            val anchor = row?.first()
            // Rows compare against their first item, not the last, so a slowly rising chain of
            // lines can't drift into one row. For example, tops 100 and 102 with heights 12 and 9
            // differ by 2, which is within 3, so they share a row.
            if (row != null && anchor != null &&
                abs(top(item) - top(anchor)) <= minOf(height(item), height(anchor)) / 3.0
            ) {
                row.add(item)
            } else {
                rows.add(mutableListOf(item))
            }
        }
        // sortedBy is stable, so equal lefts keep their top order.
        return rows.flatMap { row -> row.sortedBy(left) }
    }

    /**
     * Anchors each element to the line text and records a span at the offset of each of its
     * symbols. When the symbols don't spell the element text, the element box is split
     * evenly into one span per character.
     */
    fun characterSpans(lineText: String, elements: List<RawElement>): List<PxSpan?> {
        val result = arrayOfNulls<PxSpan>(lineText.length)
        var offset = 0
        for (element in elements) {
            if (element.text.isEmpty()) continue
            // Searching from the previous element's end maps repeated words to successive
            // occurrences. Elements not found leave their characters null.
            val start = lineText.indexOf(element.text, offset)
            if (start < 0) continue
            val end = start + element.text.length
            offset = end
            // Symbols are used only when they spell the element exactly, which keeps the cursor
            // inside start..end. A multi-character symbol sets one span at its first offset.
            if (element.symbols.isNotEmpty() &&
                element.symbols.joinToString("") { it.text } == element.text
            ) {
                var cursor = start
                for (symbol in element.symbols) {
                    if (symbol.text.isEmpty()) continue
                    result[cursor] = PxSpan(symbol.box, symbol.text.length)
                    cursor += symbol.text.length
                }
            } else {
                val count = element.text.length
                // The box is split along its longer side. For example, "abc" over width 30 gives
                // 0-10, 10-20 and 20-30.
                val horizontal = element.box.width >= element.box.height
                for (i in 0 until count) {
                    val box = element.box
                    result[start + i] = PxSpan(
                        if (horizontal) {
                            PxRect(
                                box.left + box.width * i / count, box.top,
                                box.left + box.width * (i + 1) / count, box.bottom
                            )
                        } else {
                            PxRect(
                                box.left, box.top + box.height * i / count,
                                box.right, box.top + box.height * (i + 1) / count
                            )
                        },
                        1
                    )
                }
            }
        }
        return result.toList()
    }

    /**
     * Turns per-character spans along the reading axis into character boundaries: each span
     * sets its start boundary if still unset and its end boundary. Missing boundaries are
     * filled by linear interpolation.
     */
    fun characterEdges(spans: List<AxisSpan?>, axisLo: Double, axisHi: Double): List<Double> {
        val count = spans.size
        // Comparing sums of lo and hi orders midpoints without halving.
        val valid = spans.filterNotNull().filter { it.hi > it.lo }
        // Descending only when the last valid span's midpoint lies before the first's.
        val ascending = valid.size < 2 ||
            valid.last().let { it.lo + it.hi } >= valid.first().let { it.lo + it.hi }
        val boundary = arrayOfNulls<Double>(count + 1)
        for ((index, span) in spans.withIndex()) {
            if (span == null || span.hi <= span.lo) continue
            // The previous span's end boundary already holds this index, and keeping it makes
            // adjacent characters share one edge.
            if (boundary[index] == null) boundary[index] = if (ascending) span.lo else span.hi
            // A span covering n characters ends n boundaries later, capped at count. Zero length
            // still advances by one.
            boundary[minOf(count, index + maxOf(1, span.length))] =
                if (ascending) span.hi else span.lo
        }
        // Descending lines interpolate from axisHi toward axisLo so the fill follows reading
        // order.
        return interpolated(boundary.toList(), if (ascending) axisLo else axisHi, if (ascending) axisHi else axisLo)
    }

    fun interpolated(
        edges: List<Double?>,
        start: Double,
        end: Double
    ): List<Double> {
        val count = edges.size
        if (count < 2) return listOf(start, end)
        val result = edges.toMutableList()
        if (result[0] == null) result[0] = start
        if (result[count - 1] == null) result[count - 1] = end
        var i = 1
        while (i < count - 1) {
            if (result[i] != null) {
                i++
                continue
            }
            var j = i
            while (j < count - 1 && result[j] == null) j++
            val left = result[i - 1] ?: start
            val right = result[j] ?: end
            // For 0,null,null,9, j=3 and span=3, filling 3 and 6.
            val span = (j - i + 1).toDouble()
            for (k in i until j) {
                result[k] = left + (right - left) * (k - i + 1) / span
            }
            i = j + 1
        }
        // Every entry is set by now, so the fallback only narrows the type.
        return result.map { it ?: start }
    }
}
