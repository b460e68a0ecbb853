package com.bradania.zotero.reading

import com.bradania.zotero.core.CoreLines
import java.io.Closeable
import java.util.IdentityHashMap

/**
 * One open of the core's line rules: the lines are shipped across once, and each rule's
 * answers are read back keyed to the `Line` objects the caller handed in.
 */
class LineRules private constructor(
    private val lines: CoreLines,
    private val rows: IdentityHashMap<DocumentStructureEstimator.Line, Int>,
    private val order: List<DocumentStructureEstimator.Line>,
) : Closeable {

    /**
     * The lookup is by identity, so an equal but distinct `Line` object is rejected here just as a
     * foreign one is.
     */
    private fun rowOf(line: DocumentStructureEstimator.Line): Int = rows[line]
        ?: throw IllegalArgumentException("a line the line rules were not opened on: \"${line.text.take(40)}\"")

    private fun rowsOf(
        line: DocumentStructureEstimator.Line,
        paragraph: List<DocumentStructureEstimator.Line>,
    ): IntArray {
        // Row 0 is the line judged and the paragraph's rows follow. A three-line paragraph gives
        // four rows.
        val out = IntArray(paragraph.size + 1)
        out[0] = rowOf(line)
        for (i in paragraph.indices) out[i + 1] = rowOf(paragraph[i])
        return out
    }

    private fun ask(predicate: Int, args: IntArray, reals: DoubleArray = NO_REALS): Double {
        val verdict = lines.callF64(predicate, args, reals)
        // A NaN answer means the core gave no answer. It fails here rather than being read as
        // false.
        check(!verdict.isNaN()) { "the core did not answer rule $predicate for ${args.size} rows" }
        return verdict
    }

    /**
     * Any nonzero answer counts as yes, negative ones included.
     */
    private fun yes(predicate: Int, args: IntArray, reals: DoubleArray = NO_REALS): Boolean = ask(predicate, args, reals) != 0.0

    /** Whether this line breaks the paragraph under building, judged with the row spacing. */
    fun breaksParagraph(
        line: DocumentStructureEstimator.Line,
        paragraph: List<DocumentStructureEstimator.Line>,
        spacing: RowSpacing,
    ): Boolean = yes(Predicate.BREAKS_PARAGRAPH, rowsOf(line, paragraph), spacing.reals)

    /** Whether this line may merge with the line before it; -1 stands for no previous line. */
    fun canMerge(line: DocumentStructureEstimator.Line, previous: DocumentStructureEstimator.Line?): Boolean =
        yes(Predicate.CAN_MERGE, intArrayOf(rowOf(line), previous?.let(::rowOf) ?: -1))

    /** Whether this line opens a back-matter section. */
    fun opensBackMatterSection(line: DocumentStructureEstimator.Line, paragraph: List<DocumentStructureEstimator.Line>): Boolean = yes(Predicate.OPENS_BACK_MATTER_SECTION, rowsOf(line, paragraph))

    /** Whether a paragraph's text ends a sentence — read on its last row. */
    fun lastRowEndsSentence(paragraph: List<DocumentStructureEstimator.Line>): Boolean {
        val out = IntArray(paragraph.size)
        for (i in paragraph.indices) out[i] = rowOf(paragraph[i])
        return yes(Predicate.LAST_ROW_ENDS_SENTENCE, out)
    }

    /** Whether this line's text ends a sentence. */
    fun endsSentence(line: DocumentStructureEstimator.Line): Boolean = yes(Predicate.ENDS_SENTENCE, intArrayOf(rowOf(line)))

    /** Whether this line's text closes a sentence. */
    fun closesSentence(line: DocumentStructureEstimator.Line): Boolean = yes(Predicate.CLOSES_SENTENCE, intArrayOf(rowOf(line)))

    /** Whether these are the same lines the rules were opened on, in the same order. */
    private fun followsOpenedOrder(lines: List<DocumentStructureEstimator.Line>): Boolean = lines.size == order.size &&
        lines.indices.all { lines[it] === order[it] }

    /**
     * The row spacing of the lines the rules were opened on, read by the core from each
     * line's role and whether it stands in a reference list.
     */
    fun spacing(
        lines: List<DocumentStructureEstimator.Line>,
        roles: List<DocumentStructureEstimator.LineRole>,
        inReferenceList: List<Boolean>,
    ): RowSpacing {
        // The spacing codes are built per row, so they need the opened lines, the same objects in
        // the same order.
        require(followsOpenedOrder(lines)) {
            "the row spacing is read over the lines the rules were opened on"
        }
        // The role's ordinal, with bit 8 set for a line in a reference list.
        val codes = IntArray(lines.size) { row ->
            roles[row].ordinal or if (inReferenceList[row]) 8 else 0
        }
        // The result wraps the core's arrays, which `breaksParagraph` later passes back as its
        // reals.
        return RowSpacing(checkNotNull(this.lines.spacing(codes)) { "the core did not read the row spacing" })
    }

    /** Whether this line is a page number. */
    fun isPageNumberLine(line: DocumentStructureEstimator.Line): Boolean = yes(Predicate.IS_PAGE_NUMBER_LINE, intArrayOf(rowOf(line)))

    /** Whether this line stands in a margin band. */
    fun isInMarginBand(line: DocumentStructureEstimator.Line): Boolean = yes(Predicate.IS_IN_MARGIN_BAND, intArrayOf(rowOf(line)))

    /** Whether a margin band takes this line, judged against the body text size. */
    fun isTakenByMarginBand(line: DocumentStructureEstimator.Line, bodySize: Float): Boolean = yes(Predicate.IS_TAKEN_BY_MARGIN_BAND, intArrayOf(rowOf(line)), doubleArrayOf(bodySize.toDouble()))

    /** Whether this line stands level with another. */
    fun standsLevel(line: DocumentStructureEstimator.Line, text: DocumentStructureEstimator.Line): Boolean = yes(
        Predicate.STANDS_LEVEL,
        intArrayOf(rowOf(line), rowOf(text)),
    )

    private fun codes(
        lines: List<DocumentStructureEstimator.Line>,
        roles: List<DocumentStructureEstimator.LineRole>,
        pageCount: Int? = null,
    ): IntArray {
        // The role codes are indexed by row, so they are only meaningful over the exact opened
        // lines in their opened order.
        require(followsOpenedOrder(lines)) { "the margin band's rules over the paper read the lines the rules were opened on" }
        // With a page count, slot 0 holds it and the roles shift up one. Five lines and 12 pages
        // give [12, r0, r1, r2, r3, r4].
        val offset = if (pageCount == null) 0 else 1
        return IntArray(lines.size + offset).also { codes ->
            if (pageCount != null) codes[0] = pageCount
            for (row in lines.indices) codes[row + offset] = roles[row].ordinal
        }
    }

    /**
     * The error message counts all opened lines, whatever `args` held.
     */
    private fun rows(predicate: Int, args: IntArray): List<Int> = checkNotNull(lines.callRows(predicate, args)) {
        "the core did not answer rule $predicate for ${order.size} lines"
    }.toList()

    /** The rows whose text sits in the paper's margin bands. */
    fun textInMarginBand(
        lines: List<DocumentStructureEstimator.Line>,
        roles: List<DocumentStructureEstimator.LineRole>,
    ): List<Int> = rows(Predicate.TEXT_IN_MARGIN_BAND, codes(lines, roles))

    /** The rows of running matter among the lines, given the paper's page count. */
    fun runningMatter(
        lines: List<DocumentStructureEstimator.Line>,
        roles: List<DocumentStructureEstimator.LineRole>,
        pageCount: Int,
    ): List<Int> = rows(Predicate.RUNNING_MATTER, codes(lines, roles, pageCount))

    /** The rows of running titles repeated across the paper's pages. */
    fun repeatedRunningTitles(
        lines: List<DocumentStructureEstimator.Line>,
        roles: List<DocumentStructureEstimator.LineRole>,
        pageCount: Int,
    ): List<Int> = rows(Predicate.DEMOTE_REPEATED_RUNNING_TITLES, codes(lines, roles, pageCount))

    /**
     * Learn a paper's margin bands in the core: [pages] are the paper's lines, one list per
     * page; the bands, the pages that carry them and their rows are read back, and each
     * line's band reach is set on it.
     */
    fun learnBands(pages: List<List<DocumentStructureEstimator.Line>>): MarginBands {
        val raw = checkNotNull(lines.learnBands(CoreLines.pagesArgs(pages) { rowOf(it) })) {
            "the core did not learn the margin bands of ${pages.size} pages"
        }
        // Index i in the core's arrays is row i, which is `order[i]`. A length mismatch means the
        // arrays belong to other lines.
        check(raw.reachHead.size == order.size) { "the core's lines are not the estimator's" }
        // Every line's band reach is set, null where the core gives none.
        order.forEachIndexed { i, line ->
            line.bandReach = raw.reachHead[i].takeIf { !it.isNaN() }?.let { BandReach(it.toFloat(), raw.reachFoot[i].toFloat()) }
        }
        return MarginBands(
            raw.head?.toFloat(),
            raw.foot?.toFloat(),
            raw.headPages.toCollection(mutableSetOf()),
            raw.footPages.toCollection(mutableSetOf()),
            raw.rows.map { MarginBands.Row(it.top.toFloat(), it.pages, it.text, it.atHead) },
        )
    }

    /**
     * The core's display pass over a paper's pages: each line's column measures and piece
     * marks are written back onto it.
     */
    fun markPieces(pages: List<List<DocumentStructureEstimator.Line>>, bodySize: Float) {
        val pieces = checkNotNull(lines.markPieces(CoreLines.pagesArgs(pages) { rowOf(it) }, bodySize.toDouble())) {
            "the core did not run the display pass on ${pages.size} pages"
        }
        // Every opened line is overwritten, including lines on pages that were not passed in.
        check(pieces.count == order.size) { "the core's lines are not the estimator's" }
        order.forEachIndexed { i, line ->
            val bits = pieces.flags[i]
            line.columnIndent = pieces.indent[i].toFloat()
            line.columnWidth = pieces.width[i].toFloat()
            line.isInlineTail = (bits and 1) != 0
            // Each of the bits 2, 4, 8 and 0x10 gates its own field, and a clear bit leaves that
            // field null whatever the array holds. Indent and width are always written.
            line.equationCluster = pieces.cluster[i].takeIf { (bits and 2) != 0 }
            line.stackedRow = pieces.stacked[i].takeIf { (bits and 4) != 0 }
            line.ownerRow = pieces.owner[i].takeIf { (bits and 8) != 0 }
            line.verbatimRun = pieces.verbatim[i].takeIf { (bits and 0x10) != 0 }
        }
    }

    /** The page's lines in the order the core's rule gives them. */
    private fun ordered(predicate: Int, page: List<DocumentStructureEstimator.Line>): List<DocumentStructureEstimator.Line> {
        val ordering = checkNotNull(lines.callRows(predicate, IntArray(page.size) { rowOf(page[it]) })) {
            "the core did not answer rule $predicate for ${page.size} lines"
        }
        // The size check catches a dropped or duplicated row before any line is mapped.
        check(ordering.size == page.size) { "the core's order of ${page.size} lines has ${ordering.size}" }
        // The core answers with rows of the opened order, not positions within the page, so each
        // answer is mapped through `order`. A page built from rows 7, 8 and 9 comes back as, say,
        // [9, 7, 8].
        return ordering.map { order[it] }
    }

    /** The page's lines ordered with their inline tails attached. */
    fun inlineTailOrder(page: List<DocumentStructureEstimator.Line>): List<DocumentStructureEstimator.Line> = ordered(Predicate.ATTACH_INLINE_TAILS, page)

    /** The page's lines ordered by equation cluster. */
    fun equationClusterOrder(page: List<DocumentStructureEstimator.Line>): List<DocumentStructureEstimator.Line> = ordered(Predicate.GROUP_EQUATION_CLUSTERS, page)

    /** Whether this line is a display equation. */
    fun isDisplayEquation(line: DocumentStructureEstimator.Line): Boolean = yes(Predicate.IS_DISPLAY_EQUATION, intArrayOf(rowOf(line)))

    /** Whether this line carries a sign of mathematics. */
    fun hasMathWitness(line: DocumentStructureEstimator.Line): Boolean = yes(Predicate.HAS_MATH_WITNESS, intArrayOf(rowOf(line)))

    /** The line's equation label; null on a line that carries no label. */
    fun equationLabel(line: DocumentStructureEstimator.Line): Int? = ask(Predicate.EQUATION_LABEL, intArrayOf(rowOf(line)))
        .toInt().takeIf { it >= 0 }

    /** The number of prose words on this line. */
    fun proseWordCount(line: DocumentStructureEstimator.Line): Int = ask(Predicate.PROSE_WORD_COUNT, intArrayOf(rowOf(line))).toInt()

    /** The number of prose words leading this line. */
    fun leadingProseWords(line: DocumentStructureEstimator.Line): Int = ask(Predicate.LEADING_PROSE_WORDS, intArrayOf(rowOf(line))).toInt()

    /**
     * This closes the core's line table that the rules hold.
     */
    override fun close() = lines.close()

    /** The rule numbers the core answers to. */
    object Predicate {
        // The core selects its rule by these numbers, so the values must match it exactly. Their
        // order here carries no meaning.
        const val BREAKS_PARAGRAPH = 3
        const val CAN_MERGE = 4
        const val OPENS_BACK_MATTER_SECTION = 6
        const val LAST_ROW_ENDS_SENTENCE = 11
        const val ENDS_SENTENCE = 9
        const val CLOSES_SENTENCE = 10
        const val IS_PAGE_NUMBER_LINE = 16
        const val IS_IN_MARGIN_BAND = 17
        const val IS_TAKEN_BY_MARGIN_BAND = 18
        const val STANDS_LEVEL = 19
        const val RUNNING_MATTER = 21
        const val TEXT_IN_MARGIN_BAND = 22
        const val DEMOTE_REPEATED_RUNNING_TITLES = 23
        const val IS_DISPLAY_EQUATION = 24
        const val ATTACH_INLINE_TAILS = 25
        const val GROUP_EQUATION_CLUSTERS = 26
        const val HAS_MATH_WITNESS = 27
        const val EQUATION_LABEL = 28
        const val PROSE_WORD_COUNT = 29
        const val LEADING_PROSE_WORDS = 30
    }

    companion object {
        /**
         * This is one shared empty array, used for rules that take no real arguments.
         */
        private val NO_REALS = DoubleArray(0)

        /**
         * Opens the line rules over a paper's lines — one shipment, then only calls. Fails
         * when the core refuses the lines.
         */
        fun open(lines: List<DocumentStructureEstimator.Line>, source: CoreLines?): LineRules {
            // The lines are encoded once here, and every later call passes only row indices.
            val restated = CoreLines.restate(source, ReadingLineTable.encodeEstimatorLines(lines))
                ?: error("the core refused the estimator's lines (${lines.size})")
            // A `Line` object listed twice keeps only its later index.
            val rows = IdentityHashMap<DocumentStructureEstimator.Line, Int>(lines.size * 2)
            for (i in lines.indices) rows[lines[i]] = i
            return LineRules(restated, rows, lines)
        }
    }
}
