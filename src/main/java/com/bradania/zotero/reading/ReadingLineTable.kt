/*
 * ReadingLineTable turns reading lines into one little-endian byte table: a header (magic,
 * version, row count, UTF-8 font-name table), then one length-prefixed record per line. Two
 * encoders fill it. encode writes the PDF rows that pageRows builds, and encodeEstimatorLines
 * writes DocumentStructureEstimator lines. Both start each record with Writer.rowHead and then add
 * tails that share one layout. Each record is built in a reused Writer that is reset per line, and
 * its byte size goes out before its bytes, so a reader can skip or bound each record.
 */
package com.bradania.zotero.reading

import com.bradania.zotero.pdf.ReadingLine
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Compact little-endian binary encoding of reading lines.
 *
 * The header carries a font-name table; each row refers to its font by index into that table.
 */
object ReadingLineTable {
    private const val MAGIC = 0x31544C52       // "RLT1" little-endian
    private const val VERSION = 1

    /** PDF-rendered line together with its page geometry. */
    class Row(
        val page: Int,
        val pageHeight: Float,
        val line: ReadingLine,
        val fontSize: Float,
        /** Sorted, distinct page glyphs not covered by any line's glyphs; set only on a page's first row. */
        val otherCharacters: IntArray? = null,
    )

    /**
     * Builds rows for one PDF page. Page glyphs that no line accounts for are attached to the
     * page's first row only.
     */
    fun pageRows(
        page: Int,
        pageHeight: Float,
        lines: List<ReadingLine>,
        characterGlyphs: IntArray?,
    ): List<Row> {
        /**
         * Leftover glyphs are computed only when both glyphs and lines exist. For example,
         * characterGlyphs [5, 3, -1, 3, 7] with seen {7} gives [3, 5], and an empty result becomes
         * null so no row gets a leftover section.
         */
        val other = if (characterGlyphs == null || lines.isEmpty()) null else {
            val seen = HashSet<Int>()
            lines.forEach { line ->
                val glyphs = line.glyphs ?: return@forEach
                // Glyphs that don't align one-to-one with the text are never marked seen, so they
                // can still appear as leftovers; this matches the alignment rule encode applies.
                if (glyphs.size != line.text.length) return@forEach
                for (i in 0 until glyphs.size) seen.add(glyphs.get(i))
            }
            val candidates = ArrayList<Int>()
            for (glyph in characterGlyphs) {
                if (glyph >= 0 && !seen.contains(glyph)) candidates.add(glyph)
            }
            candidates.distinct().sorted().toIntArray().takeUnless { it.isEmpty() }
        }
        /**
         * The row's fontSize comes from estimatorFontSize, not from any size on the rect.
         */
        return lines.mapIndexed { index, line ->
            Row(page, pageHeight, line, line.estimatorFontSize, if (index == 0) other else null)
        }
    }

    fun encode(rows: List<Row>): ByteArray {
        // Font indices are built from this call's rows, so rowHead's lookup always finds each
        // non-empty name.
        val fonts = fontNames(rows.map { it.line.fontName })
        // The capacity is only a presize guess; the stream grows as needed.
        val out = Writer(64 + rows.size * 160)
        out.header(rows.size, fonts.keys)
        val row = Writer(256)
        rows.forEach { item ->
            val line = item.line
            val rect = line.rect
            // The same record buffer is reused; without the reset, earlier rows would leak into
            // this one.
            row.reset()
            // min/max normalise the rect so left <= right and top <= bottom whatever its
            // orientation.
            row.rowHead(
                item.page, line.isBold, fonts, line.fontName, line.startCharIndex, item.pageHeight,
                Math.min(rect.left, rect.right), Math.min(rect.top, rect.bottom),
                Math.max(rect.left, rect.right), Math.max(rect.top, rect.bottom),
                item.fontSize, line.text,
            )
            // Glyphs are kept only when they align one-to-one with the text.
            val glyphs = line.glyphs?.takeIf { it.size == line.text.length }
            // Count 0 stands for both missing and misaligned glyphs.
            row.int(glyphs?.size ?: 0)
            if (glyphs != null) {
                for (i in 0 until glyphs.size) row.int(glyphs.get(i))
            }
            // This zero sits where the estimator layout writes its second zero after the glyph
            // count, so both encoders agree up to here.
            row.int(0)
            val others = item.otherCharacters
            // Only a page's first row carries leftovers. Other rows end here, so a reader must use
            // the record length to tell whether the trailing sections follow.
            if (others != null && others.isNotEmpty()) {
                // The trailing sections copy encodeEstimatorLines's layout with neutral values:
                // estimator fields, band, display state with -1 runs, a zero, and then the
                // leftover count and glyphs.
                row.defaultEstimatorState()
                row.defaultBandState()
                row.displayState(0.0, null, null, null, null, Double.NaN, null)
                row.int(0)
                row.int(others.size)
                others.forEach(row::int)
            }
            out.int(row.size())
            out.append(row)
        }
        return out.toByteArray()
    }

    internal fun encodeEstimatorLines(lines: List<DocumentStructureEstimator.Line>): ByteArray {
        val fonts = fontNames(lines.map { it.fontName })
        val out = Writer(64 + lines.size * 200)
        out.header(lines.size, fonts.keys)
        val row = Writer(256)
        lines.forEach { line ->
            row.reset()
            row.rowHead(
                line.pageIndex, line.isBold, fonts, line.fontName, line.startCharIndex,
                line.pageHeight, Math.min(line.left, line.right), Math.min(line.top, line.bottom),
                Math.max(line.left, line.right), Math.max(line.top, line.bottom),
                line.fontSize, line.text,
            )
            // No glyphs.
            row.int(0)
            row.int(0)
            row.int(line.tableRow)
            // Sizes are sorted so the same set always encodes to the same bytes.
            val sizes = line.significantSizes.sorted()
            row.int(sizes.size)
            sizes.forEach { row.real(it.toFloat().toDouble()) }
            row.int(if (line.isInlineTail) 1 else 0)
            row.real(line.columnWidth.toDouble())
            row.real(line.columnIndent.toDouble())
            row.int(-1)
            row.int(-1)
            // Units are written only for lines outside a table (tableRow < 0) with exactly one
            // unit per text char. Each unit is five doubles, 40 bytes.
            val units = line.units?.takeIf { line.tableRow < 0 && it.count == line.text.length }
            row.int(units?.count ?: 0)
            units?.let { store ->
                for (i in 0 until store.count) {
                    row.real(store.x0(i).toDouble())
                    row.real(store.x1(i).toDouble())
                    row.real(store.y(i).toDouble())
                    row.real(store.size(i).toDouble())
                    row.real(store.bits(i).toDouble())
                }
            }

            val reach = line.bandReach
            // Table rows never carry a baseline.
            val baseline = line.baseline?.takeIf { line.tableRow < 0 }
            val hasDisplayState = line.mathFontRatio != 0f || line.scriptRuns.isNotEmpty() ||
                    baseline != null || line.equationCluster != null || line.stackedRow != null ||
                    line.ownerRow != null || line.verbatimRun != null
            // The display section is read after the band section, so any display state forces a
            // band section, filled with NaN/0 when reach is absent.
            val hasBandState = reach != null || line.sideways || hasDisplayState
            if (hasBandState) {
                // NaN marks a missing reach bound.
                row.real(reach?.head?.toDouble() ?: Double.NaN)
                row.real(reach?.foot?.toDouble() ?: Double.NaN)
                row.int(if (line.sideways) 1 else 0)
            }
            if (hasDisplayState) {
                row.displayState(
                    line.mathFontRatio.toDouble(), line.equationCluster, line.stackedRow,
                    line.ownerRow, line.verbatimRun, baseline?.toDouble() ?: Double.NaN, line.scriptRuns,
                )
                // These two zeros end the record in the same slots where encode writes its zero
                // and leftover count.
                row.int(0)
                row.int(0)
            }
            out.int(row.size())
            out.append(row)
        }
        return out.toByteArray()
    }

    /**
     * Indices follow first appearance: ["A", "", "B", "A"] gives {A=0, B=1}. The LinkedHashMap
     * order lets the header write names in index order.
     */
    private fun fontNames(fonts: List<String>): LinkedHashMap<String, Int> = LinkedHashMap<String, Int>().apply {
        fonts.forEach { font ->
            if (font.isEmpty()) return@forEach
            if (!containsKey(font)) put(font, size)
        }
    }

    private class Writer(capacity: Int) : ByteArrayOutputStream(capacity) {
        /**
         * One 8-byte scratch buffer serves every primitive write; clear() rewinds it before each
         * value.
         */
        private val scratch = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        fun int(value: Int) { scratch.clear(); write(scratch.putInt(value).array(), 0, 4) }
        fun long(value: Long) { scratch.clear(); write(scratch.putLong(value).array(), 0, 8) }
        fun real(value: Double) { scratch.clear(); write(scratch.putDouble(value).array(), 0, 8) }
        /**
         * Byte arrays are prefixed with their length as an int.
         */
        fun bytes(value: ByteArray) { int(value.size); write(value, 0, value.size) }
        fun header(rows: Int, fontNames: Collection<String>) {
            int(MAGIC); int(VERSION); int(rows); int(fontNames.size)
            fontNames.forEach { name -> bytes(name.toByteArray(Charsets.UTF_8)) }
        }
        fun rowHead(
            page: Int, bold: Boolean, fonts: Map<String, Int>, fontName: String,
            startCharIndex: Int, pageHeight: Float, left: Float, top: Float, right: Float, bottom: Float,
            fontSize: Float, text: String,
        ) {
            int(page)
            int(if (bold) 1 else 0)
            // An empty font name is written as -1 instead of an index.
            int(if (fontName.isEmpty()) -1 else fonts.getValue(fontName))
            int(startCharIndex)
            real(pageHeight.toDouble()); real(left.toDouble()); real(top.toDouble())
            real(right.toDouble()); real(bottom.toDouble()); real(fontSize.toDouble())
            bytes(text.toByteArray(Charsets.UTF_8))
        }
        fun displayState(
            mathFontRatio: Double, equation: Int?, stacked: Int?, owner: Int?, verbatim: Long?,
            baseline: Double, runs: List<com.bradania.zotero.reading.InlineScriptRules.Run>?,
        ) {
            // Flags: equation 1, stacked 2, owner 4, verbatim 8. Missing fields are still written
            // as 0 so the section keeps a fixed size; equation=3 with stacked set gives flags 3.
            real(mathFontRatio); int((if (equation != null) 1 else 0) or (if (stacked != null) 2 else 0) or (if (owner != null) 4 else 0) or (if (verbatim != null) 8 else 0))
            int(equation ?: 0); int(stacked ?: 0); int(owner ?: 0); long(verbatim ?: 0L); real(baseline)
            // -1 marks null runs, which a reader can tell apart from an empty list (0).
            if (runs == null) {
                int(-1)
                return
            }
            int(runs.size)
            runs.forEach { run ->
                int(run.textOffset); int(run.utf16Length)
                // Each run stores the kind's ordinal ORed with 4 for attached and 8 for
                // exceedsScriptSize; ordinal 1 with attached set gives 5.
                int(run.kind.ordinal or (if (run.attached) 4 else 0) or (if (run.exceedsScriptSize) 8 else 0))
            }
        }
        fun defaultBandState() { real(Double.NaN); real(Double.NaN); int(0) }
        /**
         * These defaults fill the same slots encodeEstimatorLines writes, from tableRow through
         * the unit count.
         */
        fun defaultEstimatorState() { int(-1); int(0); int(0); real(0.0); real(0.0); int(-1); int(-1); int(0) }
        /**
         * This reads the other stream's internal buffer directly, up to count bytes, with no
         * toByteArray copy.
         */
        fun append(other: Writer) = write(other.buf, 0, other.count)
    }
}
