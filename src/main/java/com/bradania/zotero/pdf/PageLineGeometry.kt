package com.bradania.zotero.pdf

import android.graphics.RectF

import com.bradania.zotero.reading.keyWithLargestValue

import java.util.HashMap
import java.util.HashSet

import kotlin.collections.ArrayDeque
import kotlin.ranges.ClosedFloatingPointRange

/** Rectangle and same-row tests over line fragments in page space, where top lies above bottom,
 *  plus the margin-stamp classification built on them. */
object PageLineGeometry {
    /** Fraction of the smaller height two boxes must overlap by to share a row. */
    const val BAND_WIDEN_OVERLAP = 0.5f

    /** Minimum height, in type sizes, of a vertical fragment. */
    const val VERTICAL_MIN_HEIGHT_EM = 2f

    /** Shortest text a line needs to help state where a page's text begins and ends. */
    const val TEXT_LINE_MIN_LENGTH = 10

    /** Relative size slack around the running type size such lines share. */
    const val TEXT_LINE_SIZE_TOLERANCE = 0.15f

    /** Fewer such lines than this, and every fragment decides the text span. */
    const val TEXT_SPAN_MIN_LINES = 3

    /** How far a line may still reach into the text span and count as outside it. */
    const val MARGIN_STAMP_INSIDE_TOLERANCE = 2f

    /** Widest gap, in type sizes, between two lines that are tied to each other. */
    const val MARGIN_STAMP_TIE_REACH = 2f

    /** Smallest box covering both [a] and [b]. */
    fun union(a: RectF, b: RectF) = RectF(minOf(a.left, b.left), maxOf(a.top, b.top),
        maxOf(a.right, b.right), minOf(a.bottom, b.bottom))

    /** Whether [a] and [b] share a row: they overlap by more than half the smaller height, or
     *  overlap at all when one is less than half as tall as the other. */
    fun sameRow(a: RectF, b: RectF, aHeight: Float = a.top - a.bottom): Boolean {
        val overlap = overlap(a, b)
        val min = minOf(aHeight, b.top - b.bottom)
        val max = maxOf(aHeight, b.top - b.bottom)

        // Heights 10 and 12 with overlap 6 pass the first test (6 > 5); heights 4 and 12 pass the
        // second with any positive overlap.
        return overlap > min * BAND_WIDEN_OVERLAP ||
            (overlap > 0f && min < max * BAND_WIDEN_OVERLAP)
    }

    /** Vertical overlap of the extents; negative = a visible gap between them. */
    fun overlap(a: RectF, b: RectF): Float = minOf(a.top, b.top) - maxOf(a.bottom, b.bottom)

    /** Horizontal gap between the fragments; negative = they overlap horizontally. */
    fun gap(a: LineFragment, b: LineFragment): Float =
        maxOf(b.rect.left - a.rect.right, a.rect.left - b.rect.right)

    /** The type size covering the most characters; 10 when there are no fragments. */
    internal fun runningTypeSize(fragments: List<LineFragment>): Float {
        val weight = HashMap<Float, Int>()

        // Sizes are weighted by character count, and float keys must match exactly, so 10.0 and
        // 10.01 count apart.
        for (fragment in fragments) weight.merge(fragment.size, fragment.text.length, Int::plus)

        // 10 is used when no size is weighted.
        return weight.keyWithLargestValue() ?: 10f
    }

    /** Taller than three widths and than [VERTICAL_MIN_HEIGHT_EM] type sizes. */
    fun isVertical(rect: RectF, size: Float): Boolean =
        rect.top - rect.bottom > rect.width() * 3f &&
            rect.top - rect.bottom > size * VERTICAL_MIN_HEIGHT_EM

    /** Indices of [runs] standing in the margin beside the page's text span. Without a text span
     *  every run counts. On pages other than the first, marked runs tied to an unmarked run, or
     *  to a sideways or upended piece inside the span, are unmarked again, and that spreads from
     *  each unmarked run to its own tied neighbours. */
    internal fun marginStamps(pieces: List<LineFragment>, runs: List<LineFragment>,
        firstPage: Boolean): Set<Int> {
        // Without pieces there is no span.
        val span = textSpan(pieces) ?: return runs.indices.toSet()
        val marked = runs.indices.filterTo(HashSet()) { i ->
            marginStampsOutside(span, runs[i].rect)
        }

        if (firstPage || marked.isEmpty()) return marked

        val current = ArrayDeque<LineFragment>()

        // Unmarked runs seed the spread of unmarking.
        runs.indices.filterNot(marked::contains).mapTo(current) { runs[it] }
        for (piece in pieces) {
            if (!(piece.sideways || standsOnEnd(piece))) continue
            // Only sideways or upended pieces inside the span seed it too; those outside do not.
            if (!marginStampsOutside(span, piece.rect)) current.add(piece)
        }

        while (current.isNotEmpty()) {
            // A run leaves marked before it is queued, so each is queued at most once and the loop
            // ends.
            val head = current.removeLast()

            // filter builds a new list, so removing from marked during this loop is allowed.
            for (stamp in marked.filter { marginStampsTied(runs[it], head) }) {
                marked.remove(stamp)
                current.add(runs[stamp])
            }
        }

        return marked
    }

    /** Horizontal extent of the page's text: of the upright lines long enough and near the
     *  running type size if there are at least [TEXT_SPAN_MIN_LINES] of them, else of all
     *  pieces. Null when there are no pieces. */
    private fun textSpan(
        pieces: List<LineFragment>,
    ): ClosedFloatingPointRange<Float>? {
        if (pieces.isEmpty()) return null

        val size = runningTypeSize(pieces)

        // A line qualifies when upright, at least 10 characters and within 15% of the running
        // size: 8.5 to 11.5 for size 10.
        val qualifying = pieces.filter { piece ->
            !(piece.rect.top - piece.rect.bottom > piece.rect.width() ||
                piece.text.length < TEXT_LINE_MIN_LENGTH ||
                kotlin.math.abs(
                    piece.size - size) > TEXT_LINE_SIZE_TOLERANCE * size)
        }
        // With fewer than three qualifying lines every piece widens the span, upright or not.
        val column = (qualifying.takeIf { it.size >= TEXT_SPAN_MIN_LINES }
            ?: pieces).fold<LineFragment, ClosedFloatingPointRange<Float>?>(
            null) { span, piece ->
                val r = piece.rect
                // The first piece sets the span; later ones only widen it.
                span?.let { minOf(it.start, r.left)..maxOf(it.endInclusive, r.right) }
                    ?: r.left..r.right
            }

        return column
    }

    /** At least three times taller than wide, with two or more non-whitespace characters. */
    private fun standsOnEnd(piece: LineFragment): Boolean =
        piece.rect.top - piece.rect.bottom >= piece.rect.width() * 3f
            && piece.text.count {
                !it.isWhitespace()
            } >= 2

    /** Whether [r] lies left or right of [span]: its center is past the span's edge and it
     *  reaches no more than [MARGIN_STAMP_INSIDE_TOLERANCE] into the span. */
    private fun marginStampsOutside(span: ClosedFloatingPointRange<Float>, r: RectF): Boolean {
        val center = (r.left + r.right) / 2f

        // With span 100..500, a run centred left of 100 counts if its right edge is at most 102.
        return center < span.start && r.right <= span.start + MARGIN_STAMP_INSIDE_TOLERANCE ||
            center > span.endInclusive && r.left >= span.endInclusive - MARGIN_STAMP_INSIDE_TOLERANCE
    }

    /** Vertically overlapping lines whose horizontal gap is no wider than
     *  [MARGIN_STAMP_TIE_REACH] of the larger type size. */
    private fun marginStampsTied(a: LineFragment, b: LineFragment): Boolean {
        // Strict overlap, so lines that only touch vertically are not tied; a negative gap always
        // passes: sizes 9 and 12 allow a gap up to 24.
        return a.rect.bottom < b.rect.top &&
            b.rect.bottom < a.rect.top &&
            gap(a, b) <= maxOf(a.size, b.size) * MARGIN_STAMP_TIE_REACH
    }
}
