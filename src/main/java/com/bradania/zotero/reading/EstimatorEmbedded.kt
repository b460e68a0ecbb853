package com.bradania.zotero.reading

import com.bradania.zotero.core.CoreArtifact
import com.bradania.zotero.core.CoreEmbeddedStructure
import com.bradania.zotero.reading.DocumentStructureEstimator.Block
import com.bradania.zotero.reading.DocumentStructureEstimator.BlockKind
import com.bradania.zotero.reading.DocumentStructureEstimator.Line
import com.bradania.zotero.reading.DocumentStructureEstimator.LineRole
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// The embedded-structure layer of the estimator: the file's named destinations and internal link
// regions matched to the lines they point at.

private val WHITESPACE_RUN = Regex("")

/** Lines the artifact pass marked as pagination or watermark. */
fun isMarkedRunningMatter(line: Line): Boolean =
    line.artifact == CoreArtifact.Kind.PAGINATION || line.artifact == CoreArtifact.Kind.WATERMARK

/**
 * Maps one embedded destination onto the page's lines. Returns the index in [lines] of the line the
 * destination names, or `null` when no line qualifies or the choice is ambiguous.
 *
 * - a line qualifies if it is on the destination's page, can take an anchor, and its top lies within
 *   the [anchorRise] window of the destination's top,
 * - if the destination carries a left edge, a qualifying line must reach to within 2 pt of it and
 *   start at most 300 pt right of it; lines whose column indent matches the edge win,
 * - without a left edge, candidates in [headings] are preferred; otherwise two candidates that don't
 *   overlap horizontally leave the answer ambiguous,
 * - ties go to the smallest offset from the left edge, then the smallest rise, then the first line.
 */
internal fun lineIndexAt(
    destination: CoreEmbeddedStructure.Destination,
    lines: List<Line>,
    headings: Set<Int> = emptySet(),
): Int? {
    val anchorTop = destination.top?.toFloat() ?: return null
    val anchorLeft = destination.left?.toFloat()
    class Candidate(val index: Int, val across: Float, val over: Float)
    var candidates = lines.withIndex().filter { (_, line) ->
            line.pageIndex == destination.page &&
                !takesNoAnchor(line) &&
                !(line.fontSize <= 0f) &&
                anchorRise(anchorTop, line.top, line.fontSize) != null &&
                (anchorLeft == null || (!(line.right < anchorLeft - 2) &&
                    !(max(0f, line.left - anchorLeft) > 300)))
        }.map { (i, line) ->
            Candidate(i, across = anchorLeft?.let { max(0f, line.left - it) } ?: 0f,
                over = max(anchorRise(anchorTop, line.top, line.fontSize)!!, 0f))
        }
    if (candidates.isEmpty()) return null
    if (anchorLeft == null && candidates.size > 1) {
        val named = candidates.filter { it.index in headings }
        if (named.isNotEmpty()) {
            candidates = ArrayList(named)
        } else {
            // Without a left edge, candidates that sit side by side in separate columns can't be
            // told apart, so the destination names none of them.
            for (a in candidates) for (b in candidates) {
                if (b.index == a.index) continue
                val first = lines[a.index]; val second = lines[b.index]
                if (min(first.right, second.right) <= max(first.left, second.left)) return null
            }
        }
    }
    if (anchorLeft != null) {
        val indented = candidates.filter {
            val line = lines[it.index]
            line.columnWidth > 0 && abs(line.left - line.columnIndent - anchorLeft) <= 6f
        }
        if (indented.isNotEmpty()) {
            // The topmost indented candidate fixes the row; among the candidates within a quarter of
            // its font size of it, the one closest to the left edge wins.
            val topmost = indented.minWith(compareBy({ it.over }, { it.index }))
            val row = lines[topmost.index].fontSize * 0.25f
            return indented.filter { it.over - topmost.over <= row }
                .minWith(compareBy({ it.across }, { it.over }, { it.index })).index
        }
    }
    return candidates.minWith(compareBy({ it.across }, { it.over }, { it.index })).index
}

/** The anchor's top minus the line's top, when it lies between 0.6 font sizes below zero and two
 *  font sizes above; null otherwise. */
private fun anchorRise(anchorTop: Float, lineTop: Float, fontSize: Float): Float? {
    val rise = anchorTop - lineTop
    return if (rise <= 2 * fontSize && rise >= -0.6f * fontSize) rise else null
}

/** Lines that no embedded anchor is ever placed on: watermarks, sideways runs, and lines that
 *  belong to an equation cluster. */
private fun takesNoAnchor(line: Line): Boolean =
    line.artifact == CoreArtifact.Kind.WATERMARK || line.sideways || line.equationCluster != null

/**
 * Whether two fragments are pieces of one row: their tops agree to within a quarter of the larger
 * of the two font sizes.
 */
fun piecesOfOneRow(one: Line, other: Line): Boolean = abs(one.top - other.top) <=
    max(one.fontSize, other.fontSize) * 0.25f

private fun firstWord(text: String): String? =
    text.trim().split(WHITESPACE_RUN).firstOrNull()?.takeIf { it.isNotEmpty() }

/**
 * True when the line an anchor points at could plausibly be a heading: its first visible character
 * isn't lower case, it doesn't end in a hyphen, it doesn't fill its column without ending a
 * sentence, and it is at most 140 characters long.
 */
fun DocumentStructureEstimator.anchorMayNameAHeading(line: Line): Boolean {
    val text = line.text
    val first = text.codePoints().filter { !Character.isWhitespace(it) && !Character.isSpaceChar(it) }.findFirst()
    if (!first.isPresent || Character.isLowerCase(first.asInt)) return false
    if (text.endsWith("-") || text.endsWith("")) return false
    if (line.columnWidth > 0 && line.width >= line.columnWidth * 0.97f &&
        !endsSentence(line)) return false
    if (text.length > 140) return false
    return true
}

/** The section depth a printed number at the start of [text] implies ("4.1.2" is three deep), or
 *  null when the first word isn't such a number. */
fun printedNumberDepth(text: String): Int? {
    val word = firstWord(text) ?: return null
    val number = word.trim(*charArrayOf())
    val parts = number.split(*charArrayOf()).filter { it.isNotEmpty() }
    if (!number.any(Char::isDigit)) return null
    if (parts.size > 6) return null
    // A section number is written from ASCII letters, digits and periods alone, and each of its
    // parts holds at most two digits.
    if (number.any { it >= '\u0080' || (!it.isLetterOrDigit() && it != '.') }) return null
    if (parts.any { part -> part.count { it.isDigit() } > 2 }) return null
    return parts.size
}

private fun printedNumberAgrees(depth: Int, line: Line): Boolean =
    printedNumberDepth(line.text)?.let { it == depth } ?: true

/**
 * True when the line a citation anchor points at could open a bibliography entry: a first word
 * starting lower case counts only as a name particle, and a first word's first and last characters
 * can rule it out.
 */
fun anchorMayOpenAnEntry(line: Line): Boolean {
    val word = firstWord(line.text) ?: return false
    if (Character.isLowerCase(word.codePointAt(0))) {
        return word.lowercase() in DocumentStructureEstimator.Tuning.NAME_PARTICLES
    }
    if (word[0].isDigit() && word.last() in "") return false
    return word[0] !in ""
}

private fun hasChapters(embedded: CoreEmbeddedStructure): Boolean =
    embedded.destinations.any { it.anchor?.isChapter == true }

/** The heading depth an anchor implies: one level deeper for a section of a chapter when the
 *  document has chapters. */
fun sectionDepth(anchor: CoreEmbeddedStructure.Anchor, inAPaperWithChapters: Boolean): Int? =
    anchor.headingDepth?.let { it + if (inAPaperWithChapters && anchor.isSectionOfAChapter) 1 else 0 }

/**
 * Section anchors with a known top and a heading depth, grouped by destination page.
 */
fun sectionAnchorsByPage(
    embedded: CoreEmbeddedStructure?,
): Map<Int, List<SectionAnchor>> {
    embedded ?: return emptyMap()
    val deck = hasChapters(embedded)
    val anchors = mutableMapOf<Int, MutableList<SectionAnchor>>()
    for (pdfAnchor in embedded.destinations) {
        val destination = pdfAnchor.destination
        if (destination.top == null) continue
        val anchor = pdfAnchor.anchor ?: continue
        val depth = sectionDepth(anchor, deck) ?: continue
        anchors.getOrPut(destination.page) { mutableListOf() }.add(SectionAnchor(destination, depth))
    }
    return anchors
}

/**
 * The offset where a run-in section head ends inside a body line, or null. The line must open with
 * a printed section number whose depth matches a section anchor placed on this line; the head runs
 * from the first space to the first ". " within the first 90 characters, with mostly italic letters,
 * and the word after it starts upper case with mostly plain letters.
 */
fun runInHeadEnd(
    text: String,
    top: Float,
    left: Float,
    fontSize: Float,
    faceRuns: List<FaceRun>,
    anchors: List<SectionAnchor>,
): Int? {
    if (anchors.isEmpty() || text.isEmpty()) return null
    if (faceRuns.isEmpty() || fontSize <= 0) return null
    val depth = printedNumberDepth(text) ?: return null
    // An anchor of the same depth must point at this line, and at its left edge when it has one.
    if (anchors.none { a ->
            a.destination.top?.toFloat()?.let { a.depth == depth && anchorRise(it, top, fontSize) != null } == true &&
                (a.destination.left == null || abs(left - a.destination.left!!.toFloat()) <= 6f)
        }
    ) return null
    fun face(at: Int): FaceClass? = faceRuns.findLast { it.offset <= at }?.face
    fun letters(range: IntRange): List<FaceClass> =
        range.filter { text[it].isLetter() }.mapNotNull { face(it)?.takeIf { f -> f != FaceClass.UNKNOWN } }
    val firstSpace = text.indexOfFirst { it.isWhitespace() }.takeIf { it >= 0 } ?: return null
    val periodSpace = text.indexOf(". ", firstSpace).takeIf { it >= 0 } ?: return null
    var nextLetter = periodSpace + 1
    if (nextLetter > 90) return null
    while (nextLetter < text.length && Character.isWhitespace(text[nextLetter])) nextLetter++
    if (nextLetter >= text.length) return null
    var after = nextLetter
    while (after < text.length && !Character.isWhitespace(text[after])) after++
    val headLetters = letters(firstSpace until periodSpace)
    val bodyLetters = letters(nextLetter until after)
    if (text[nextLetter].isLowerCase() || headLetters.isEmpty()) return null
    if (headLetters.count { it == FaceClass.ITALIC } * 2 <= headLetters.size || bodyLetters.isEmpty()) return null
    if (bodyLetters.count { it == FaceClass.TEXT } * 2 <= bodyLetters.size) return null
    return nextLetter
}

/**
 * Applies the embedded anchors to the lines: a citation anchor marks the line it names as the start
 * of a bibliography entry, and a section anchor makes the line it names a heading of the anchor's
 * depth. Up to two following lines that continue such a heading become headings too.
 */
fun DocumentStructureEstimator.applyingAnchors(
    embedded: CoreEmbeddedStructure,
    lines: List<Line>,
    roles: MutableList<LineRole>,
) {
    val pageOf = HashMap<Int, MutableList<Int>>()
    lines.forEachIndexed { i, line -> pageOf.getOrPut(line.pageIndex) { mutableListOf() }.add(i) }
    val pageLines = pageOf.mapValues { (_, idx) -> idx.map { lines[it] } }
    val deck = hasChapters(embedded)
    val promoted = mutableListOf<Int>()
    for (pdfAnchor in embedded.destinations) {
        val anchor = pdfAnchor.anchor ?: continue
        val idx = pageOf[pdfAnchor.destination.page] ?: continue
        val lns = pageLines[pdfAnchor.destination.page] ?: continue
        if (anchor.isCite) {
            val line = lineIndexAt(pdfAnchor.destination, lns)?.let { lines[idx[it]] }
            if (line != null && anchorMayOpenAnEntry(line)) line.startsEntry = true
            continue
        }
        val depth = sectionDepth(anchor, deck) ?: continue
        val headings = idx.indices.filter { roles[idx[it]] == LineRole.HEADING }.toSet()
        val index = lineIndexAt(pdfAnchor.destination, lns, headings)?.let { idx[it] } ?: continue
        val line = lines[index]
        // Lines that already carry a depth, captions, equations, and lines that don't read as a
        // heading are left alone.
        if (line.anchorDepth != null || roles[index] == LineRole.CAPTION ||
            roles[index] == LineRole.EQUATION || !anchorMayNameAHeading(line) ||
            !printedNumberAgrees(depth, line)) continue
        line.anchorDepth = depth
        line.anchorPromoted = roles[index] != LineRole.HEADING && !rowGoesOnInAHeading(lines, roles, index)
        roles[index] = LineRole.HEADING
        promoted.add(index)
    }
    // A promoted heading that wraps takes up to two following lines along.
    for (first in promoted.sorted()) {
        var at = first
        repeat(2) {
            val next = at + 1
            if (next >= lines.size) return@repeat
            if (lines[next].anchorDepth != null || roles[next] == LineRole.HEADING ||
                roles[next] == LineRole.CAPTION || roles[next] == LineRole.EQUATION ||
                !continuesWrappedHeading(lines[next], lines[at], lines[first])) return@repeat
            roles[next] = LineRole.HEADING
            at = next
        }
    }
}

/**
 * True when the next line is a heading piece on the same page and row, to the right of the line at
 * [index].
 */
private fun rowGoesOnInAHeading(lines: List<Line>, roles: List<LineRole>, index: Int): Boolean {
    val line = lines[index]
    val next = index + 1
    val nextLine = lines.getOrNull(next) ?: return false
    return roles[next] == LineRole.HEADING &&
        nextLine.pageIndex == line.pageIndex && nextLine.left >= line.right &&
        piecesOfOneRow(line, nextLine)
}

/**
 * True when [line] continues [heading], whose last row so far is [previous]: same page, size and
 * face, [previous] fills most of its column without ending a sentence and can merge with [line],
 * and [line] is indented under the heading and stops well short of the column's right edge.
 */
private fun DocumentStructureEstimator.continuesWrappedHeading(line: Line, previous: Line, heading: Line): Boolean {
    if (line.pageIndex != heading.pageIndex || takesNoAnchor(line) || heading.fontSize <= 0) return false
    if (abs(line.fontSize - heading.fontSize) >= 0.5f) return false
    if (!(if (line.fontName.isNotEmpty() && heading.fontName.isNotEmpty()) line.fontName == heading.fontName
        else line.isBold == heading.isBold)) return false
    if (previous.columnWidth <= 0 || previous.width < previous.columnWidth * 0.7f ||
        endsSentence(previous)) return false
    if (!canMerge(line, previous)) return false
    // The continuation is indented 0.8 to 6 font sizes past the heading's left edge and ends at
    // least two font sizes before the column's right edge.
    val depth = line.left - heading.left
    val measure = previous.left - previous.columnIndent + previous.columnWidth
    return depth >= heading.fontSize * 0.8f &&
        depth <= heading.fontSize * 6f &&
        line.right <= measure - heading.fontSize * 2f &&
        anchorMayNameAHeading(line)
}

/**
 * The citation markers to draw: each internal link whose destination resolves to a reference
 * entry, with links to the same entry that sit side by side on one row merged into one rectangle.
 */
internal fun linkedMarkers(
    embedded: CoreEmbeddedStructure?,
    lines: List<Line>,
    blocks: List<Block>,
): List<LinkedMarker> {
    val links = embedded?.links?.filter { it.anchor?.isCite == true && it.destination != null }
        ?: return emptyList()
    if (links.isEmpty()) return emptyList()
    val lineAt = lines.groupBy { it.pageIndex }
    val entryAt = HashMap<Long, String>()
    for (block in blocks) {
        if (block.kind != BlockKind.REFERENCE) continue
        for (line in block.lineMap) {
            DocumentStructureEstimator.charKey(line.pageIndex, line.pdfStartIndex)?.let { entryAt.putIfAbsent(it, block.id) }
        }
    }
    // The reference block holding the first character of the line a link's destination names.
    fun entry(link: CoreEmbeddedStructure.Link): String? {
        val destination = link.destination ?: return null
        val lns = lineAt[destination.page] ?: return null
        val target = lineIndexAt(destination, lns)?.let { lns[it] } ?: return null
        return DocumentStructureEstimator.charKey(target.pageIndex, target.startCharIndex)?.let { entryAt[it] }
    }
    val drawn = mutableListOf<LinkedMarker>()
    for (link in links) {
        val entryId = entry(link) ?: continue
        val left = link.left.toFloat()
        val right = link.right.toFloat()
        val bottom = link.bottom.toFloat()
        val top = link.top.toFloat()
        // A fragment on the same row as an earlier marker for the same entry, and no more than 1.5
        // heights away from it, widens that marker instead of drawing its own.
        val covered = drawn.indexOfFirst { m ->
            val size = max(m.height, top - bottom)
            m.pageIndex == link.page && m.entryBlockId == entryId &&
                abs(m.midY - (top + bottom) / 2f) <= 0.5f * size &&
                max(m.left - right, left - m.right) <= size * 1.5f
        }
        if (covered >= 0) {
            val m = drawn[covered]
            drawn[covered] = m.copy(
                left = min(m.left, left), bottom = min(m.bottom, bottom),
                right = max(m.right, right), top = max(m.top, top),
            )
        } else drawn.add(LinkedMarker(link.page, left, bottom, right, top, entryId))
    }
    return drawn
}
