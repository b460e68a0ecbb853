/*
 * Turns the characters and ruling lines of one PDF table region into a grid of cell strings, with
 * a header row count, a confidence level and a list of notes. Characters are filtered and grouped
 * into text lines by vertical center, then split into fragments at wide horizontal gaps; Layout
 * derives text extents and the rules that qualify as column or row separators from those
 * fragments. Column boundaries come from vertical rules plus whitespace profiles, trailing
 * footnote lines are dropped, and each remaining line's fragments are binned into cells. Rows are
 * then formed either from bands between horizontal rules or by merging continuation lines. Each
 * step appends to one shared notes list, which is deduplicated in the result.
 */
package com.bradania.zotero.pdf

import android.graphics.RectF
import com.bradania.zotero.reading.DocumentStructureEstimator
import com.bradania.zotero.reading.keyWithLargestValue
import com.bradania.zotero.reading.keyWithLargestValue
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Finds columns and rows inside one table region of a PDF page.
 */
object TableGridBuilder {

    /**
     * One horizontal run of glyphs with no gap wider than the break distance; the bounds are the
     * union of its glyph boxes, size is the median glyph size, and bold means more than half its
     * glyphs are bold.
     */
    class Fragment(
        val text: String,
        val left: Float,
        val right: Float,
        val top: Float,
        val bottom: Float,
        val size: Float,
        val bold: Boolean,
        val endsWithSoftHyphen: Boolean,
    )

    /**
     * Text for one column of one line; pieces counts how many fragments were joined into it.
     */
    class Cell(val text: String, val pieces: Int)

    fun build(chars: List<PdfChar>, rules: List<Rule>, region: RectF): TableGrid {
        /**
         * Keeps codes from 0x20 up plus the two codes treated as soft hyphens, then drops
         * zero-width or zero-height boxes.
         */
        val printable = chars.filter {
            it.unicode >= 0x20 || it.unicode == 0x02 || it.unicode == 0xFFFE
        }.filter { it.width > 0f && it.height > 0f }
        val glyphs = printable.filter { !isSpace(it.unicode) }
        if (glyphs.isEmpty()) return TableGrid.EMPTY

        val notes = mutableListOf<String>()
        /**
         * The median glyph size, floored at 4, scales every gap and tolerance below.
         */
        val em = median(glyphs.map { it.size }).coerceAtLeast(4f)
        /**
         * Glyph boxes wider than tall on median suggest rotated text; for example 8 wide by 5 tall
         * gives 1.6, above 1.3.
         */
        val rotated = median(glyphs.map { it.width / it.height }) > ROTATED_ASPECT
        if (rotated) notes += "rotated"

        /**
         * Lines are built from printable characters including spaces, so fragments can see
         * explicit space glyphs.
         */
        val fragmentsByLine = lines(printable, em)
            .map { fragments(it, em) }.filter { it.isNotEmpty() }
        if (fragmentsByLine.isEmpty()) return TableGrid.EMPTY
        val layout = Layout(fragmentsByLine, rules)

        val boundaries = columnBoundaries(layout, notes)
        val columns = boundaries.size + 1
        val kept = withoutFootnotes(layout, notes)
        /**
         * cellsOfLine runs parallel to kept, not to layout.lines, so position i in one matches
         * kept[i].
         */
        val cellsOfLine = kept.map { assign(layout.lines[it], boundaries, columns, notes) }

        val (rows, headerRows) = if (bandMode(layout, kept)) {
            rowsFromBands(layout, kept, cellsOfLine, columns, notes)
        } else {
            rowsFromLines(layout, kept, cellsOfLine, columns)
        }
        /**
         * Collapses runs of whitespace and trims every cell.
         */
        val fixed = rows.map { row -> row.map { it.tidy() } }
        val confidence = confidenceOf(fixed, headerRows, columns, cellsOfLine, rotated, notes)
        return TableGrid(fixed, headerRows.coerceIn(0, fixed.size), confidence, notes.distinct())
    }

    // ─── Text rows ───

    private const val BIN = 0.5f
    /**
     * Distance in points allowed when comparing text edges and sizes against rules and body size.
     */
    private const val RULE_MARGIN = 0.5f
    private const val SOFT_HYPHEN_A = 0x02
    private const val SOFT_HYPHEN_B = 0xFFFE
    private const val ROTATED_ASPECT = 1.3f
    private const val FRAGMENT_GAP_EM = 0.6f
    private const val FRAGMENT_GAP_MIN_PT = 3.5f
    private const val SPACE_GAP_EM = 0.2f
    private const val SEPARATOR_TOLERANCE = 0.15f
    private const val BAND_MODE_PAIRS = 0.6f
    private const val TALL_RULE = 0.5f
    private const val WIDE_RULE = 0.6f

    /**
     * Keeps a running sum of center Y so the line's mean can be updated as characters join.
     */
    private class Line(val chars: MutableList<PdfChar>, var sumY: Float) {
        val meanY: Float get() = sumY / chars.size
    }

    /**
     * Walks characters from the highest center down; each joins the most recent line only if
     * within tolerance of that line's mean, otherwise it starts a new line. With em 10 the
     * tolerance is 5, so a center 4 below the mean joins and one 6 below does not.
     */
    private fun lines(glyphs: List<PdfChar>, em: Float): List<List<PdfChar>> {
        val tolerance = max(em * 0.5f, 2f)
        val result = mutableListOf<Line>()
        for (ch in glyphs.sortedByDescending { it.centerY }) {
            val last = result.lastOrNull()
            if (last != null && abs(ch.centerY - last.meanY) <= tolerance) {
                last.chars += ch
                last.sumY += ch.centerY
            } else {
                result += Line(mutableListOf(ch), ch.centerY)
            }
        }
        return result.map { it.chars }
    }

    private fun fragments(line: List<PdfChar>, em: Float): List<Fragment> {
        val sorted = line.sortedBy { it.left }
        val out = mutableListOf<Fragment>()
        val text = StringBuilder()
        var left = 0f
        var right = 0f
        var top = 0f
        var bottom = 0f
        var sizes = mutableListOf<Float>()
        var bold = 0
        var count = 0
        var prev: PdfChar? = null
        var spaceSeen = false
        var hyphen = false
        // Gap that splits fragments: em 10 gives 6, while em 4 falls back to 3.5.
        val break_ = max(FRAGMENT_GAP_EM * em, FRAGMENT_GAP_MIN_PT)

        // Emits a fragment only when its trimmed text is non-empty, then resets all run state,
        // including prev, so the next glyph starts fresh. Bold needs a strict majority: 2 bold of
        // 4 is not bold.
        fun flush() {
            if (count > 0) {
                val body = text.toString().trim()
                if (body.isNotEmpty()) {
                    out += Fragment(body, left, right, top, bottom, median(sizes), bold * 2 > count, hyphen)
                }
            }
            text.setLength(0); sizes = mutableListOf(); bold = 0; count = 0; prev = null; hyphen = false; spaceSeen = false
        }
        for (ch in sorted) {
            val p = prev
            val gap = if (p == null) 0f else ch.left - p.right
            if (p != null && gap > break_) flush()
            // Spaces inside a fragment only set spaceSeen and move prev, so the next gap is
            // measured from the space's right edge.
            if (isSpace(ch.unicode)) {
                // Leading spaces neither mark a word break nor move the gap origin.
                if (count > 0) {
                    spaceSeen = true
                    prev = ch
                }
                continue
            }
            if (count == 0) {
                left = ch.left; right = ch.right; top = ch.top; bottom = ch.bottom
            } else {
                // Adjacent CJK glyphs are not separated by spaces.
                val noSpace = p != null && DocumentStructureEstimator.isCJK(p.unicode) &&
                    DocumentStructureEstimator.isCJK(ch.unicode)
                // A space goes in after a space glyph or a gap above 0.2 em, but never between two
                // CJK glyphs or right after a soft hyphen, which joins the word halves.
                if ((spaceSeen || gap > SPACE_GAP_EM * em) && !noSpace && !hyphen) {
                    text.append(' ')
                }
                right = max(right, ch.right); top = max(top, ch.top); bottom = min(bottom, ch.bottom)
                left = min(left, ch.left)
            }
            spaceSeen = false
            // Soft hyphens are neither appended nor counted; the flag survives only if no glyph
            // follows in this fragment, which sets endsWithSoftHyphen.
            if (ch.unicode == SOFT_HYPHEN_A || ch.unicode == 0xAD || ch.unicode == SOFT_HYPHEN_B) { hyphen = true; prev = ch; continue }
            hyphen = false
            text.append(glyphText(ch.unicode)); sizes += ch.size; if (ch.isBold) bold++; count++
            prev = ch
        }
        flush()
        return out
    }

    // ─── Columns ───

    private fun columnBoundaries(layout: Layout, notes: MutableList<String>): List<Float> {
        val result = layout.verticals.toMutableList()
        val bounds = listOf(layout.extentLeft) + layout.verticals + listOf(layout.extentRight)
        bounds.zipWithNext { a, b ->
            val of = layout.lines.map { line ->
                line.filter { f -> (f.left + f.right) / 2f in a..b }
            }.filter { it.isNotEmpty() }
            if (of.isNotEmpty()) {
                if (layout.verticals.isNotEmpty() && median(of.map { it.size.toFloat() }) < 3f) {
                    return@zipWithNext
                }
                val left = of.flatten().minOf { it.left }
                val right = of.flatten().maxOf { it.right }
                result += profileBoundaries(of, left, right)
            }
        }
        result.sort()
        if (layout.verticals.isNotEmpty()) notes += "columns from rules"
        return result
    }

    /**
     * Splits the span into 0.5 pt bins and counts how many lines cover each bin. A bin is free
     * when at most 15 percent of lines cover it, floored: 10 lines allow 1. A free run of at least
     * 6 bins, or 3 pt, that touches neither edge yields a boundary at its midpoint; a run from bin
     * 20 to 30 gives left plus 12.5.
     */
    private fun profileBoundaries(lines: List<List<Fragment>>, left: Float, right: Float): List<Float> {
        val bins = ((right - left) / BIN).toInt() + 1
        if (bins <= 1) return emptyList()
        val coverage = IntArray(bins)
        val emptyBand = max(0, (SEPARATOR_TOLERANCE * lines.size).toInt())
        for (line in lines) {
            val cover = BooleanArray(bins)
            for (f in line) {
                val a = ((f.left - left) / BIN).toInt().coerceIn(0, bins - 1)
                val b = ((f.right - left) / BIN).toInt().coerceIn(0, bins - 1)
                for (i in a..b) cover[i] = true
            }
            for (i in 0 until bins) if (cover[i]) coverage[i]++
        }
        val out = mutableListOf<Float>()
        var start = -1
        // Iterating to bins inclusive closes a run that reaches the right edge, though such a run
        // is then rejected as not inside.
        for (i in 0..bins) {
            val free = i < bins && coverage[i] <= emptyBand
            if (free && start < 0) start = i
            if (!free && start >= 0) {
                val wide = i - start >= 6
                val inside = start > 0 && i < bins
                if (wide && inside) out += left + (start + i) / 2f * BIN
                start = -1
            }
        }
        return out
    }

    /**
     * A fragment's column is the number of boundaries left of its center. If a boundary cuts more
     * than 1 pt into the fragment, it is placed by its left edge instead and noted as spanning.
     * Fragments in one column join with a space unless the previous one ended in a soft hyphen.
     */
    private fun assign(line: List<Fragment>, boundaries: List<Float>, columns: Int, notes: MutableList<String>): List<Cell> {
        val bins = Array(columns) { StringBuilder() }
        val counts = IntArray(columns)
        val hyphen = BooleanArray(columns)
        for (f in line.sortedBy { it.left }) {
            val center = (f.left + f.right) / 2f
            var col = boundaries.count { it < center }
            if (boundaries.any { it > f.left + 1f && it < f.right - 1f }) {
                notes += "spanning cell"
                col = boundaries.count { it < f.left + 1f }
            }
            val b = bins[col]
            if (b.isNotEmpty()) b.append(if (hyphen[col]) "" else " ")
            b.append(f.text)
            hyphen[col] = f.endsWithSoftHyphen
            counts[col]++
        }
        return (0 until columns).map { Cell(bins[it].toString(), counts[it]) }
    }

    /**
     * With at least two wide rules, rest holds lines whose top lies below the lowest rule; these
     * are removed only when some, but not all, lines fall there. Without rules, trailing lines are
     * peeled while more than two remain, as long as each starts at the left edge, spans over 60
     * percent of the width, has a median size more than 0.5 below the body median and has at most
     * two fragments.
     */
    private fun withoutFootnotes(layout: Layout, notes: MutableList<String>): List<Int> {
        val all = layout.lines.indices.toMutableList()
        if (layout.horizontals.size >= 2) {
            // Lines below the lowest rule are footnotes.
            val bottom = layout.horizontals.last()
            val rest = all.filter { layout.tops[it] < bottom - RULE_MARGIN }
            if (rest.isNotEmpty() && rest.size < all.size) {
                notes += "footnote dropped"
                return all.filter { it !in rest }
            }
            return all
        }
        var dropped = 0
        val bodySize = median(layout.lines.flatten().map { it.size })
        while (all.size > 2) {
            val line = layout.lines[all.last()]
            val starts = line.minOf { it.left }
            val lone = starts <= layout.extentLeft + 1f &&
                line.maxOf { it.right } - line.minOf { it.left } > layout.extentWidth * 0.6f
            val small = median(line.map { it.size }) < bodySize - RULE_MARGIN
            if (!lone || !small || line.size > 2) break
            all.removeAt(all.lastIndex); dropped++
        }
        if (dropped > 0) notes += "footnote dropped"
        return all
    }

    // ─── Rules as rows ───

    private fun bandMode(layout: Layout, kept: List<Int>): Boolean {
        var between = 0
        for (i in 1 until kept.size) if (layout.ruleBetween(kept[i - 1], kept[i])) between++
        return kept.size >= 2 && layout.horizontals.size >= 2 &&
            between >= (kept.size - 1) * BAND_MODE_PAIRS
    }

    private fun rowsFromBands(
        layout: Layout,
        kept: List<Int>,
        cellsOfLine: List<List<Cell>>,
        columnCount: Int,
        notes: MutableList<String>,
    ): Rows {
        val rows = mutableListOf<MutableList<String>>()
        // Infinite sentinels around the descending rule positions make bands from top to bottom,
        // with open bands above the first rule and below the last.
        val bounds = listOf(Float.POSITIVE_INFINITY) + layout.horizontals + listOf(Float.NEGATIVE_INFINITY)
        for ((above, below) in bounds.zipWithNext()) {
            val indices = kept.indices.filter {
                layout.centerY(kept[it]) < above && layout.centerY(kept[it]) > below
            }
            if (indices.isEmpty()) continue
            val row = MutableList(columnCount) { "" }
            for (i in indices) {
                for (c in 0 until columnCount) {
                    row[c] = joinCell(row[c], cellsOfLine[i][c])
                }
            }
            rows += row
        }
        notes += "rows from rules"
        // Treats the first band as a header only when there are at least two bands.
        return Rows(rows, if (rows.size >= 2) 1 else 0)
    }

    // ─── Rows from text lines ───

    private val NUMERIC = Regex("^[\\d.,±/%()+\\-–—*†‡×·]+$")

    /**
     * Each kept line becomes a row unless it is a spill: a non-header line under a non-header row,
     * with no rule between them, filling between one and max(1, columns / 3) cells, for example up
     * to 2 of 6. A spill merges into the previous row's matching cells, unless either side holds
     * numeric text, in which case it stays its own row.
     */
    private fun rowsFromLines(
        layout: Layout,
        kept: List<Int>,
        cellsOfLine: List<List<Cell>>,
        columnCount: Int,
    ): Rows {
        val rows = mutableListOf<MutableList<String>>()
        // Records for each row whether it came from a header line.
        val bold = mutableListOf<Boolean>()
        val headerLines = headerLinesAbove(kept, layout)
        kept.forEachIndexed { i, lineIndex ->
            val cells = cellsOfLine[i]
            val texts = cells.map { it.text }
            val isHeader = i < headerLines
            val prev = rows.lastOrNull()
            val ruleBetween = i > 0 && layout.ruleBetween(kept[i - 1], lineIndex)
            val filled = texts.indices.filter { texts[it].isNotEmpty() }
            val spill = prev != null && !isHeader && !bold.last() && !ruleBetween && filled.isNotEmpty() &&
                filled.size <= max(1, columnCount / 3)
            if (!spill) {
                rows += texts.toMutableList(); bold += isHeader; return@forEachIndexed
            }
            val numericContext = filled.any { NUMERIC.matches(texts[it]) } ||
                filled.any { NUMERIC.matches(prev!![it]) }
            if (numericContext) {
                rows += texts.toMutableList(); bold += isHeader
            } else {
                for (c in filled) prev!![c] = joinCell(prev[c], cells[c])
            }
        }
        // Falls back to bold detection only when no row came from a rule-marked header.
        val headerRows = bold.count { it }.takeIf { it > 0 } ?: boldHeaderRows(kept, layout.lines, rows.size)
        return Rows(rows, headerRows)
    }

    /**
     * Empty text never adds a space, and a trailing hyphen on longer text is dropped before
     * joining, so "inter-" and "national" give "international".
     */
    private fun joinCell(existing: String, cell: Cell): String {
        if (cell.text.isEmpty()) return existing
        if (existing.isEmpty()) return cell.text
        if (existing.endsWith("-") && existing.length > 1) return existing.dropLast(1) + cell.text
        return "$existing ${cell.text}"
    }

    /**
     * Uses the highest interior rule and counts kept lines whose bottom sits above it. The count
     * is kept only if it leaves at least one line below; otherwise there is no header.
     */
    private fun headerLinesAbove(kept: List<Int>, layout: Layout): Int {
        val rule = layout.interiorRules.maxOrNull() ?: return 0
        val count = kept.count { layout.bottoms[it] > rule - RULE_MARGIN }
        return count.takeIf { it in 1 until kept.size } ?: 0
    }

    /**
     * Counts leading kept lines where at least 60 percent of fragments are bold; 3 of 5 gives 15
     * against 15 and qualifies. A count of zero, or one that covers every row, falls back to one
     * header row.
     */
    private fun boldHeaderRows(kept: List<Int>, lines: List<List<Fragment>>, rowCount: Int): Int {
        if (rowCount < 2) return 0
        var count = 0
        for (line in kept) {
            val fs = lines[line]
            if (fs.isEmpty() || fs.count { it.bold } * 5 < fs.size * 3) break
            count++
        }
        return count.takeIf { it in 1 until rowCount } ?: if (rowCount >= 2) 1 else 0
    }

    // ─── Confidence ───

    private fun confidenceOf(
        rows: List<List<String>>,
        headerRows: Int,
        columnCount: Int,
        cellsOfLine: List<List<Cell>>,
        rotated: Boolean,
        notes: MutableList<String>,
    ): TableGrid.Confidence {
        // Density is filled cells over the grid: 4 rows by 3 columns with 8 filled gives 0.67,
        // which demotes to MEDIUM.
        val cells = rows.size * columnCount
        val filled = rows.sumOf { it.count { c -> c.isNotEmpty() } }
        val density = if (cells == 0) 0f else filled.toFloat() / cells
        val body = rows.drop(headerRows)
        val thin = body.count { it.count { c -> c.isNotEmpty() } <= 1 }
        // Merged cells and populated counts use per-line cells from before rows were combined, so
        // headerRows drops lines here, not rows.
        val merged = cellsOfLine.sumOf { it.count { c -> c.pieces > 1 } }
        val populatedPerRow = cellsOfLine.drop(headerRows).map { row -> row.count { it.text.isNotEmpty() } }
        val modePopulated = populatedPerRow.groupingBy { it }.eachCount().keyWithLargestValue()
        var level = TableGrid.Confidence.HIGH
        // Level only moves to a higher ordinal, so a milder demotion never undoes a harsher one;
        // the note is recorded either way.
        fun demote(to: TableGrid.Confidence, note: String) {
            if (to.ordinal > level.ordinal) level = to
            notes += note
        }
        if (columnCount < 2) demote(TableGrid.Confidence.LOW, "one column")
        if (body.isEmpty()) demote(TableGrid.Confidence.LOW, "no body rows")
        when {
            density < 0.5f ->
                demote(TableGrid.Confidence.LOW, "cells mostly empty")
            density < 0.75f ->
                demote(TableGrid.Confidence.MEDIUM, "many empty cells")
        }
        if (body.isNotEmpty() && thin > body.size * 0.3f) {
            demote(TableGrid.Confidence.MEDIUM, "sparse rows")
        }
        if (cells > 0 && merged > cells * 0.2f) {
            demote(TableGrid.Confidence.MEDIUM, "words collide in cells")
        }
        if (modePopulated != null && modePopulated != columnCount && body.size >= 3) {
            demote(TableGrid.Confidence.MEDIUM, "column count uncertain")
        }
        if (rotated) demote(TableGrid.Confidence.LOW, "rotated")
        return level
    }

    // ─── Shared ───

    private data class Rows(val rows: MutableList<MutableList<String>>, val headerRows: Int)

    /**
     * Holds per-line top and bottom edges indexed like lines, the overall text extent, and the
     * rules long enough to count. Vertical rules must span half the text height, are merged when
     * within 1 pt of the previous kept position, and are dropped within 2 pt of the text edges.
     * Horizontal rules must span 60 percent of the width and are ordered from highest to lowest.
     */
    private class Layout(lines: List<List<Fragment>>, rules: List<Rule>) {
        val lines = lines
        val tops = lines.map { line -> line.maxOf { it.top } }
        val bottoms = lines.map { line -> line.minOf { it.bottom } }
        val extentLeft = lines.minOf { line -> line.minOf { it.left } }
        val extentRight = lines.maxOf { line -> line.maxOf { it.right } }
        val extentWidth = (extentRight - extentLeft).coerceAtLeast(1f)
        /**
         * lines is never empty here, since build returns before constructing Layout when no
         * fragments exist.
         */
        val extentHeight = (tops.maxOrNull()!! - bottoms.minOrNull()!!).coerceAtLeast(1f)
        val verticals: List<Float>
        val horizontals: List<Float>
        val interiorRules: List<Float>

        init {
            verticals = buildList<Float> {
                rules.filter { !it.isHorizontal && it.length >= extentHeight * TALL_RULE }
                    .map { it.at }.sorted().forEach { x ->
                        if (isEmpty() || x - last() > 1f) add(x)
                    }
            }.filter { it > extentLeft + 2f && it < extentRight - 2f }
            horizontals = rules.filter { it.isHorizontal && it.length >= extentWidth * WIDE_RULE }
                .map { it.at }.sortedDescending()
            // Interior rules have some line's top above them and some line's bottom below them.
            interiorRules = horizontals.filter { r ->
                tops.any { it > r + RULE_MARGIN } && bottoms.any { it < r - RULE_MARGIN }
            }
        }

        /**
         * True when a wide rule lies below the upper line's bottom and above the lower line's top,
         * each by more than the margin.
         */
        fun ruleBetween(upper: Int, lower: Int): Boolean = horizontals.any { r ->
            r < bottoms[upper] - RULE_MARGIN && r > tops[lower] + RULE_MARGIN
        }

        fun centerY(i: Int): Float = (tops[i] + bottoms[i]) / 2f
    }

    /**
     * Expands the Latin ligature code points into separate letters and converts every other code
     * point to its string.
     */
    private fun glyphText(code: Int): String = when (code) {
        0xFB00 -> "ff"; 0xFB01 -> "fi"; 0xFB02 -> "fl"; 0xFB03 -> "ffi"; 0xFB04 -> "ffl"; 0xFB05 -> "ſt"; 0xFB06 -> "st"
        else -> if (code in 0..0xFFFF) code.toChar().toString() else String(Character.toChars(code))
    }

    private fun String.tidy(): String = replace(Regex("\\s+"), " ").trim()

    /**
     * For an even count this returns the upper middle value: 1, 2, 3, 4 gives 3. An empty list
     * gives 0.
     */
    private fun median(values: List<Float>): Float {
        if (values.isEmpty()) return 0f
        return values.sorted()[values.size / 2]
    }

    /**
     * Treats the plain space, no-break space, ideographic space and several typographic spaces as
     * spaces.
     */
    private fun isSpace(code: Int): Boolean =
        code == 0x20 || code == 0xA0 || code == 0x3000 || code == 0x2009 ||
            code == 0x200A || code == 0x2002 || code == 0x2003
}
