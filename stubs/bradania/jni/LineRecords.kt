// Stands in for the native core `bradania_jni`: the line records behind CoreLines (a page's or
// a paper's reading lines, shipped once as a table) and the line rules asked of them.
package bradania.jni

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/**
 * A line record: the rows of a reading-line table ("RLT1": a font table, then per row its page,
 * boldness, font, box, size, text, glyphs and, for estimator lines, units, band and display
 * state), each row's units (four reals and a flag a character) taken from the table or from the
 * glyphs of the open document it was read over, plus what the rules learned about the rows.
 */
internal object LineRecords {
    private val records = ConcurrentHashMap<Long, Record>()

    /** One table row. Boxes are in page space with y up: [minX, minY, maxX, maxY]. */
    class Row(
        val page: Int, val bold: Boolean, val font: String, val pageHeight: Double, val box: DoubleArray,
        val size: Double, val text: String, val glyphs: IntArray, val units: DoubleArray?,
        /** The row's reach into the margin bands (head, foot), when the table carries one. */
        val reach: DoubleArray? = null,
    ) {
        val top get() = box[3]
        val bottom get() = box[1]
        val left get() = box[0]
        val right get() = box[2]
    }

    class Record(val rows: List<Row>) {
        /** Learned margin band levels, and the rows the bands took. */
        var head = Double.NaN
        var foot = Double.NaN
        val bandRows = HashSet<Int>()
        /** Per-row marks from the display pass. */
        var inlineTail = BooleanArray(rows.size)
        var cluster = IntArray(rows.size) { -1 }
    }

    /** The open record [handle]. */
    private fun record(handle: Long): Record? = records[handle]

    /** Decodes a table; an exception when it is none. */
    private fun decode(table: ByteArray, units: (Int, Row) -> DoubleArray?): List<Row> {
        val b = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN)
        require(b.int == 0x31544C52 && b.int == 1) { "not a line table" }
        val count = b.int
        val fonts = List(b.int) { ByteArray(b.int).also(b::get).toString(Charsets.UTF_8) }
        return List(count) { index ->
            val length = b.int
            val end = b.position() + length
            val page = b.int
            val bold = b.int != 0
            val font = fonts.getOrNull(b.int) ?: ""
            b.int // the line's first character on its page
            val height = b.double
            val box = DoubleArray(4) { b.double }
            val size = b.double
            val text = ByteArray(b.int).also(b::get).toString(Charsets.UTF_8)
            val glyphs = IntArray(b.int) { b.int }
            var tableUnits: DoubleArray? = null
            var reach: DoubleArray? = null
            if (b.position() + 4 <= end) {
                b.int
                if (b.position() + 8 < end) {
                    b.int // table row
                    repeat(b.int) { b.double } // significant sizes
                    b.int; b.double; b.double; b.int; b.int
                    val n = b.int
                    if (n > 0) tableUnits = DoubleArray(n * 5) { b.double }
                    // The band state: the reach the band pass gave the row, then its sideways flag.
                    if (b.position() + 20 <= end) reach = doubleArrayOf(b.double, b.double).takeIf { r -> r.any { !it.isNaN() } }
                }
            }
            b.position(end)
            val row = Row(page, bold, font, height, box, size, text, glyphs, tableUnits, reach)
            if (tableUnits == null) Row(page, bold, font, height, box, size, text, glyphs, units(index, row), reach) else row
        }
    }

    /** Opens a record over the open document [pdf]'s glyphs; [page] ≥ 0 keeps only that page's rows. */
    fun open(pdf: Long, page: Int, table: ByteArray): Long = Wire.refusing {
        val rows = decode(table) { _, row -> glyphUnits(pdf, row) }.filter { page < 0 || it.page == page }
        add(Record(rows))
    } ?: 0L

    /**
     * A new record over [table]'s rows; a closed or unknown [source] refuses. The bands the rows
     * reach into (learned on an earlier record of the same lines) stand in the new record too.
     */
    fun restate(source: Long, table: ByteArray): Long = Wire.refusing {
        if (source != 0L) requireNotNull(record(source))
        val record = Record(decode(table) { _, _ -> null })
        record.rows.forEachIndexed { i, row -> if (row.reach != null) record.bandRows += i }
        record.head = record.rows.firstNotNullOfOrNull { row -> row.reach?.get(0)?.takeIf { it.isFinite() } } ?: Double.NaN
        record.foot = record.rows.firstNotNullOfOrNull { row -> row.reach?.get(1)?.takeIf { it.isFinite() } } ?: Double.NaN
        add(record)
    } ?: 0L

    /** Registers [record] under a fresh handle. */
    private fun add(record: Record): Long = PdfCore.handles.incrementAndGet().also { records[it] = record }

    /** Frees the record [handle]. */
    fun close(handle: Long) { records.remove(handle) }

    /** The record's row count; -1 for an unknown handle. */
    fun count(handle: Long): Int = record(handle)?.rows?.size ?: -1

    /** Units from the row's glyphs, one per character, when they line up with its text. */
    private fun glyphUnits(pdf: Long, row: Row): DoubleArray? {
        if (row.glyphs.isEmpty() || row.glyphs.size != row.text.length) return null
        return PdfCore.withPage(pdf, row.page) { read ->
            val out = DoubleArray(row.glyphs.size * 5)
            row.glyphs.forEachIndexed { i, index ->
                val g = read.glyphs.getOrNull(index) ?: return@forEachIndexed
                val font = read.fonts.getOrNull(g.font)
                out[i * 5] = g.x; out[i * 5 + 1] = g.x + g.dx * g.advance; out[i * 5 + 2] = g.y; out[i * 5 + 3] = g.size
                out[i * 5 + 4] = face(font?.name ?: "", font?.fixedPitch == true).toDouble()
            }
            out
        }
    }

    private val MATH_FONTS = listOf("cmmi", "cmsy", "cmex", "msam", "msbm", "math", "symbol", "txsy", "txmi", "pxmi", "rsfs", "eufm")
    private val STYLED_FONTS = listOf("ital", "oblique", "slant", "bold", "cmbx", "cmti", "cmsl", "medi", "demi", "black", "-it")
    private val MATH_ROMAN_FONTS = listOf("cmr", "txr", "pxr", "lmroman")
    private val MONO_FONTS = listOf("cmtt", "courier", "mono", "typewriter", "consolas", "menlo", "lmtt", "txtt", "inconsolata")

    /** A unit's flag byte: its face (text 1, styled 2, math roman 3, math 4) and 0x10 for a monospaced font. */
    private fun face(name: String, fixedPitch: Boolean): Int {
        val lowered = name.lowercase()
        val face = when {
            lowered.isEmpty() -> 0
            MATH_FONTS.any { it in lowered } -> 4
            STYLED_FONTS.any { it in lowered } -> 2
            MATH_ROMAN_FONTS.any { it in lowered } -> 3
            else -> 1
        }
        return face or if (fixedPitch || MONO_FONTS.any { it in lowered }) 0x10 else 0
    }

    /** One row's units "RLU1": header then five reals a character (unknown geometry has size 0). */
    private fun unitsOf(row: Row): ByteArray {
        val n = row.text.length
        val out = ByteBuffer.allocate(16 + 40 * n).order(ByteOrder.LITTLE_ENDIAN)
        out.putInt(0x31554C52).putInt(0).putInt(n).putInt(5)
        val units = row.units
        for (i in 0 until n) for (k in 0 until 5) out.putDouble(if (units != null && i * 5 + k < units.size) units[i * 5 + k] else 0.0)
        return out.array()
    }

    /** One row's units; null for an unknown record or row. */
    fun units(handle: Long, row: Int): ByteArray? = record(handle)?.rows?.getOrNull(row)?.let(::unitsOf)

    /** [count] rows' units from [first] "RLV1": the range echoed, then each row's units record. */
    fun unitsRange(handle: Long, first: Int, count: Int): ByteArray? {
        val rows = record(handle)?.rows ?: return null
        if (first < 0 || count < 0 || first + count > rows.size) return null
        val parts = (first until first + count).map { unitsOf(rows[it]) }
        val out = ByteBuffer.allocate(12 + parts.sumOf { it.size }).order(ByteOrder.LITTLE_ENDIAN)
        out.putInt(0x31564C52).putInt(first).putInt(count)
        parts.forEach { out.put(it) }
        return out.array()
    }

    // ----- the rules -----

    private val SENTENCE_END = Regex("[.!?][\"'”’)\\]]*\\d*\\s*$")
    private val CLAUSE_END = Regex("[.!?:;][\"'”’)\\]]*\\d*\\s*$")
    private val BACK_MATTER = Regex("^\\s*([0-9A-Z]+[.)]?\\s+)?(references|bibliography|acknowledge?ments?|appendix|appendices|notes|endnotes|supplementary material|literature cited|works cited)\\b", RegexOption.IGNORE_CASE)
    private val PAGE_NUMBER = Regex("^\\s*[-–—]?\\s*((page|p\\.)\\s*)?(\\d{1,4}|[ivxlcdm]{1,7})(\\s*(of|/)\\s*\\d{1,4})?\\s*[-–—]?\\s*$", RegexOption.IGNORE_CASE)
    private val MATH_SIGN = Regex("[=+−×÷±∑∏∫√∞≤≥≈≠∈∂∇→⊂⊆∪∩∀∃α-ωΑ-Ω]")
    private val EQUATION_LABEL = Regex("\\((\\d{1,3})(\\.\\d+)*[a-z]?\\)\\s*$")
    private val WORD = Regex("\\S+")
    private val PROSE = Regex("^[\\p{L}][\\p{L}'’-]*[\\p{L}][.,;:!?)\"”’]*$")

    /** For each word of [text], whether it is a prose word (letters only). */
    private fun proseWords(text: String): List<Boolean> = WORD.findAll(text).map { PROSE.matches(it.value) }.toList()

    /** Whether a row is set in a math face or carries a math sign. */
    private fun isMath(row: Row): Boolean {
        val units = row.units
        val mathFace = units != null && (0 until units.size / 5).any { (units[it * 5 + 4].toInt() and 7) == 4 }
        return mathFace || MATH_SIGN.containsMatchIn(row.text)
    }

    /** Whether a row sits in the outer tenth of its page, top or bottom. */
    private fun nearEdge(row: Row): Boolean = row.pageHeight > 0 && (row.top > row.pageHeight * 0.92 || row.bottom < row.pageHeight * 0.08)

    /** Whether a row stands in the learned margin bands (or, unlearned, at a page edge). */
    private fun inBand(record: Record, index: Int): Boolean {
        val row = record.rows[index]
        if (index in record.bandRows) return true
        if (!record.head.isNaN() && row.bottom >= record.head) return true
        if (!record.foot.isNaN() && row.top <= record.foot) return true
        return record.head.isNaN() && record.foot.isNaN() && nearEdge(row) && row.text.length < 120
    }

    /** The line gap expected after a row of [size], from the spacing reals (size, gap pairs). */
    private fun expectedGap(reals: DoubleArray, size: Double): Double {
        var best = Double.NaN
        var distance = Double.MAX_VALUE
        for (i in 0 until reals.size / 2) if (abs(reals[i * 2] - size) < distance) {
            distance = abs(reals[i * 2] - size); best = reals[i * 2 + 1]
        }
        return if (best.isNaN() || distance > size * 0.2) size * 1.2 else best
    }

    /** A real-valued rule's answer over the rows in [args]; NaN for an unknown record or rule. */
    fun callF64(handle: Long, predicate: Int, args: IntArray, reals: DoubleArray): Double {
        val record = record(handle) ?: return Double.NaN
        val rows = record.rows
        fun row(i: Int) = rows.getOrNull(args.getOrElse(i) { -1 })
        fun yes(value: Boolean) = if (value) 1.0 else 0.0
        val line = row(0)
        return when (predicate) {
            3 -> { // breaks the paragraph under building
                // A line with no paragraph under building opens one.
                val previous = row(args.size - 1)?.takeIf { args.size > 1 } ?: return 1.0
                if (line == null) return Double.NaN
                val gap = previous.bottom - line.top
                yes(abs(line.size - previous.size) > 0.15 * previous.size || line.bold != previous.bold ||
                    (line.page == previous.page && previous.bottom - line.bottom > 1.6 * expectedGap(reals, previous.size)) ||
                    (line.page == previous.page && gap < -previous.size && line.left > previous.right) ||
                    (SENTENCE_END.containsMatchIn(previous.text) && line.left > previous.left + 0.8 * line.size))
            }
            4 -> { // may merge with the line before
                val previous = row(1) ?: return 0.0
                if (line == null) return Double.NaN
                // One row's pitch at most (bottom to bottom, as the paragraph rule measures it): a
                // line a blank line or an entry's spacing further down stands apart.
                yes(line.page == previous.page && abs(line.size - previous.size) <= 0.1 * previous.size &&
                    previous.bottom - line.bottom < 1.5 * line.size && line.left < previous.right && previous.left < line.right)
            }
            6 -> yes(line != null && line.text.length < 80 && BACK_MATTER.containsMatchIn(line.text))
            9 -> yes(line != null && SENTENCE_END.containsMatchIn(line.text))
            10 -> yes(line != null && CLAUSE_END.containsMatchIn(line.text))
            11 -> yes(row(args.size - 1)?.let { SENTENCE_END.containsMatchIn(it.text) } == true)
            16 -> yes(line != null && PAGE_NUMBER.matches(line.text))
            17 -> yes(line != null && inBand(record, args[0]))
            18 -> yes(line != null && inBand(record, args[0]) && (reals.isEmpty() || line.size <= reals[0] * 1.05 || line.text.length < 60))
            19 -> {
                val other = row(1) ?: return Double.NaN
                yes(line != null && line.page == other.page && abs(line.bottom - other.bottom) <= 0.3 * maxOf(line.size, other.size))
            }
            24 -> yes(line != null && isMath(line) && (EQUATION_LABEL.containsMatchIn(line.text) || proseWords(line.text).count { it } <= 2))
            27 -> yes(line != null && isMath(line))
            28 -> line?.let { EQUATION_LABEL.find(it.text)?.groupValues?.get(1)?.toDouble() } ?: -1.0
            29 -> line?.let { proseWords(it.text).count { p -> p }.toDouble() } ?: Double.NaN
            30 -> line?.let { proseWords(it.text).takeWhile { p -> p }.size.toDouble() } ?: Double.NaN
            else -> Double.NaN
        }
    }

    /** An integer rule's answer: the real one truncated, -1 when there is none. */
    fun call(handle: Long, predicate: Int, args: IntArray): Int =
        callF64(handle, predicate, args, DoubleArray(0)).let { if (it.isNaN()) -1 else it.toInt() }

    /** Text with digits taken out, so running heads that carry page numbers match across pages. */
    private fun matter(text: String) = text.replace(Regex("\\d+"), "#").trim().lowercase()

    /** The rows a row-list rule names "RLI1". */
    fun callRows(handle: Long, predicate: Int, args: IntArray): ByteArray? {
        val record = record(handle) ?: return null
        val rows = record.rows
        val answer: List<Int> = when (predicate) {
            21, 23 -> { // running matter; repeated running titles among the headings
                val pageCount = args.getOrElse(0) { 0 }
                val roles = args.drop(1)
                val pagesOf = HashMap<String, MutableSet<Int>>()
                rows.forEachIndexed { i, row -> if (predicate == 23 || nearEdge(row)) pagesOf.getOrPut(matter(row.text)) { HashSet() } += row.page }
                val enough = maxOf(2, pageCount / 3)
                rows.indices.filter { i ->
                    val row = rows[i]
                    val repeated = (pagesOf[matter(row.text)]?.size ?: 0) >= (if (predicate == 23) 2 else enough)
                    if (predicate == 23) roles.getOrNull(i) == 1 && repeated && nearEdge(row)
                    else nearEdge(row) && (repeated || PAGE_NUMBER.matches(row.text))
                }
            }
            22 -> rows.indices.filter { args.getOrNull(it) != 4 && inBand(record, it) }
            25 -> { // the page's rows with each inline tail right after the row it stands level with
                val page = args.toMutableList()
                val tails = page.filter { record.inlineTail.getOrElse(it) { false } }
                val out = page.filterNot { it in tails }.toMutableList()
                for (tail in tails) {
                    val host = out.lastOrNull { rows[it].page == rows[tail].page && abs(rows[it].bottom - rows[tail].bottom) <= 0.3 * rows[it].size && rows[it].right <= rows[tail].left }
                    out.add(if (host == null) out.size else out.indexOf(host) + 1, tail)
                }
                out
            }
            26 -> { // equation clusters kept together, in order of their first row
                val page = args.toList()
                val seen = LinkedHashMap<Int, MutableList<Int>>()
                page.forEachIndexed { i, r -> seen.getOrPut(record.cluster.getOrElse(r) { -1 }.takeIf { it >= 0 } ?: (-1 - i)) { ArrayList() } += r }
                seen.values.flatten()
            }
            else -> return null
        }
        val out = ByteBuffer.allocate(8 + 4 * answer.size).order(ByteOrder.LITTLE_ENDIAN)
        out.putInt(0x31494C52).putInt(answer.size)
        answer.forEach { out.putInt(it) }
        return out.array()
    }

    /**
     * The usual gap from one body line's baseline to the next, per font size "RLS1": the median
     * over adjacent rows of a paragraph role (`codes`: role ordinal, 8 for a reference list) on
     * one page in one column.
     */
    fun spacing(handle: Long, codes: IntArray): ByteArray? {
        val rows = record(handle)?.rows ?: return null
        val gaps = java.util.TreeMap<Double, MutableList<Double>>()
        fun body(i: Int) = codes.getOrNull(i) == 0
        for (i in rows.indices) {
            if (!body(i)) continue
            val a = rows[i]
            // The next body row down the same column, in the same size.
            val below = rows.indices.filter { j ->
                val b = rows[j]
                body(j) && b.page == a.page && b.bottom < a.bottom && abs(a.size - b.size) <= 0.1 && b.left < a.right && a.left < b.right
            }.maxByOrNull { rows[it].bottom } ?: continue
            val gap = a.bottom - rows[below].bottom
            if (gap < 3 * a.size) gaps.getOrPut(Math.round(a.size * 2) / 2.0) { ArrayList() } += gap
        }
        val out = ByteBuffer.allocate(8 + 16 * gaps.size).order(ByteOrder.LITTLE_ENDIAN)
        out.putInt(0x31534C52).putInt(gaps.size)
        for ((size, list) in gaps) out.putDouble(size).putDouble(list.sorted()[list.size / 2])
        return out.array()
    }

    /** The rows of `[pageCount, n, rows…, n, rows…]`, per page. */
    private fun pages(args: IntArray): List<List<Int>> {
        val out = ArrayList<List<Int>>()
        var k = 1
        repeat(args.getOrElse(0) { 0 }) {
            val n = args[k++]
            out += (0 until n).map { args[k++] }
            }
        return out
    }

    /**
     * Learns the paper's margin bands "RLB1": the top rows (and bottom rows) whose text, digits
     * aside, repeats across pages, or that are page numbers, set the head (foot) level; every row
     * gets its reach into the bands.
     */
    fun learnBands(handle: Long, args: IntArray): ByteArray? {
        val record = record(handle) ?: return null
        val rows = record.rows
        val pages = Wire.refusing { pages(args) } ?: return null
        class Candidate(val row: Int, val atHead: Boolean)
        val candidates = ArrayList<Candidate>()
        for (page in pages) {
            if (page.isEmpty()) continue
            candidates += Candidate(page.maxByOrNull { rows[it].top }!!, true)
            candidates += Candidate(page.minByOrNull { rows[it].bottom }!!, false)
        }
        val counts = candidates.groupingBy { matter(rows[it.row].text) to it.atHead }.eachCount()
        val band = candidates.filter { c ->
            val text = rows[c.row].text
            (counts[matter(text) to c.atHead] ?: 0) >= 2 || PAGE_NUMBER.matches(text)
        }
        val heads = band.filter { it.atHead }
        val feet = band.filterNot { it.atHead }
        record.head = heads.minOfOrNull { rows[it.row].bottom } ?: Double.NaN
        record.foot = feet.maxOfOrNull { rows[it.row].top } ?: Double.NaN
        record.bandRows.clear()
        band.forEach { record.bandRows += it.row }
        val out = java.io.ByteArrayOutputStream()
        fun int(v: Int) = out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array())
        fun real(v: Double) = out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(v).array())
        int(0x31424C52); real(record.head); real(record.foot)
        val headPages = heads.map { rows[it.row].page }.distinct()
        val footPages = feet.map { rows[it.row].page }.distinct()
        int(headPages.size); headPages.forEach(::int)
        int(footPages.size); footPages.forEach(::int)
        val bandRows = band.distinctBy { matter(rows[it.row].text) to it.atHead }
        int(bandRows.size)
        for (c in bandRows) {
            val row = rows[c.row]
            val text = row.text.toByteArray(Charsets.UTF_8)
            real(row.top); int(counts[matter(row.text) to c.atHead] ?: 1); int(if (c.atHead) 1 else 0); int(text.size); out.write(text)
        }
        int(rows.size)
        // A band row reaches to the head and foot levels; a side with no band reaches past the
        // page (infinite), so a row of a foot band alone still carries its reach.
        for (i in rows.indices) {
            val inside = i in record.bandRows
            real(if (!inside) Double.NaN else if (record.head.isNaN()) Double.POSITIVE_INFINITY else record.head)
            real(if (!inside) Double.NaN else if (record.foot.isNaN()) Double.NEGATIVE_INFINITY else record.foot)
        }
        return out.toByteArray()
    }

    /**
     * The display pass "RLP1": per row its indent from and width of its column (the rows of its
     * page that overlap it across), whether it is an inline tail (a short row standing level
     * right of another), and the cluster of consecutive display-equation rows it belongs to.
     */
    fun markPieces(handle: Long, args: IntArray, bodySize: Double): ByteArray? {
        val record = record(handle) ?: return null
        val rows = record.rows
        val pages = Wire.refusing { pages(args) } ?: return null
        val indent = DoubleArray(rows.size)
        val width = DoubleArray(rows.size)
        val flags = IntArray(rows.size)
        record.inlineTail = BooleanArray(rows.size)
        record.cluster = IntArray(rows.size) { -1 }
        var clusters = 0
        for (page in pages) {
            for (i in page) {
                val row = rows[i]
                val column = page.filter { rows[it].left < row.right && row.left < rows[it].right }
                val left = column.minOf { rows[it].left }
                val right = column.maxOf { rows[it].right }
                indent[i] = row.left - left
                width[i] = right - left
                // The host ends within a word space or so of the tail, not a column away.
                val host = page.firstOrNull { it != i && abs(rows[it].bottom - row.bottom) <= 0.3 * row.size && rows[it].right <= row.left && row.left - rows[it].right <= row.size }
                if (host != null && row.text.length <= 12) { flags[i] = flags[i] or 1; record.inlineTail[i] = true }
            }
            var open = -1
            for (i in page.sortedByDescending { rows[it].top }) {
                val equation = callF64(handle, 24, intArrayOf(i), DoubleArray(0)) == 1.0
                if (!equation) { open = -1; continue }
                if (open < 0) open = clusters++
                record.cluster[i] = open
                flags[i] = flags[i] or 2
            }
        }
        val out = ByteBuffer.allocate(8 + 40 * rows.size).order(ByteOrder.LITTLE_ENDIAN)
        out.putInt(0x31504C52).putInt(rows.size)
        for (i in rows.indices) out.putDouble(indent[i]).putDouble(width[i]).putInt(flags[i]).putInt(record.cluster[i]).putInt(0).putInt(0).putLong(0)
        return out.array()
    }
}
