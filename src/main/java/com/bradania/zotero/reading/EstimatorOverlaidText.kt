package com.bradania.zotero.reading

import com.bradania.zotero.reading.DocumentStructureEstimator.Line
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

// Overlaid duplicate text: the same line drawn more than once on a page, so extraction
// yields it twice. Two detectors feed one removal pass:
//  * Exact twins: lines with the same alphanumeric key on one page, in the same column and
//    sitting in place on top of each other.
//  * Shadows: near-duplicate lines (same key, or a long common run of it) on the same page
//    or on consecutive pages. A page's shadows are only dropped when enough of its pairs are
//    confirmed by overprinting geometry; otherwise they are reported as quarantined.

fun DocumentStructureEstimator.Companion.removeOverlaidDuplicateLines(pages: List<List<Line>>): List<List<Line>> {
    // Removes twins and confirmed shadows, while quarantined lines stay.
    return strip(pages, overlaidDuplicateLines(pages))
}

fun DocumentStructureEstimator.Companion.overlaidDuplicateLines(pages: List<List<Line>>): OverlaidLines {
    val dropped = List(pages.size) { HashSet<Int>() }
    val shadows = List(pages.size) { HashSet<Int>() }
    val quarantined = List(pages.size) { HashSet<Int>() }
    // When no page holds two lines, nothing can pair, and the one empty list serves all three
    // results.
    if (pages.all { it.size < 2 }) return OverlaidLines(dropped, dropped, dropped)

    val signatures = pages.map { page -> page.map { OverlaidSignature(overlaidKey(it.text)) } }
    for (pageIndex in pages.indices) {
        val lines = pages[pageIndex]
        for (firstIndex in lines.indices) {
            // Lines with an empty key, such as punctuation only, never pair.
            if (firstIndex in dropped[pageIndex] || signatures[pageIndex][firstIndex].isEmpty) continue
            val first = lines[firstIndex]
            for (secondIndex in (firstIndex + 1) until lines.size) {
                // The earliest copy of a twin group is kept and later copies are dropped. A
                // dropped line is never compared again.
                if (secondIndex in dropped[pageIndex]) continue
                val signature = signatures[pageIndex][secondIndex]
                if (!signature.scalars.contentEquals(signatures[pageIndex][firstIndex].scalars)) continue
                if (!columnsAgree(first, lines[secondIndex], 0.85f)) continue
                if (!sitInPlace(first, lines[secondIndex])) continue
                // Long keys are trusted as they are; short ones must also match character for character
                val kept = signatures[pageIndex][firstIndex].count >= 16
                    || sameCharacters(first.text, lines[secondIndex].text)
                if (kept) dropped[pageIndex].add(secondIndex)
            }
        }
    }

    // Snapshot of the exact twins only, taken before confirmed shadows join dropped. It is
    // returned as the twins, and the overprinting checks treat only these lines as already
    // removed.
    val stillKept = dropped.map { it.toSet() }
    for (pageIndex in pages.indices) {
        val lines = pages[pageIndex]
        // Runs before the cross-page pass, which skips lines already marked here as same-page
        // shadows.
        val pagePairs = shadowPairs(lines, signatures[pageIndex], dropped[pageIndex], shadows[pageIndex])
        val bridgePairs = if (pageIndex > 0) {
            val previousIndex = pageIndex - 1
            crossPageShadowPairs(
                pages[previousIndex], signatures[previousIndex],
                dropped[previousIndex].union(shadows[previousIndex]),
                lines, signatures[pageIndex], dropped[pageIndex], shadows[pageIndex],
            )
        } else {
            emptyList()
        }
        val voters = lines.indices.count { it !in dropped[pageIndex] && canVote(lines[it], signatures[pageIndex][it]) }
        val pairCount = pagePairs.size + bridgePairs.size
        // Same-page pairs count twice. Example: 2 same-page pairs and 1 cross-page pair give
        // weight 5, enough for up to 14 voters (5 >= 4.9) but not 15.
        val evidenceWeight = pagePairs.size * 2 + bridgePairs.size
        // Too few shadow pairs for this page: keep all its lines
        if (pairCount < 3 || evidenceWeight < voters * 0.35) {
            shadows[pageIndex].clear()
            continue
        }
        fun overprints(pair: Pair<Int, Int>) =
            isOverprinted(pair.first, lines, stillKept[pageIndex])
                || isOverprinted(pair.second, lines, stillKept[pageIndex])
        // In a cross-page pair the first index belongs to the previous page and the second to this
        // page.
        val overprinted = pagePairs.count { overprints(it) } + bridgePairs.count {
            val previousIndex = pageIndex - 1
            isOverprinted(it.first, pages[previousIndex], stillKept[previousIndex])
                || isOverprinted(it.second, lines, stillKept[pageIndex])
        }
        // Example: 9 pairs need at least 3 overprinted pairs, and 4 pairs need 2.
        if (overprinted < 2 || overprinted < pairCount * (1.0 / 3.0)) {
            // Not confirmed by overprinting: the shadows are kept and reported as quarantined
            quarantined[pageIndex].addAll(shadows[pageIndex])
            shadows[pageIndex].clear()
            continue
        }
        // Confirmed shadows join dropped, so the next page's cross-page pass cannot pair with
        // them.
        dropped[pageIndex].addAll(shadows[pageIndex])
    }
    val protected = shadows.map { it.toSet() }
    val quarantines = quarantined.map { it.toSet() }
    return OverlaidLines(stillKept, protected, quarantines)
}

private fun DocumentStructureEstimator.Companion.strip(pages: List<List<Line>>, overlaid: OverlaidLines): List<List<Line>> {
    return pages.indices.map { pageIndex ->
        val drop = overlaid.twins[pageIndex] + overlaid.shadows[pageIndex]
        // Returns the page's own list when nothing is dropped.
        if (drop.isEmpty()) return@map pages[pageIndex]
        pages[pageIndex].filterIndexed { index, _ -> index !in drop }
    }
}

// Lines that may count towards a page's shadow evidence: long keys outside the margin bands
private fun DocumentStructureEstimator.Companion.canVote(line: Line, signature: OverlaidSignature): Boolean =
    signature.count >= 16 && !isInFixedMarginBand(line)

// Top or bottom 6% of the page height
private fun isInFixedMarginBand(line: Line): Boolean {
    val margin = line.pageHeight * 0.06f
    // Top lies above bottom. A line is in a band once its top enters the top band or its bottom
    // enters the bottom band. Example: height 800 gives 48-point bands.
    return line.top > line.pageHeight - margin || line.bottom < margin
}

// Marks, for each line, its best later near-duplicate on the same page as a shadow; only
// pairs whose first line has a long key are returned as evidence
private fun DocumentStructureEstimator.Companion.shadowPairs(
    lines: List<Line>,
    signatures: List<OverlaidSignature>,
    dropped: Set<Int>,
    shadow: MutableSet<Int>
): List<Pair<Int, Int>> {
    val pairs = ArrayList<Pair<Int, Int>>()
    for (firstIndex in lines.indices) {
        if (firstIndex in dropped || firstIndex in shadow) continue
        val first = signatures[firstIndex]
        // Keys under 4 code points never start a pair.
        if (first.count < 4 || isInFixedMarginBand(lines[firstIndex])) continue
        val reliable = first.count >= 16
        var best = -1
        var bestScore = 0.0
        for (secondIndex in (firstIndex + 1) until lines.size) {
            if (secondIndex in dropped || secondIndex in shadow) continue
            if (isInFixedMarginBand(lines[secondIndex])) continue
            if (!fontSizesAgree(lines[firstIndex], lines[secondIndex]) || !columnsAgree(lines[firstIndex], lines[secondIndex], 0.4f)) continue
            val score = when {
                signatures[secondIndex].scalars.contentEquals(first.scalars) -> 1.0
                // Short keys pair only on an exact key match; continue skips this candidate.
                !reliable || signatures[secondIndex].count < 16 -> continue
                else -> similarity(first, signatures[secondIndex], signatures[secondIndex])
            }
            // Nonzero similarity is always at least 0.5, so this rejects only failed matches. The
            // strict comparison keeps the earliest candidate among equal scores.
            if (score < 0.5 || score <= bestScore) continue
            best = secondIndex
            bestScore = score
        }
        if (best >= 0) {
            shadow.add(best)
            // Short exact matches are still marked as shadows but add no evidence.
            if (reliable) pairs.add(firstIndex to best)
        }
    }
    return pairs
}

// Pairs lines of the current page with near-duplicates on the previous page; lines of the
// current page that find a partner are marked as shadows
private fun DocumentStructureEstimator.Companion.crossPageShadowPairs(
    previous: List<Line>,
    previousSignatures: List<OverlaidSignature>,
    previousDropped: Set<Int>,
    current: List<Line>,
    currentSignatures: List<OverlaidSignature>,
    currentDropped: Set<Int>,
    shadow: MutableSet<Int>
): List<Pair<Int, Int>> {
    val vacant = previous.indices.filter { it !in previousDropped && canVote(previous[it], previousSignatures[it]) }
    if (vacant.isEmpty()) return emptyList()
    val paired = HashSet<Int>()
    val pairs = ArrayList<Pair<Int, Int>>()
    for (currentIndex in current.indices) {
        if (currentIndex in currentDropped || currentIndex in shadow || !canVote(current[currentIndex], currentSignatures[currentIndex])) continue
        var best = -1
        var bestScore = 0.0
        for (previousIndex in vacant) {
            // Each previous-page line partners at most one current-page line, assigned greedily in
            // current-page order.
            if (previousIndex in paired) continue
            if (!fontSizesAgree(previous[previousIndex], current[currentIndex])) continue
            if (!columnsAgree(previous[previousIndex], current[currentIndex], 0.4f)) continue
            // Lines at the same position on both pages (within 3 points on both axes) are not paired
            if (abs(previous[previousIndex].top - current[currentIndex].top) <= 3 && abs(previous[previousIndex].left - current[currentIndex].left) <= 3) continue
            val score = similarity(previousSignatures[previousIndex], currentSignatures[currentIndex], currentSignatures[currentIndex])
            if (score >= 0.6 && score > bestScore) {
                best = previousIndex
                bestScore = score
            }
        }
        if (best >= 0) {
            paired.add(best)
            shadow.add(currentIndex)
            pairs.add(best to currentIndex)
        }
    }
    return pairs
}

// Whether another line, not already removed, is printed over the line at index
private fun DocumentStructureEstimator.Companion.isOverprinted(index: Int, lines: List<Line>, dropped: Set<Int>): Boolean {
    // Here dropped holds only exact twins, so a removed twin never counts as printed over the line
    // it duplicates.
    return lines.indices.any { it != index && it !in dropped && overprints(lines[index], lines[it]) }
}

private fun DocumentStructureEstimator.Companion.overprints(first: Line, second: Line): Boolean {
    if (!hasLineBox(first) || !hasLineBox(second)) return false
    val glyphSize = minOf(first.fontSize, second.fontSize)
    val shared = minOf(first.right, second.right) - maxOf(first.left, second.left)
    // Example: font sizes 10 and 12 with widths 100 and 80 need centers within 7.5 and a shared
    // span of at least 40.
    return abs(first.centerY - second.centerY) <= 0.75f * glyphSize
        && shared >= 0.5f * minOf(first.width, second.width)
        && shared >= 4f * glyphSize
}

// The line's box height is positive and at most twice its font size
private fun DocumentStructureEstimator.Companion.hasLineBox(line: Line): Boolean {
    val height = line.top - line.bottom
    return line.fontSize > 0f && height > 0f && height <= line.fontSize * 2f
}

private fun DocumentStructureEstimator.Companion.columnsAgree(first: Line, second: Line, minimumOverlap: Float): Boolean {
    val overlap = min(first.right, second.right) - max(first.left, second.left)
    // Example: widths 200 and 150 at 0.85 need 127.5 of overlap. The floor of 1 still demands a
    // positive overlap from zero-width lines.
    return overlap >= minimumOverlap * max(1f, minOf(first.width, second.width))
}

// Both lines sit at nearly the same height
private fun DocumentStructureEstimator.Companion.sitInPlace(first: Line, second: Line): Boolean =
    if (hasLineBox(first) && hasLineBox(second)) {
        verticalOffset(first, second) <= 0.35f
    } else {
        // Used when either box is missing or implausible: both edges must lie within 35% of the
        // larger font size.
        val tolerance = 0.35f * max(first.fontSize, second.fontSize)
        abs(first.top - second.top) <= tolerance && abs(first.bottom - second.bottom) <= tolerance
    }

// Compares the code points of both strings exactly, ignoring whitespace
private fun DocumentStructureEstimator.Companion.sameCharacters(first: String, second: String): Boolean {
    fun visible(text: String): IntArray =
        text
            .codePoints()
            .filter { scalar ->
                !Character.isWhitespace(scalar) && !Character.isSpaceChar(scalar) && scalar != 0x85
            }
            .toArray()
    return visible(first).contentEquals(visible(second))
}

// Lowercased alphanumeric code points of the text
fun DocumentStructureEstimator.Companion.overlaidKey(text: String): IntArray {
    return text
        .lowercase()
        .codePoints()
        .filter { isSwiftAlphanumeric(it) }
        .toArray()
}

private fun DocumentStructureEstimator.Companion.fontSizesAgree(first: Line, second: Line): Boolean {
    val smaller = minOf(first.fontSize, second.fontSize)
    // Zero or negative sizes never agree. Example: 10 and 13.5 agree, 10 and 14 do not.
    return smaller > 0f && maxOf(first.fontSize, second.fontSize) / smaller <= 1.35f
}

// Distance between the vertical centers, relative to the taller line box
private fun DocumentStructureEstimator.Companion.verticalOffset(first: Line, second: Line): Float {
    val height = max(abs(first.top - first.bottom), abs(second.top - second.bottom))
    // Infinity makes sitInPlace fail.
    if (height <= 0f) return Float.POSITIVE_INFINITY
    return abs(first.centerY - second.centerY) / height
}

// Longest common run relative to the shorter key, or 0 when the run is shorter than the
// required length; shared grams serve as a cheap prefilter
private fun DocumentStructureEstimator.Companion.similarity(
    first: OverlaidSignature,
    second: OverlaidSignature,
    dropping: OverlaidSignature
): Double {
    val smaller = minOf(first.count, second.count)
    if (smaller <= 0) return 0.0
    // A shorter key under 20 code points never matches. Example: counts 30 and 60 with dropping 60
    // give required max(20, 15, 20) = 20.
    val required = maxOf(
        20,
        ceil(0.50 * smaller).toInt(),
        ceil(dropping.count * (1.0 / 3.0)).toInt(),
    )
    if (smaller < required) return 0.0
    // Example: required 20 needs 13 shared grams before the run is computed.
    val headroom = maxOf(1, required - 7)
    val (query, document) = if (first.grams.size <= second.grams.size) {
        first.grams to second.grams
    } else {
        second.grams to first.grams
    }
    var hits = 0
    var remaining = query.size
    for (gram in query) {
        if (gram in document && ++hits >= headroom) break
        --remaining
        // Stops as soon as the unchecked grams can no longer reach headroom.
        if (hits + remaining < headroom) return 0.0
    }
    if (hits < headroom) return 0.0
    val run = longestCommonRun(first.scalars, second.scalars)
    if (run < required) return 0.0
    // A nonzero result lies between 0.5 and 1, because run is at least required, which is at least
    // half of smaller.
    return run.toDouble() / smaller
}

// Longest common run relative to the shorter array
fun DocumentStructureEstimator.Companion.commonRunRatio(a: IntArray, b: IntArray): Double {
    // Example: [1,2,3] and [2,3,4,5] share the run [2,3], giving 2/3.
    val smaller = minOf(a.size, b.size)
    if (smaller <= 0) return 0.0
    return longestCommonRun(a, b).toDouble() / smaller
}

// Length of the longest common contiguous run of both arrays
fun DocumentStructureEstimator.Companion.longestCommonRun(a: IntArray, b: IntArray): Int {
    if (a.isEmpty() || b.isEmpty()) return 0
    // Two rolling rows take O(a.size * b.size) time and O(b.size) memory. Slot 0 stays 0 in both
    // rows.
    var previous = IntArray(b.size + 1)
    var current = IntArray(b.size + 1)
    var best = 0
    for (scalarInA in a) {
        for (index in b.indices) {
            if (scalarInA == b[index]) {
                // Extends the run that ended at the previous positions. Example: "abcd" and "xbcy"
                // give 2.
                current[index + 1] = previous[index] + 1
                if (current[index + 1] > best) best = current[index + 1]
            } else {
                current[index + 1] = 0
            }
        }
        val swap = previous
        previous = current
        current = swap
    }
    return best
}
