package com.bradania.zotero.reading

import com.bradania.zotero.core.CoreArtifact
import com.bradania.zotero.core.CoreEmbeddedStructure
import com.bradania.zotero.core.CoreLines
import com.bradania.zotero.pdf.ReadingLine
import com.bradania.zotero.reading.citation.CitationMention
import com.bradania.zotero.text.CjkText

/**
 * The key with the largest count. Ties break to the LARGER key deterministically.
 *
 * @return the key that appears most often in this map, or null if the map is empty
 * @receiver each candidate value and its occurrence count
 */
internal fun <K : Comparable<K>> Map<K, Int>.keyWithLargestValue(): K? =
    entries.maxWithOrNull(compareBy({ it.value }, { it.key }))?.key

/**
 * Reads a paper's structure from its scanned lines: the passes of the Estimator*.kt files run in
 * turn over the pages, and the lines come out as blocks (paragraphs, headings, captions,
 * equations, references, running matter), an outline and citation mentions.
 */
class DocumentStructureEstimator(
    val joiner: LineJoiner,
    val debugLog: ((String) -> Unit)? = null,
) {
    /** The core's line rules over the lines of the pass that runs now. */
    lateinit var lineRules: LineRules
        private set

    /** One text line of a page, y growing upward; the passes write their marks onto it. */
    class Line(
        val text: String,
        val pageIndex: Int,
        val pageHeight: Float,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val fontSize: Float,
        val fontName: String = "",
        val isBold: Boolean = false,
        val startCharIndex: Int = -1,
        val joinsNext: Boolean = false,
        val mathFontRatio: Float = 0f,
        val significantSizes: Set<Float> = emptySet(),
        val mathRuns: List<InlineMathRules.Run> = emptyList(),
        var scriptRuns: List<InlineScriptRules.Run> = emptyList(),
        val baseline: Float? = null,
        val pdfInserted: List<Int> = emptyList(),
        val pdfOmitted: List<Int> = emptyList(),
        val labelFace: FaceClass = FaceClass.UNKNOWN,
        val endFace: FaceClass = FaceClass.UNKNOWN,
        val faceRuns: List<FaceRun> = emptyList(),
        val artifact: CoreArtifact.Kind? = null,
        val sideways: Boolean = false,
        val units: LineUnits? = null,
    ) {
        val width: Float get() = right - left
        val centerX: Float get() = (left + right) / 2f
        val centerY: Float get() = (top + bottom) / 2f

        // Written by the display pass (LineRules.markPieces).
        var columnWidth = 0f
        var columnIndent = 0f
        var isInlineTail = false
        var equationCluster: Int? = null
        var stackedRow: Int? = null
        var ownerRow: Int? = null
        var verbatimRun: Long? = null

        // Written by the band pass (LineRules.learnBands).
        var bandReach: BandReach? = null

        /** The line's row in the core's line table; -1 when it has none. */
        var tableRow = -1

        // Written by the profile and the anchor passes.
        var styleRole: StyleRole? = null
        var startsEntry = false
        var anchorDepth: Int? = null
        var anchorPromoted = false

        /** The page character index of the text offset [offset]. */
        fun pdfIndex(offset: Int): Int = LinePdfMap.startIndex(startCharIndex, offset, pdfInserted, pdfOmitted)

        companion object {
            /** The estimator line of a scanned line on [page], with the core's [units] when it has them. */
            fun fromScan(line: ReadingLine, page: Int, pageHeight: Float, units: LineUnits?): Line {
                val rect = line.rect
                return Line(
                    text = line.text,
                    pageIndex = page,
                    pageHeight = pageHeight,
                    left = minOf(rect.left, rect.right),
                    top = maxOf(rect.top, rect.bottom),
                    right = maxOf(rect.left, rect.right),
                    bottom = minOf(rect.top, rect.bottom),
                    fontSize = line.estimatorFontSize,
                    fontName = line.fontName,
                    isBold = line.isBold,
                    startCharIndex = line.startCharIndex,
                    joinsNext = line.joinsNext,
                    mathFontRatio = line.mathFontRatio,
                    significantSizes = line.significantSizes,
                    // Math runs are boxed on the 1-based page, as every quad is.
                    mathRuns = line.mathRuns.map {
                        InlineMathRules.Run(it.textOffset, it.length, Quad(page + 1, it.left, it.top, it.right, it.bottom))
                    },
                    // The units measure the glued separators, so the runs are read again with them.
                    scriptRuns = line.scripts?.runs(line.text, units) ?: line.scriptRuns,
                    baseline = line.baseline,
                    pdfInserted = line.pdfInserted,
                    pdfOmitted = line.pdfOmitted,
                    labelFace = line.labelFace,
                    endFace = line.endFace,
                    faceRuns = line.faceRuns,
                    artifact = line.artifact,
                    sideways = line.turned,
                    units = units,
                )
            }
        }
    }

    /** Tuned word lists. */
    object Tuning {
        /** Surname particles written lower case at the start of a name. */
        val NAME_PARTICLES = setOf(
            "van", "von", "de", "der", "den", "di", "da", "del", "della", "des", "du", "la", "le",
            "ter", "ten", "dos", "das", "do", "al", "el", "bin", "ibn", "zu", "af", "av",
        )
    }

    /** What a line is read as. The core reads the ordinals, so the order is fixed. */
    enum class LineRole { PARAGRAPH, HEADING, CAPTION, EQUATION, HEADER_FOOTER }

    /** What a block is; [wire] is its name in the AST. */
    enum class BlockKind(val wire: String) {
        PARAGRAPH("paragraph"),
        HEADING("heading"),
        CAPTION("caption"),
        FIGURE("figure"),
        TABLE("table"),
        REFERENCE("reference"),
        EQUATION("equation"),
        HEADER_FOOTER("headerFooter"),
        UNKNOWN("unknown"),
    }

    /** A box on a 1-based [page], y growing upward. */
    data class Quad(val page: Int, val left: Float, val top: Float, val right: Float, val bottom: Float)

    /** Where one of a block's lines stands on its page and in the block's text. */
    data class BlockLine(
        val pageIndex: Int,
        val pdfStartIndex: Int,
        val utf16Length: Int,
        val blockTextOffset: Int,
        val fontSize: Float? = null,
        val legacyTail: String? = null,
        val legacyEdits: List<LineJoinBasis.Edit>? = null,
        val insertedSpaces: List<Int>? = null,
        val omittedCharacters: List<Int>? = null,
    )

    /** One block of the paper, with its text, its line boxes and where its lines stand. */
    class Block(
        val id: String,
        val kind: BlockKind,
        val text: String?,
        val quads: List<Quad>,
        val sectionId: String?,
        val readingOrder: Int,
        val lineMap: List<BlockLine>,
        val captionBlockId: String? = null,
        val inlineMath: List<InlineMathRules.Span>? = null,
        val scripts: List<InlineScriptRules.BlockRun>? = null,
    ) {
        /** The outline level of an anchored heading. */
        var headingLevel: Int? = null

        /** Set on a reference block that carries on the entry above it. */
        var continuesEntry: Boolean? = null

        /** This block under another id or with other text, everything else kept. */
        fun copying(id: String = this.id, text: String? = this.text): Block =
            Block(id, kind, text, quads, sectionId, readingOrder, lineMap, captionBlockId, inlineMath, scripts).also {
                it.headingLevel = headingLevel
                it.continuesEntry = continuesEntry
            }
    }

    /** A mention in page text, as a character range on a 0-based page, that names a block. */
    data class Mention(
        val pageIndex: Int,
        val start: Int,
        val length: Int,
        val label: String,
        val targetBlockId: String,
        val kind: CitationMention.Kind = CitationMention.Kind.CAPTION,
    )

    /** One heading of the outline and the headings under it. */
    class OutlineNode(
        val id: String,
        val title: String,
        var level: Int,
        val destinationPage: Int,
        val destinationX: Float,
        val destinationY: Float,
        val children: MutableList<OutlineNode>,
        val blockIds: List<String>,
    )

    /** What the estimator read from a paper. */
    class Result(
        val blocks: List<Block>,
        val outline: List<OutlineNode>,
        val mentions: List<Mention>,
        val bodySize: Float,
        val profile: DocumentProfile,
        val linkedMarkers: List<LinkedMarker>,
    )

    /**
     * Reads the structure of [pages] (one list of scanned lines per page): overlaid copies go,
     * the core marks the pieces and learns the margin bands, the document is profiled, each page
     * is put in reading order, each line gets its role, the embedded anchors and the reference
     * list are applied, and the lines are assembled into blocks, outline and mentions. Null when
     * the pages hold no line. [settled] is the core's line table of the scan, [embedded] the
     * file's own structure.
     */
    fun estimate(
        pages: List<List<Line>>,
        facts: ProfileFacts,
        embedded: CoreEmbeddedStructure?,
        settled: CoreLines?,
    ): Result? {
        val scanned = removeOverlaidDuplicateLines(pages).map { InlineScriptRules.keepingFragmentsMidRow(it) }
        val all = scanned.flatten()
        if (all.isEmpty()) return null
        val bodySize = paperBodyFontSize(all)
        // The first rules serve the passes that mark the scanned lines; the rows spacing and the
        // running matter are read over the lines in reading order, so the rules are opened again
        // on those, with what the first passes marked.
        val marking = LineRules.open(all, settled)
        val lines: List<Line>
        val profile: DocumentProfile
        try {
            lineRules = marking
            marking.markPieces(scanned, bodySize)
            val columns = scanned.map { columnReading(it) }
            profile = DocumentProfile.make(scanned, bodySize, facts, columns, marking)
            applyingStyleRoles(profile.styles, scanned)
            val twoColumns = isTwoColumnDocument(scanned, columns)
            lines = scanned.flatMap { page ->
                marking.equationClusterOrder(marking.inlineTailOrder(reorderForColumns(page, twoColumns)))
            }
        } finally {
            marking.close()
        }
        lineRules = LineRules.open(lines, settled)
        try {
            val roles = roles(lines, profile.styles, bodySize, scanned.size)
            embedded?.let { applyingAnchors(it, lines, roles) }
            val references = referenceList(lines, roles, bodySize)
            // A body line that opens or closes a reference list is its heading.
            for (index in references.promoted) roles[index] = LineRole.HEADING
            val (blocks, outline) = buildBlocksAndOutline(lines, roles, references)
            debugLog?.invoke("estimated ${blocks.size} blocks of ${lines.size} lines, body size $bodySize")
            return Result(
                blocks,
                outline,
                buildCitationMentions(lines, roles, blocks),
                bodySize,
                profile,
                linkedMarkers(embedded, lines, blocks),
            )
        } finally {
            lineRules.close()
        }
    }

    /**
     * Each line's role: running matter from its artifact, its side, its style or the margin
     * bands; captions by their label; equations by the core's display rule; headings by their
     * style; everything else a paragraph. The core then takes the band text, the running matter
     * and the running titles repeated as headings.
     */
    private fun roles(
        lines: List<Line>,
        styles: StyleTable,
        bodySize: Float,
        pageCount: Int,
    ): MutableList<LineRole> {
        val roles = lines.mapIndexedTo(ArrayList(lines.size)) { index, line ->
            val text = line.text.trim()
            when {
                isMarkedRunningMatter(line) || line.sideways || line.styleRole == StyleRole.RUNNING_MATTER ||
                    lineRules.isPageNumberLine(line) && lineRules.isTakenByMarginBand(line, bodySize) ->
                    LineRole.HEADER_FOOTER
                CaptionLabel.isCaption(text) && !isTOCLeaderLine(text) -> LineRole.CAPTION
                isEquationLine(line, lines.getOrNull(index - 1)) -> LineRole.EQUATION
                styles.isHeadingStyle(line) && text.length <= HEADING_MAX_LENGTH && !isTOCLeaderLine(text) ->
                    LineRole.HEADING
                else -> LineRole.PARAGRAPH
            }
        }
        for (row in lineRules.textInMarginBand(lines, roles)) roles[row] = LineRole.HEADER_FOOTER
        for (row in lineRules.runningMatter(lines, roles, pageCount)) roles[row] = LineRole.HEADER_FOOTER
        for (row in lineRules.repeatedRunningTitles(lines, roles, pageCount)) roles[row] = LineRole.HEADER_FOOTER
        return roles
    }

    /**
     * A display equation, a labelled line of mathematics with no prose before it, or a lone
     * equation number standing level with the line before it.
     */
    private fun isEquationLine(line: Line, previous: Line?): Boolean {
        if (line.equationCluster != null || lineRules.isDisplayEquation(line)) return true
        if (lineRules.equationLabel(line) != null && lineRules.hasMathWitness(line) &&
            lineRules.leadingProseWords(line) == 0
        ) return true
        return previous != null && EQUATION_NUMBER.matches(line.text.trim()) && lineRules.standsLevel(line, previous) &&
            lineRules.hasMathWitness(previous)
    }

    companion object {
        /** Longer lines are never headings. */
        private const val HEADING_MAX_LENGTH = 160

        /** Signs that only mathematics sets. */
        val MATH_SYMBOLS: Set<Char> = "=+<>±∓×÷·∗∘−∑∏∫∮√∞∝∂∇∆≤≥≪≫≈≃≅≡≠∼∈∉∋⊂⊃⊆⊇∪∩∧∨¬∀∃→←↔⇒⇐⇔↦⊕⊗⊥∥⟨⟩′″"
            .toSet()

        /** An equation number at the end of a line: "(3)", "(2.1)", "(4a)". */
        val EQUATION_NUMBER = Regex("""\(\s*[0-9]{1,3}(?:\.[0-9]{1,3})?[a-z]?\s*\)\s*$""")

        /** A printed section number opening a heading: "3 Methods", "2.1. Data". */
        private val HEADING_NUMBER = Regex("""^\s*([0-9]{1,2}(?:\.[0-9]{1,2}){0,4})\.?\s+\p{Lu}""")

        /** A row of leader dots running to a page number. */
        private val TOC_LEADER = Regex("""(?:[.·…]\s*){4,}\S{0,4}[0-9ivxlcdm]+\s*$""", RegexOption.IGNORE_CASE)

        /** A line numbered or keyed as pseudo-code is: "3: x ← 0", "for i = 1 to n do". */
        private val PSEUDO_CODE = Regex(
            """^\s*(?:[0-9]{1,3}:|(?:if|else|elif|for|foreach|while|do|repeat|until|return|end|function|procedure|input|output|require|ensure|then|break|continue)\b)|←|:=""",
            RegexOption.IGNORE_CASE,
        )

        /** A key for a character on a page; null when the index is not a position. */
        fun charKey(page: Int, index: Int): Long? =
            if (page < 0 || index < 0) null else (page.toLong() shl 32) or index.toLong()

        /** Whether the code point is of a CJK script. */
        fun isCJK(codePoint: Int): Boolean = CjkText.isCjk(codePoint)

        /** Whether the code point is written right to left. */
        fun isRTL(codePoint: Int): Boolean = when (Character.getDirectionality(codePoint)) {
            Character.DIRECTIONALITY_RIGHT_TO_LEFT, Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> true
            else -> false
        }

        /** Whether the lines hold more right-to-left letters than left-to-right ones. */
        fun isRTLDominant(lines: List<Line>): Boolean {
            var rtl = 0
            var ltr = 0
            for (line in lines) {
                line.text.codePoints().forEach {
                    if (isRTL(it)) rtl++
                    else if (Character.getDirectionality(it) == Character.DIRECTIONALITY_LEFT_TO_RIGHT) ltr++
                }
            }
            return rtl > ltr
        }

        /** What stands between two joined line texts: nothing between CJK text, else a space. */
        fun joinSeparator(before: String, after: String): String {
            if (before.isEmpty() || after.isEmpty()) return ""
            if (before.last().isWhitespace() || after.first().isWhitespace()) return ""
            return if (isCJK(before.codePointBefore(before.length)) && isCJK(after.codePointAt(0))) "" else " "
        }

        /** The font size most of the lines' characters are set in; 0 with no lines. */
        fun dominantFontSize(lines: List<Line>): Float =
            lines.groupingBy { it.fontSize }.fold(0) { count, line -> count + maxOf(line.text.length, 1) }
                .keyWithLargestValue() ?: 0f

        /** The paper's body size: the size most of its upright prose is set in. */
        fun paperBodyFontSize(lines: List<Line>): Float =
            dominantFontSize(lines.filter { !it.sideways && proseWordCount(it.text) > 0 }.ifEmpty { lines })

        /** The depth of the section number opening a heading ("2.1 Data" is 2), or null. */
        fun numberedHeadingDepth(text: String): Int? =
            HEADING_NUMBER.find(CaptionLabel.spaced(text))?.groupValues?.get(1)?.split('.')?.size

        /** The number of prose words in the text. */
        fun proseWordCount(text: String): Int = InlineScriptRules.proseWordCount(text)

        /** Whether the line is a contents row: leader dots running to a page number. */
        fun isTOCLeaderLine(text: String): Boolean = TOC_LEADER.containsMatchIn(text)

        /** Whether the line reads as pseudo-code. */
        fun isPseudoCodeLine(text: String): Boolean = PSEUDO_CODE.containsMatchIn(text)

        /**
         * The line from its caption label on, when stray tokens (panel letters, axis ticks) were
         * read in front of the label: text, start, left edge and the per-character records move
         * with the cut.
         */
        fun trimStrayCaptionPrefix(line: Line): Line {
            val cut = CaptionLabel.strayCaptionPrefixEnd(line.text)?.takeIf { it in 1 until line.text.length } ?: return line
            val (inserted, omitted) = LinePdfMap.cut(cut, line.pdfInserted, line.pdfOmitted)
            val units = line.units?.dropFirst(cut)
            // The left edge comes from the first kept unit, else from the share of text cut.
            val left = line.units?.takeIf { it.isKnown(cut) }?.x0(cut)
                ?: (line.left + line.width * cut / line.text.length)
            return Line(
                text = line.text.substring(cut),
                pageIndex = line.pageIndex,
                pageHeight = line.pageHeight,
                left = left,
                top = line.top,
                right = line.right,
                bottom = line.bottom,
                fontSize = line.fontSize,
                fontName = line.fontName,
                isBold = line.isBold,
                startCharIndex = if (line.startCharIndex < 0) -1 else line.pdfIndex(cut),
                joinsNext = line.joinsNext,
                mathFontRatio = line.mathFontRatio,
                significantSizes = line.significantSizes,
                mathRuns = line.mathRuns.filter { it.textOffset >= cut }.map { it.copy(textOffset = it.textOffset - cut) },
                scriptRuns = line.scriptRuns.filter { it.textOffset >= cut }.map { it.copy(textOffset = it.textOffset - cut) },
                baseline = line.baseline,
                pdfInserted = inserted,
                pdfOmitted = omitted,
                labelFace = FaceRun.faceFrom(line.faceRuns, line.text, cut) ?: line.labelFace,
                endFace = line.endFace,
                faceRuns = FaceRun.cut(line.faceRuns, cut),
                artifact = line.artifact,
                sideways = line.sideways,
                units = units,
            )
        }
    }
}
