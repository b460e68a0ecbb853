package com.bradania.zotero.reading

import com.bradania.zotero.reading.DocumentStructureEstimator.Block
import com.bradania.zotero.reading.DocumentStructureEstimator.BlockLine
import com.bradania.zotero.reading.DocumentStructureEstimator.Line
import com.bradania.zotero.reading.DocumentStructureEstimator.LineRole
import com.bradania.zotero.reading.DocumentStructureEstimator.OutlineNode
import com.bradania.zotero.reading.DocumentStructureEstimator.Quad
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

const val CAPTION_NEXT_COLUMN_MIN_WORDS = 3
const val CAPTION_NEXT_COLUMN_ROW_SLACK = 0.35f

// A row that is nothing but a section number ("2", "3.1.", "4.2 |").
private val BARE_SECTION_NUMBER = Regex("""^\d{1,2}(?:\.\d{1,2}){0,3}\.?\s*\|?$""")

// A label word followed by whitespace or a digit, not glued to preceding letters.
private val LABEL_WORD_IN_SENTENCE = Regex(
    """(?<![A-Za-z])(?:[Ff]igure|[Ff]ig\.|FIGURE|[Tt]able|TABLE|[Tt]ab\.|[Aa]lgorithm|[Ss]cheme|SCHEME)(?=[\t\n\f\r\p{Z}]|[0-9])""",
)

// Qualifiers that put a label onto a different caption scheme ("Supplementary Table 3"). When the
// previous row ends with one, a label on the next row continues that reference.
val LABEL_QUALIFIERS = listOf("supplementary", "extended data", "source data", "supplemental", "appendix")

internal fun DocumentStructureEstimator.scripts(
    buffer: List<Line>,
    joined: JoinedLines,
): List<InlineScriptRules.BlockRun>? = InlineScriptRules.blockRuns(buffer) { joined }

fun DocumentStructureEstimator.lineMap(
    buffer: List<Line>,
    joined: JoinedLines,
    shippedRecords: Boolean = true,
): List<BlockLine> {
    // Without shipped records, legacy tails and edits are null for every row.
    val records = if (shippedRecords) joiner.shippedRecords(buffer, joined) else null
    return buffer.mapIndexed { i, line ->
        BlockLine(
            line.pageIndex,
            line.startCharIndex,
            joined.lineTexts[i].length,
            joined.offsets[i],
            line.fontSize.takeIf { it > 0 },
            records?.get(i)?.legacyTail,
            records?.get(i)?.edits?.takeIf { it.isNotEmpty() },
            line.pdfInserted.takeIf { it.isNotEmpty() },
            // Only the block's last row can keep its end hyphen.
            omittedCharacters(line, keptHyphen = joined.keptEndHyphen && i == buffer.lastIndex)
                .takeIf { it.isNotEmpty() },
        )
    }
}

// With a kept end hyphen, the omitted entry at text.length is no longer omitted and is dropped.
private fun omittedCharacters(line: Line, keptHyphen: Boolean): List<Int> {
    if (!keptHyphen) return line.pdfOmitted
    // Only the first entry equal to the text length is dropped.
    val tail = line.pdfOmitted.indexOf(line.text.length)
    return if (tail >= 0) line.pdfOmitted.filterIndexed { i, _ -> i != tail } else line.pdfOmitted
}

// Depth of a bare section number printed as a separate piece of the same row, left of the line.
internal fun numberPieceDepth(before: Line?, line: Line): Int? {
    if (before == null || before.pageIndex != line.pageIndex) return null
    // The number piece must end no more than 1 pt right of the line's left edge.
    if (before.right > line.left + 1f) return null
    if (!piecesOfOneRow(before, line)) return null
    if (!BARE_SECTION_NUMBER.matches(before.text.trim())) return null
    return printedNumberDepth(before.text)
}

// Levels of anchored headings, dropping an unpromoted one whose (font size, level) pair is already
// taken by a heading that is neither anchored nor numbered but carries a printed number depth.
internal fun anchoredLevels(
    headings: List<HeadingEntry>,
    anchored: Map<String, AnchoredHeading>,
): Map<String, Int> {
    val numbered = HashSet<Pair<Float, Int>>()
    for (heading in headings) {
        if (heading.node.id in anchored || heading.numberedLevel != null) continue
        val depth = heading.numberPieceDepth ?: printedNumberDepth(heading.node.title) ?: continue
        // Records each (font size, level) pair already claimed by printed numbering.
        numbered += heading.fontSize to levelOfDepth(depth)
    }
    return anchored
        .filterValues { it.promoted || (it.fontSize to it.level) !in numbered }
        .mapValues { it.value.level }
}

fun DocumentStructureEstimator.buildBlocksAndOutline(
    lines: List<Line>,
    roles: List<LineRole>,
    references: ReferenceList,
): Pair<List<Block>, List<OutlineNode>> = BlockAssembly(lines, references, rowSpacing(lines, roles, references.inside)).run {
    // Roles must be index-aligned with lines.
    for (i in lines.indices) take(this@buildBlocksAndOutline, i, lines[i], roles[i])
    finish(this@buildBlocksAndOutline)
}

// A line opening with a caption label that is set as the paragraph's next line continues it when
// the paragraph has not ended its sentence and the label's face does not mark a new caption;
// otherwise only when it is the next entry of a label list.
fun DocumentStructureEstimator.continuesParagraph(
    line: Line,
    paragraph: List<Line>,
): Boolean {
    val key = CaptionLabel.captionKey(line.text) ?: return false
    if (paragraph.isEmpty() || !isSetAsNextLine(line, paragraph)) return false
    val face = labelFace(line, 0)
    // A bold line without face runs whose label face is unknown.
    val fusedUnstyled = line.faceRuns.isEmpty() && line.labelFace == FaceClass.UNKNOWN && line.isBold
    // Continues only in mid-sentence, and only when the label is not italic unless italic label
    // words already appear in the paragraph's text. A bold line with no face data never continues
    // here.
    if (!lastRowEndsSentence(paragraph) &&
        (face != FaceClass.ITALIC || face in labelWordFaces(paragraph)) &&
        !fusedUnstyled
    ) {
        return true
    }
    return isNextListEntry(line, key, paragraph)
}

// A caption already listing two or more labels continues with the next label in that list.
fun DocumentStructureEstimator.continuesListOfFloats(
    line: Line,
    caption: List<Line>,
): Boolean {
    val key = CaptionLabel.captionKey(line.text) ?: return false
    if (caption.sumOf { CaptionLabel.listEntries(it.text).size } >= 2 && isSetAsNextLine(line, caption)) {
        // A non-lettered label that is also set in running text is taken as a citation, not the
        // next list entry.
        val ambiguousCitation = CaptionLabel.fromCaptionText(line.text).isAlsoSetInRunningText() && !CaptionLabel.captionNumberIsLettered(line.text)
        return if (ambiguousCitation) false else isNextListEntry(line, key, caption)
    }
    return false
}

// Whether the line sits right below the block's last non-inline row, in the same column and size,
// within the block's right edge and no further down than the block's own median row gap allows.
fun DocumentStructureEstimator.isSetAsNextLine(
    line: Line,
    block: List<Line>,
): Boolean {
    val previous = block.lastOrNull() ?: return false
    // Inline tail rows never serve as the anchor, but the right edge below still takes them into
    // account.
    val anchor = block.indexOfLast { !it.isInlineTail }.takeIf { it >= 0 } ?: return false
    val anchored = block[anchor]
    if (anchored.pageIndex != line.pageIndex) return false
    if (abs(anchored.fontSize - line.fontSize) >= 0.5f || line.columnWidth <= 0f || anchored.columnWidth <= 0f) return false
    if (!canMerge(line, anchored) || !canMerge(line, previous)) return false

    val size = max(anchored.fontSize, line.fontSize)
    // Column indents are removed so that rows of one column compare equal when their indents
    // differ.
    val lineStart = line.left - line.columnIndent
    val anchorStart = anchored.left - anchored.columnIndent
    var right = anchored.right
    for (i in anchor until block.size) right = max(right, block[i].right)

    val lineBaseline = line.baseline
    val anchorBaseline = anchored.baseline
    val lower = if (lineBaseline != null && anchorBaseline != null) {
        lineBaseline < anchorBaseline - size * 0.5f
    } else {
        line.top < anchored.top - size * 0.5f
    }
    val columnEnd = anchored.columnWidth + anchorStart
    val halfSize = 0.5f * size
    val rightSlack = halfSize + 1.5f
    val sameColumn = abs(lineStart - anchorStart) <= 1.5f &&
        abs(line.columnWidth - anchored.columnWidth) <= 1.5f &&
        line.columnIndent <= 1f * size
    val sameLeft = abs(line.left - anchored.left) <= halfSize
    // The block's widest row must reach the column end within half the size plus 1.5 (6.5 at size
    // 10), and the new line may not pass it.
    if (lower && (sameColumn || sameLeft) && abs(right - columnEnd) <= rightSlack && line.right <= columnEnd + rightSlack) {
        val gaps = ArrayList<Float>()
        for (i in 1 until block.size) {
            val upper = block[i - 1]
            val next = block[i]
            if (!upper.isInlineTail && !next.isInlineTail && upper.pageIndex == next.pageIndex) {
                // Coordinates grow upward (row height is top − bottom), so this is the white space
                // between two stacked rows.
                gaps += upper.bottom - next.top
            }
        }
        val minimum = 0.6f * size
        // Upper median of the block's own row gaps plus a quarter of the type size, never below
        // 0.6 × size. For size 10 and gaps [12, 12, 13] this allows 14.5; a one-row block allows
        // only 6.
        val allowed = if (gaps.isNotEmpty()) max(minimum, gaps.sorted()[gaps.size / 2] + size * 0.25f) else minimum
        if (anchored.bottom - line.top <= allowed) return true
    }
    return false
}

// Face of the first non-blank character among the four at offset.
fun labelFace(line: Line, offset: Int): FaceClass {
    // With no face runs, only the line-wide label face is known, and only for the line start.
    if (offset == 0 && line.faceRuns.isEmpty()) return line.labelFace
    if (line.faceRuns.isEmpty() || offset < 0) return FaceClass.UNKNOWN
    val end = min(line.text.length, offset + 4)
    for (i in offset until end) {
        if (!line.text[i].isWhitespace()) {
            // Face of the last run starting at or before the character.
            return line.faceRuns.lastOrNull { it.offset <= i }?.face ?: FaceClass.UNKNOWN
        }
    }
    return FaceClass.UNKNOWN
}

// Faces of label words used inside the block's running text.
fun labelWordFaces(block: List<Line>): Set<FaceClass> {
    val faces = HashSet<FaceClass>()
    for (line in block) {
        if (line.faceRuns.isEmpty()) continue
        for (match in LABEL_WORD_IN_SENTENCE.findAll(line.text)) {
            // A match at offset 0 is the line's own label, not running text.
            if (match.range.first == 0) continue
            val face = labelFace(line, match.range.first)
            if (face != FaceClass.UNKNOWN) faces += face
        }
    }
    return faces
}

// Whether the key succeeds the block's last listed label of the same kind, set in the same face.
fun isNextListEntry(line: Line, key: String, block: List<Line>): Boolean {
    // Keys without a '-' never count as list entries.
    val dash = key.indexOf('-').takeIf { it >= 0 } ?: return false
    val prefix = key.substring(0, dash + 1)
    // Only the nearest row listing a label with the same prefix decides.
    for (previous in block.asReversed()) {
        val entry = CaptionLabel.listEntries(previous.text).lastOrNull { it.first.startsWith(prefix) } ?: continue
        return CaptionLabel.successorKey(entry.first) == key &&
            labelFace(previous, entry.second) == labelFace(line, 0)
    }
    return false
}

// Whether the line starts a caption other than the anchor's.
internal fun DocumentStructureEstimator.opensAnotherCaption(
    line: Line,
    previous: Line,
    anchor: Line,
): Boolean {
    val key = CaptionLabel.captionKey(line.text) ?: return false
    if (key == CaptionLabel.captionKey(anchor.text)) return false
    // "Supplementary" + "Table 3" continues one reference rather than opening a caption.
    if (endsWithLabelQualifier(previous.text)) return false
    // Separated from the previous row by at least half a row height.
    if ((max(line.bottom, previous.bottom) - min(line.top, previous.top)) * 2f >=
        min(line.top - line.bottom, previous.top - previous.bottom)
    ) {
        return true
    }
    if (endsSentence(previous) && line.labelFace == FaceClass.ITALIC &&
        anchor.labelFace == FaceClass.ITALIC && previous.endFace == FaceClass.TEXT
    ) {
        return true
    }
    val label = CaptionLabel.labelText(line.text) ?: return false
    val at = line.text.indexOf(label).takeIf { it >= 0 } ?: return false
    // Skips ASCII and ideographic spaces; a colon, ASCII or full-width, right after the label
    // marks a new caption.
    val rest = line.text.substring(at + label.length).trimStart { it == ' ' || it == '\u3000' }
    return rest.firstOrNull() == ':' || rest.firstOrNull() == '\uff1a'
}

// A small-type line to the right of a caption's rows, level with its first row, with enough words.
fun continuesCaptionInNextColumn(line: Line, lines: List<Line>, bodySize: Float): Boolean {
    val first = lines.firstOrNull() ?: return false
    if (lines.size < 2 || line.pageIndex != first.pageIndex) return false
    val size = first.fontSize
    // Caption type must be at least 0.5 smaller than body type.
    if (size <= 0f || abs(line.fontSize - size) >= 0.5f || size >= bodySize - 0.5f) return false
    if (line.left < lines.maxOf { it.right }) return false
    // At size 8 the tops may differ by at most 2.8.
    if (abs(line.top - first.top) > size * CAPTION_NEXT_COLUMN_ROW_SLACK) return false
    // Splits on ASCII and ideographic spaces; only words containing a letter count.
    return line.text.split(' ', '\u3000').count { word -> word.any { it.isLetter() } } >= CAPTION_NEXT_COLUMN_MIN_WORDS
}

fun endsWithLabelQualifier(text: String): Boolean {
    val lower = text.trim().lowercase(Locale.ROOT)
    return LABEL_QUALIFIERS.any { lower.endsWith(it) }
}

fun DocumentStructureEstimator.breaksParagraph(
    line: Line,
    paragraph: List<Line>,
    spacing: RowSpacing = RowSpacing.NONE,
): Boolean = lineRules.breaksParagraph(line, paragraph, spacing)

fun DocumentStructureEstimator.rowSpacing(
    lines: List<Line>,
    roles: List<LineRole>,
    inReferenceList: List<Boolean>,
): RowSpacing = lineRules.spacing(lines, roles, inReferenceList)

fun DocumentStructureEstimator.opensBackMatterSection(line: Line, paragraph: List<Line>): Boolean =
    lineRules.opensBackMatterSection(line, paragraph)

fun DocumentStructureEstimator.lastRowEndsSentence(paragraph: List<Line>): Boolean =
    lineRules.lastRowEndsSentence(paragraph)

/**
 * Depth 1 ("2") is level 0, depth 2 ("3.1") is level 1, and anything past depth 4 stays at 3.
 */
internal fun levelOfDepth(depth: Int): Int = min(depth - 1, 3)

fun DocumentStructureEstimator.endsSentence(line: Line): Boolean = lineRules.endsSentence(line)

fun DocumentStructureEstimator.closesSentence(line: Line): Boolean = lineRules.closesSentence(line)

fun DocumentStructureEstimator.canMerge(line: Line, previous: Line?): Boolean = lineRules.canMerge(line, previous)

// Page numbers in quads are 1-based.
fun DocumentStructureEstimator.quad(line: Line): Quad =
    Quad(line.pageIndex + 1, line.left, line.top, line.right, line.bottom)

// Largest size gets level 0, capped at level 3.
internal fun DocumentStructureEstimator.levelsBySize(sizes: Set<Float>): Map<Float, Int> {
    val levels = HashMap<Float, Int>()
    // Sizes {14, 12, 10, 9, 8} map to 0, 1, 2, 3, 3.
    for ((i, size) in sizes.sortedDescending().withIndex()) levels[size] = min(i, 3)
    return levels
}

// Turns a flat (level, node) list into a tree.
internal fun DocumentStructureEstimator.nest(flat: List<Pair<Int, OutlineNode>>): List<OutlineNode> {
    val roots = ArrayList<OutlineNode>()
    val stack = ArrayList<OutlineNode>()
    // Pops until at most `level` nodes stay open. A popped node goes to the new stack top, or to
    // the roots when the stack is empty.
    fun close(level: Int) {
        while (stack.size > level) {
            val node = stack.removeAt(stack.size - 1)
            (if (stack.isEmpty()) roots else stack.last().children).add(node)
        }
    }
    // Each node is attached to its parent only when it is popped, so children keep input order.
    // Levels [0, 1, 1, 0] give A{B, C}, D. A skipped level such as [0, 2] still nests under the
    // nearest open node and keeps level 2.
    for ((level, node) in flat) {
        close(level)
        node.level = level
        stack += node
    }
    close(0)
    return roots
}
