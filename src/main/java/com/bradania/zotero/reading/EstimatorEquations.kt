package com.bradania.zotero.reading

import com.bradania.zotero.reading.DocumentStructureEstimator.BlockLine
import com.bradania.zotero.reading.DocumentStructureEstimator.Line
import com.bradania.zotero.reading.DocumentStructureEstimator.Quad
import kotlin.math.abs

/**
 * A line no taller than three times its font size keeps its own quad; a taller one is clipped to a
 * band of that height around its vertical centre.
 */
internal fun DocumentStructureEstimator.clippedEquationQuad(equation: Line): Quad {
    val window = equation.fontSize * 3f
    val height = equation.top - equation.bottom
    if (height <= window) return quad(equation)
    val center = equation.centerY
    val half = window / 2f
    return Quad(equation.pageIndex + 1, equation.left, center + half, equation.right, center - half)
}

/**
 * Fragments in horizontal order, top to bottom where their lefts lie within 2pt of each other. The
 * last fragment carrying an equation number is taken out and placed at the end.
 */
internal fun DocumentStructureEstimator.equationOrder(fragments: List<Line>): List<Line> {
    val ordered = fragments.toMutableList()
    // Only the last numbered fragment is moved; any earlier numbered ones are sorted with the
    // rest.
    val numberIndex = ordered.indexOfLast { DocumentStructureEstimator.EQUATION_NUMBER.containsMatchIn(it.text) }
    val numbered = if (numberIndex >= 0) ordered.removeAt(numberIndex) else null
    ordered.sortWith { a, b ->
        if (abs(a.left - b.left) > 2f) a.left.compareTo(b.left) else b.top.compareTo(a.top)
    }
    if (numbered != null) ordered.add(numbered)
    return ordered
}

/**
 * The fragments' text in order, joined by spaces, with doubled spaces collapsed once.
 */
internal fun DocumentStructureEstimator.equationText(ordered: List<Line>): String =
    ordered.joinToString(" ") { it.text }.replace("  ", " ")

/**
 * The line map of the joined fragments, with each line moved to where its fragment's text occurs
 * in [text], searching forward from the previous line's end. A fragment that is empty or not found
 * keeps its mapped position.
 */
internal fun DocumentStructureEstimator.equationLineMap(ordered: List<Line>, text: String): List<BlockLine> {
    var cursor = 0
    // The map is built on the joiner's text, so each line's offset must be moved into the spaced
    // text.
    return lineMap(ordered, joiner.join(ordered, false), false).mapIndexed { index, mapped ->
        val fragment = ordered[index]
        // An empty fragment would match at the cursor, so it is not searched.
        val at = if (fragment.text.isEmpty()) -1 else text.indexOf(fragment.text, cursor)
        val line = if (at >= 0) {
            BlockLine(
                mapped.pageIndex, mapped.pdfStartIndex, fragment.text.length, at, mapped.fontSize,
                mapped.legacyTail, mapped.legacyEdits, mapped.insertedSpaces, mapped.omittedCharacters,
            )
        } else {
            mapped
        }
        // Moving the cursor past this line makes repeated fragment text find its own occurrence,
        // not an earlier one.
        cursor = minOf(text.length, line.blockTextOffset + line.utf16Length)
        line
    }
}
