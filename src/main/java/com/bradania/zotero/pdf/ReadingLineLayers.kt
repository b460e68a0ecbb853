package com.bradania.zotero.pdf

import com.bradania.zotero.reading.DocumentStructureEstimator
import com.bradania.zotero.reading.longestCommonRun

/**
 * Splits a geometric row into layers of text drawn on top of each other.
 *
 * Two fragments count as stacked when their boxes overlap vertically by a
 * share of the smaller height, overlap horizontally by a share of the narrower
 * width, and draw almost the same letters.
 */
object ReadingLineLayers {
    /**
     * The fragments grouped into layers. A line with no clear overlap comes
     * back as the one layer it always was.
     */
    fun of(row: List<LineFragment>): List<List<LineFragment>> {
        // With fewer than two fragments nothing can be stacked.
        if (row.size < 2) return listOf(row)
        // Without a stream position for every fragment the drawing order is
        // unknown, so the row stays whole.
        if (row.any { it.firstChar < 0 }) return listOf(row)
        // Layers are filled in stream order, so the first fragment drawn always opens the first
        // layer.
        val sorted = row.sortedBy { it.firstChar }
        // The sequence is lazy, so the any() below stops at the first stacked pair instead of
        // testing every pair.
        val pairs =
            sequence {
                for (i in sorted.indices) {
                    for (j in i + 1 until sorted.size) {
                        yield(sorted[i] to sorted[j])
                    }
                }
            }
        val stacked = pairs.any { (a, b) -> setOver(a, b) }
        // Returns the row in its original order, not sorted.
        if (!stacked) return listOf(row)
        // Put each fragment into a layer none of whose fragments it is stacked
        // on: the current layer if its font family fits, else one already
        // holding that family, else the first free layer, else a new one.
        val groups = ArrayList<MutableList<LineFragment>>()
        val faces = ArrayList<MutableSet<String>>()
        var sticky: Int? = null
        for (fragment in sorted) {
            val family = fragment.family
            // True when the fragment is stacked on none of the fragments already in that layer.
            fun setOver(index: Int): Boolean {
                return groups[index].none { existing -> setOver(existing, fragment) }
            }
            // Passes when the family is unknown, the layer has no family yet, or the layer already
            // holds this family.
            fun sameFace(index: Int): Boolean {
                return family == null || faces[index].isEmpty() || faces[index].contains(family)
            }

            val index =
                if (sticky != null && setOver(sticky)) {
                    if (sameFace(sticky)) {
                        sticky
                    } else {
                        // The current layer is free but holds another family: a different free
                        // layer with this family wins, else the fragment stays put.
                        groups.indices.indexOfFirst { it != sticky && setOver(it) && family != null && family in faces[it] }
                            .takeIf { it >= 0 }
                            ?: sticky
                    }
                } else {
                    groups.indices
                        .indexOfFirst { setOver(it) && family != null && family in faces[it] }
                        .takeIf { it >= 0 }
                        ?: groups.indices
                            .indexOfFirst { setOver(it) }
                            .takeIf { it >= 0 }
                            ?: groups.size.also {
                                groups.add(mutableListOf())
                                faces.add(mutableSetOf())
                            }
                }
            // The next fragment tries this layer first, so a run of consecutive fragments stays
            // together.
            sticky = index
            groups[index].add(fragment)
            if (family != null) faces[index].add(family)
        }
        // At least two layers, because the stacked pair found above can never share one.
        return groups
    }

    private fun setOver(
        a: LineFragment,
        b: LineFragment,
    ): Boolean {
        val heightA = a.rect.top - a.rect.bottom
        val heightB = b.rect.top - b.rect.bottom
        val min = minOf(heightA, heightB)
        // Heights 10 and 8 need at least 2 of vertical overlap.
        if (PageLineGeometry.overlap(a.rect, b.rect) < min * LAYER_MIN_HEIGHT_SHARE) return false
        // ownText is preferred when present, so the pair is compared on that text.
        return drawnTwice(
            a.rect.left,
            a.rect.right,
            b.rect.left,
            b.rect.right,
            maxOf(a.size, b.size),
            a.ownText ?: a.text,
            b.ownText ?: b.text,
        )
    }

    /**
     * The horizontal pre-filter plus text test for one pair, on raw rectangle
     * edges.
     */
    fun drawnTwice(
        aLeft: Float,
        aRight: Float,
        bLeft: Float,
        bRight: Float,
        size: Float,
        textA: String,
        textB: String,
    ): Boolean {
        val minWidth = minOf(aRight - aLeft, bRight - bLeft)
        // With size 10, a fragment narrower than 15 never counts.
        if (minWidth < size * LAYER_MIN_WIDTH_EM) return false
        val shared = minOf(aRight, bRight) - maxOf(aLeft, bLeft)
        // Widths 40 and 30 must share at least 15.
        if (shared < minWidth * LAYER_MIN_OVERLAP) return false
        return sameLetters(textA, textB)
    }

    /**
     * Whether the shorter string is contained in the longer one or mostly
     * present along a common run of it, with case and non-alphanumerics
     * ignored.
     */
    fun sameLetters(
        a: String,
        b: String,
    ): Boolean {
        val x = lettersOnly(a)
        val y = lettersOnly(b)
        val (shorter, longer) = if (x.length <= y.length) x to y else y to x
        // Shorter texts, empty ones included, never match.
        if (shorter.length < LAYER_MIN_LETTERS) return false
        if (longer.contains(shorter)) return true
        val run =
            DocumentStructureEstimator.longestCommonRun(
                shorter.map { it.code }.toIntArray(),
                longer.map { it.code }.toIntArray(),
            )
        // A 10-letter shorter text needs a run of 6; a 5-letter one needs max(4, 3) = 4.
        return run >= maxOf(LAYER_MIN_LETTERS.toFloat(), shorter.length * LAYER_MIN_SHARED_LETTERS)
    }

    /** Letters and digits only, lowercased. */
    private fun lettersOnly(s: String): String = s.filter(Char::isLetterOrDigit).lowercase()

    /** Share of the smaller height the two boxes must overlap vertically. */
    const val LAYER_MIN_HEIGHT_SHARE = 0.25f

    /** Fewest letters the shorter text needs before a match can count. */
    const val LAYER_MIN_LETTERS = 4

    /** Narrowest fragment, in ems of the larger font size, that can count as a layer. */
    const val LAYER_MIN_WIDTH_EM = 1.5f

    /** Share of the narrower fragment's width the two must overlap horizontally. */
    const val LAYER_MIN_OVERLAP = 0.5f

    /** Share of the shorter text a common run must cover. */
    const val LAYER_MIN_SHARED_LETTERS = 0.6f
}
