package com.bradania.zotero.reading

import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.abs

/**
 * Column-aware reading order of a page. [splitX] is the x between two text columns, if one
 * was found; [showsTwoColumns] is set when column-width lines make up at least 60% of the
 * column-width and full-width lines, and [readsAsOneColumn] when the page reads as a single
 * column despite the split.
 */
data class ColumnReading(
    /** Split position between the columns, in page points */
    val splitX: Float? = null,
    // Used for scale of various predicates
    val contentWidth: Float = 0f,
    /** Column-width lines dominate over full-width lines. */
    val showsTwoColumns: Boolean = false,
    val readsAsOneColumn: Boolean = false
) {
    companion object {
        /**
         * A null split makes inReadingOrder keep the side-column-only order.
         */
        val NONE = ColumnReading(null, 0f)
    }
}

fun DocumentStructureEstimator.reorderForColumns(
    lines: List<DocumentStructureEstimator.Line>,
    inTwoColumnDocument: Boolean = false
): List<DocumentStructureEstimator.Line> {
    val reading = columnReading(lines)

    return inReadingOrder(lines, reading, inTwoColumnDocument)
}

fun DocumentStructureEstimator.inReadingOrder(
    lines: List<DocumentStructureEstimator.Line>,
    reading: ColumnReading,
    inTwoColumnDocument: Boolean
): List<DocumentStructureEstimator.Line> {
    val split = reading.splitX

    // Column order applies when the page is split and either column lines dominate, or the whole
    // document is two-column and this page does not read as one column.
    if (split == null || (!reading.showsTwoColumns && (!inTwoColumnDocument || reading.readsAsOneColumn))) {
        return withSideColumnsWhole(lines)
    }
    return linesInColumnOrder(lines, split, reading.contentWidth)
}

/**
 * Keeps each side-column region together, emitted where its first line appears; all other
 * lines keep their order.
 */
private fun withSideColumnsWhole(
    lines: List<DocumentStructureEstimator.Line>
): List<DocumentStructureEstimator.Line> {
    // Uses the same 6-line threshold as columnReading.
    if (lines.size < 6) return lines
    val left = lines.minOf { it.left }
    val right = lines.maxOf { it.right }
    val width = right - left
    if (width <= 0f) return lines
    val regions = DocumentStructureEstimator.isRTLDominant(lines)
        .let { sideColumnRegions(lines, left, right, width, it) }
    if (regions.isEmpty()) return lines

    // [region] may be huge - for each line we place the identity of the corresponding regions so we
    // can quickly do the replacement.
    val replace = IdentityHashMap<DocumentStructureEstimator.Line, SideColumnRegion>()
    regions.forEach { region -> region.members.forEach { replace[it] = region } }

    val ordered = ArrayList<DocumentStructureEstimator.Line>(lines.size)
    for (line in lines) {
        val region = replace[line]
        if (region == null) {
            ordered += line
        } else if (line === region.first) {
            // Emit the whole region where its first line stands
            ordered.addAll(region.ordered)
        }
    }
    return ordered
}

private fun isWide(
    line: DocumentStructureEstimator.Line,
    contentWidth: Float
): Boolean {
    return line.width >= contentWidth * 0.62f
}

private fun isColumnLine(
    line: DocumentStructureEstimator.Line,
    contentWidth: Float
): Boolean {
    return line.width >= contentWidth * 0.3f
}

fun DocumentStructureEstimator.columnReading(
    lines: List<DocumentStructureEstimator.Line>
): ColumnReading {
    // Pages with fewer than 6 lines never get a split.
    if (lines.size < 6) return ColumnReading.NONE

    val left = lines.minOf { it.left }
    val right = lines.maxOf { it.right }
    val width = right - left
    if (width <= 0f) return ColumnReading.NONE

    val columnLines = lines.filter { !isWide(it, width) && isColumnLine(it, width) }
    if (columnLines.size < 6) return ColumnReading.NONE
    val wideCount = lines.count { isWide(it, width) }
    // For example, 12 column lines against 8 wide lines gives 12 >= 12, which is dominant.
    val dominant = columnLines.size >= (columnLines.size + wideCount) * 0.6f

    val splitX = columnSplitX(columnLines, lines, left, width) ?: return ColumnReading.NONE
    return ColumnReading(splitX, width, dominant, readsAsOneColumn(lines, splitX, width))
}

private fun readsAsOneColumn(
    lines: List<DocumentStructureEstimator.Line>,
    splitX: Float,
    contentWidth: Float
): Boolean {
    val rtl = DocumentStructureEstimator.isRTLDominant(lines)
    val answerStarts = mutableListOf<Float>()
    var wideCount = 0
    var minorityLines = 0
    for (line in lines) {
        if (isWide(line, contentWidth)) { wideCount++; continue }
        // Equations, inline tails and lines under a quarter of the width give no column edge
        // evidence.
        if (line.equationCluster != null || line.isInlineTail || line.width < 0.25f * contentWidth) continue
        // In LTR, lines left of the split are the minority and the starts come from the right
        // column; RTL mirrors this. So the edge test looks at the column read second.
        if ((line.centerX < splitX) != rtl) { minorityLines++; continue}
        answerStarts += if (rtl) -line.right else line.left
    }
    // The page reads as one column when the second column has no tight start edge, and wide lines
    // (at least 6) outnumber all counted narrow lines on both sides.
    return !hasColumnEdge(answerStarts) && wideCount >= 6 && wideCount > minorityLines + answerStarts.size
}

/** A real column gives a tight start edge: enough body lines whose start edges agree within
 * 3pt. */
private fun hasColumnEdge(starts: List<Float>): Boolean {
    if (starts.size < 3) return false

    val sorted = starts.sorted()
    var largestCluster = 0
    var j = 0
    for (i in sorted.indices) {
        // Since sorted[i] only grows, j never moves back, so the window scan is linear after
        // sorting.
        while (j < sorted.size && sorted[j] - sorted[i] <= 3f) j++
        largestCluster = maxOf(largestCluster, j - i)
    }
    // With 10 starts, at least 4 must fall within 3pt of each other.
    return largestCluster >= 3 && largestCluster >= sorted.size * 0.4f
}

/**
 * Whether the document body is column-set text, from how many of the content pages
 * [columns] split.
 */
fun DocumentStructureEstimator.isTwoColumnDocument(
    pages: List<List<DocumentStructureEstimator.Line>>,
    columns: List<ColumnReading>
): Boolean {
    val content = pages.count { it.size >= 6 }
    val split = columns.count { it.splitX != null && it.showsTwoColumns }
    // With 5 content pages, 3 split pages give 3 >= 2.5. Split pages are counted over all
    // readings, not only content pages.
    return content > 0 && split >= content * 0.5f
}

private fun linesInColumnOrder(
    lines: List<DocumentStructureEstimator.Line>,
    splitX: Float,
    contentWidth: Float
): List<DocumentStructureEstimator.Line> {
    val rtl = DocumentStructureEstimator.isRTLDominant(lines)
    val left = lines.minOf { it.left }
    val right = lines.maxOf { it.right }
    val sideRegions = sideColumnRegions(lines, left, right, contentWidth, rtl)
    // Side-column regions stay whole and are emitted where their first line stands

    // Narrow lines sharing a row with a wide line are read together with it
    val inCell = IdentityHashMap<DocumentStructureEstimator.Line, SideColumnRegion>()
    sideRegions.forEach { r -> r.members.forEach { inCell.put(it, r) } }
    val bands = lines.filter { isWide(it, contentWidth) && it !in inCell }
    val stitched = IdentityHashMap<DocumentStructureEstimator.Line, MutableList<DocumentStructureEstimator.Line>>()
    val attached = Collections.newSetFromMap(IdentityHashMap<DocumentStructureEstimator.Line, Boolean>())
    for (body in lines) {
        if (isWide(body, contentWidth) || body in inCell) continue
        // Only the first matching band in input order takes the line, so a narrow line is stitched
        // to at most one band.
        val band = bands.find { band -> onOneRow(band, body) } ?: continue
        stitched.getOrPut(band) { mutableListOf() } += body
        attached += body
    }

    // A narrow line straddling the split near the reading edge owns the other narrow lines
    // on its row when the row together is as wide as a wide line.
    val titledCount = Collections.newSetFromMap(IdentityHashMap<DocumentStructureEstimator.Line, Boolean>())
    for (glyph in lines) {
        if (isWide(glyph, contentWidth) || glyph in attached || glyph in inCell) continue
        if (!(glyph.left < splitX && glyph.right > splitX) || !opensRow(rtl, left, right, glyph)) continue
        val cells = lines.filter {
            it !== glyph && !isWide(it, contentWidth) && it !in attached && it !in titledCount &&
                it !in inCell && onOneRow(glyph, it)
        }
        if (cells.isEmpty()) continue
        // With a content width of 500, a row spanning under 310 stays in the columns.
        val near = maxOf(glyph.right, cells.maxOf { it.right }) -
            minOf(glyph.left, cells.minOf { it.left }) < 0.62f * contentWidth
        if (near) continue
        titledCount += glyph
        stitched[glyph] = cells.toMutableList()
        attached.addAll(cells)
    }
    val body = lines.filterNot { it in attached }

    // Walk top-down; full-width rows cut the page into segments whose columns are read
    // one after the other

    val top = body.sortedByDescending { it.top }
    val out = ArrayList<DocumentStructureEstimator.Line>(lines.size)
    var open = mutableListOf<DocumentStructureEstimator.Line>()
    fun flush() {
        if (open.isNotEmpty()) {
            // A line centred exactly on the split counts as right column.
            val leftColumn = open.filter { it.centerX < splitX }.sortedByDescending { it.top }.inRowOrder(rtl)
            val rightColumn = open.filter { it.centerX >= splitX }.sortedByDescending { it.top }.inRowOrder(rtl)
            out.addAll(if (rtl) rightColumn else leftColumn)
            out.addAll(if (rtl) leftColumn else rightColumn)
            open = mutableListOf()
        }
    }
    for (line in top) {
        val region = inCell[line]
        if (region != null) {
            // Other region members are skipped, because the region was already emitted in full at
            // its first line.
            if (line === region.first) {
                flush()
                out.addAll(region.ordered)
            }
            continue
        }
        // A straddling line that owns its row cuts the segment like a wide line, so columns never
        // read across it.
        if (isWide(line, contentWidth) || line in titledCount) {
            flush()
            val pieces = stitched[line]
            if (pieces == null) {
                out += line
            } else {
                // The row is read by leading edge, so stitched pieces may come before the wide
                // line.
                out.addAll((pieces + line).sortedBy { if (rtl) -it.right else it.left })
            }
        } else {
            open += line
        }
    }
    flush()
    return out
}

/**
 * Whether the line starts within two font sizes of the reading edge of the text area
 * (left edge in LTR, right edge in RTL).
 */
private fun opensRow(
    rtl: Boolean,
    left: Float,
    right: Float,
    line: DocumentStructureEstimator.Line
): Boolean {
    return if (rtl) line.right >= right - line.fontSize * 2f
    else line.left <= left + line.fontSize * 2f
}

/** The leading edge in reading direction (negated for RTL); [trail] is the opposite edge. */
private fun lead(rtl: Boolean, line: DocumentStructureEstimator.Line): Float {
    return if (rtl) -line.right else line.left
}
private fun trail(rtl: Boolean, line: DocumentStructureEstimator.Line): Float {
    return if (rtl) -line.left else line.right
}

/** Whether [upper] ends within three font sizes above [lower]. */
private fun reaches(
    upper: DocumentStructureEstimator.Line,
    lower: DocumentStructureEstimator.Line
): Boolean {
    return upper.bottom - lower.top <= maxOf(upper.fontSize, lower.fontSize) * 3f
}

/**
 * Regions where a group of wide lines sharing an indented leading edge has smaller-font
 * labels set before it. Each region reads its labels first, then the group, row by row.
 */
private fun sideColumnRegions(
    lines: List<DocumentStructureEstimator.Line>,
    leftEdge: Float,
    rightEdge: Float,
    contentWidth: Float,
    rtl: Boolean
): List<SideColumnRegion> {
    // Reflect RTL lines around the page (x -> -x) so the walk runs along the reading direction
    val reference = if (rtl) -rightEdge else leftEdge
    // Only wide lines set at least a quarter of the content width in from the reading edge can
    // start a group.
    val narrow = lines.filter { isWide(it, contentWidth) && lead(rtl, it) - reference >= 0.25f * contentWidth }
    val sortedNarrow = narrow.sortedBy { lead(rtl, it) }
    if (sortedNarrow.size < 4) return emptyList()
    val cells = mutableListOf<SideColumnRegion>()
    val used = Collections.newSetFromMap(IdentityHashMap<DocumentStructureEstimator.Line, Boolean>())
    var i = 0
    while (i < sortedNarrow.size) {
        // Lines whose leading edges lie within 3pt of the first one form a group
        val e = lead(rtl, sortedNarrow[i])
        var j = i + 1
        while (j < sortedNarrow.size && lead(rtl, sortedNarrow[j]) - e <= 3f) j++

        val group = ArrayList(sortedNarrow.subList(i, j))
        // Advancing to j skips the whole group, so each aligned run is tried once.
        if (group.size < 4) { i = j; continue }
        // Extend the group by aligned narrow lines close above or below it
        var topLine = group.maxBy { it.top }
        var bottomLine = group.minBy { it.top }
        val candidates = lines.filter { line ->
            line !in used &&
            !isWide(line, contentWidth) &&
            abs(lead(rtl, line) - e) <= 3f
        }
        val sorted = candidates.sortedByDescending { it.top }
        var found = true
        while (found) {
            found = false
            for (line in sorted) {
                if (line in group) continue
                // Grows the group one adjacent line at a time, above or below, until a full pass
                // adds nothing. Each extension changes topLine or bottomLine and can bring new
                // lines into reach.
                if ((line.top > topLine.top && reaches(line, topLine)) ||
                    (line.top < bottomLine.top && reaches(bottomLine, line))) {
                    group += line
                    if (line.top > topLine.top) topLine = line
                    if (line.top < bottomLine.top) bottomLine = line
                    found = true
                }
            }
        }
        // Take in lines starting at or after the edge within the group's vertical extent
        group.addAll(lines.filter { line ->
            line !in used &&
                line !in group &&
                !(lead(rtl, line) < e - 3f) &&
                line.centerY <= topLine.top &&
                line.centerY >= bottomLine.bottom
        })

        val labels = lines.filter { line ->
            line !in used &&
            line !in group &&
            !isWide(line, contentWidth) &&
            trail(rtl, line) <= e - 3f && // the label lies wholly before the group's leading edge
            line.centerY <= topLine.top + (line.top - line.bottom) && // within the group's vertical extent, give or take one line height
            line.centerY >= bottomLine.bottom - (line.top - line.bottom)
        }

        if (labels.isNotEmpty()) {
            // Destructuring a map entry yields its key, so this is the most common font size among
            // the group's own aligned lines, with ties going to the larger size. The sublist holds
            // at least four lines, so the max always exists.
            val (fontSize) = sortedNarrow.subList(i, j).groupingBy { it.fontSize }.eachCount().entries.maxWithOrNull(compareBy({ it.value }, { it.key }))!!
            // Upper median. With four labels this takes index 2 of the sorted sizes.
            val labelSize = labels.map { it.fontSize }.sorted()[labels.size / 2]
            // Label must be smaller than the group text.
            if (labelSize > fontSize - 0.5f) {
                i = j
                continue
            }

            val inOrderLabels = labels.sortedByDescending { it.top }.inRowOrder(rtl)
            val inOrderGroup = group.sortedByDescending { it.top }.inRowOrder(rtl)
            // Labels come before the group in the region. Marking them used keeps later groups
            // from taking in these lines.
            val region = inOrderLabels + inOrderGroup
            group.clear()
            group.addAll(region)
            used.addAll(region)
            // The topmost line of the region is where the walk meets it first, so the whole region
            // is emitted there.
            val label = group.maxBy { it.top }
            // Record the region: every participant + precomputed band-row reading order
            cells += SideColumnRegion(
                Collections.newSetFromMap(IdentityHashMap<DocumentStructureEstimator.Line, Boolean>()).apply {
                    addAll(group)
                },
                label,
                group
            )

        }
        i = j
    }
    return cells
}

/** Two lines on a shared row: each one's vertical centre lies within the other's span */
private fun onOneRow(
    a: DocumentStructureEstimator.Line,
    b: DocumentStructureEstimator.Line
): Boolean {
    // Lines overlapping horizontally by more than half the narrower one's width are stacked,
    // not side by side
    if ((minOf(a.right, b.right) - maxOf(a.left, b.left)) * 2f > minOf(a.width, b.width)) return false

    return a.centerY <= b.top && a.centerY >= b.bottom && b.centerY <= a.top && b.centerY >= a.bottom
}

/** Input is sorted top-down; consecutive lines on one row are ordered by their leading
 * edge */
private fun List<DocumentStructureEstimator.Line>.inRowOrder(
    rtl: Boolean
): List<DocumentStructureEstimator.Line> {
    val out = ArrayList<DocumentStructureEstimator.Line>(size)
    val open = ArrayList<DocumentStructureEstimator.Line>()
    for (line in this) {
        // Compares against the row's first line, not the latest, so a row cannot drift downward
        // line by line.
        if (open.isNotEmpty() && !onOneRow(open[0], line)) {
            open.sortedBy { if (rtl) -it.right else it.left }
                .let { out.addAll(it); open.clear() }
        }
        open += line
    }
    open.sortedBy { if (rtl) -it.right else it.left }.let { out.addAll(it) }
    return out
}

/**
 * Column x-coordinate on a page with column split.
 *
 * Takes the midpoint of the widest gap between sorted line centres within the middle 60% of
 * the content, then scans that range for the x crossed by the fewest lines, preferring the
 * one nearest to the midpoint.
 */
private fun DocumentStructureEstimator.columnSplitX(
    narrowLines: List<DocumentStructureEstimator.Line>,
    allLines: List<DocumentStructureEstimator.Line>,
    leftEdge: Float,
    contentWidth: Float
): Float? {
    val centers = narrowLines.map { it.centerX }.sorted()
    if (centers.size < 2) return null

    // With a width of 500, the search runs from 100 to 400 past the left edge, and the minimum gap
    // is 30.
    var lo = leftEdge + 0.2f * contentWidth
    val hi = leftEdge + 0.8f * contentWidth
    var largestGap = 0f
    var widestGapMidpoint: Float? = null
    for (k in 1 until centers.size) {
        val midpoint = (centers[k - 1] + centers[k]) / 2f
        if (midpoint < lo || midpoint > hi) continue
        val gap = centers[k] - centers[k - 1]
        if (gap > largestGap) {
            widestGapMidpoint = midpoint
            largestGap = gap
        }
    }
    val largestBandSplit = widestGapMidpoint ?: return null

    // Require a gap of at least 6% of the content width
    if (largestGap < 0.06f * contentWidth) return null

    // Strict bounds mean a line ending exactly at x does not cross it.
    fun crossing(x: Float) = narrowLines.count { it.left < x && it.right > x }

    var chosen = largestBandSplit
    var chosenCrossing = crossing(largestBandSplit)
    while (lo <= hi) {
        val crossing = crossing(lo)
        // On a tie in crossing count, the x nearest the widest-gap midpoint wins.
        if (crossing < chosenCrossing || crossing == chosenCrossing && abs(lo - largestBandSplit) < abs(chosen - largestBandSplit)) {
            chosen = lo
            chosenCrossing = crossing
        }
        // The scan steps in 2pt increments.
        lo += 2f
    }
    val leftLines = narrowLines.count { it.centerX < chosen }
    val rightLines = narrowLines.size - leftLines
    debugLog?.let { log ->
        val page = allLines[0].pageIndex + 1
        log("split p$page: x=${chosen.toInt()} mid=${largestBandSplit.toInt()} left=$leftLines right=$rightLines crossing=$chosenCrossing/${narrowLines.size}")
    }

    // Each side needs at least three lines by centre. Lines centred on the split count right.
    if (leftLines < 3 || rightLines < 3) return null

    // Too many lines cross the split for it to separate two columns
    if (chosenCrossing > narrowLines.size * 0.3f) return null
    return chosen
}
