package com.bradania.zotero.reader

import com.bradania.zotero.annotations.AnnotationKind
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.annotations.rgbTriple

/**
 * The repeat guard for a new markup: what a selection lands on among the existing marks of its
 * kind, and what to do with them — create a new mark, remove, recolour, or leave things as they are.
 *
 * The guard works on geometry: how much of the selection lies on the marks, and how much of the
 * marks lies on the selection.
 *
 * Pure: rows in, decision out. The lookup, and everything it belongs to, stays with the screen.
 */
internal object MarkupRepeat {

    /** One mark as we read it: its id, the rgb it is painted in, and where it lies. */
    data class Mark(val id: String, val rgb: Int, val positions: List<AnnotationPosition>)

    /** The share of a stretch that has to be covered for the selection and the marks to count as the same. */
    const val SAME_STRETCH_SHARE = 0.9

    /** Overlap length up to which a mark only touches the selection and is not counted. */
    const val TOUCH_LENGTH = 1.5

    /**
     * The marks of [kind] read from the rows, one per id. Area highlights are left out, and so are
     * the ids in [besides].
     */
    fun marks(kind: String, rows: List<StoredHighlight>, besides: Set<String> = emptySet()): List<Mark> =
        rows.filter { it.kind == kind && it.id !in besides }
            .groupBy { it.id }
            .mapNotNull { (id, group) ->
                val row = group.first()
                // The area check sees every rect of the id across its rows, but only the first
                // row's text.
                if (AreaHighlightEdit.isAreaHighlight(kind, group.flatMap { it.pageRects }, row.text)) null
                else Mark(
                    id,
                    rgb = row.colorArgb and 0xFFFFFF,
                    positions = group.flatMap { it.pageRects.map { r -> AnnotationPosition.fromPageRect(r, it.pageIndex) } },
                )
            }

    /**
     * The outcome for a new selection, from how much of the selection lies on the marks and how
     * much of the marks lies on the selection.
     */
    sealed interface Decision {
        /** Nothing to act on: the mark is added, like any new stretch. */
        data object Create : Decision

        /** Drop every covering mark. */
        data class Remove(val ids: List<String>) : Decision

        /** Give these marks the colour in hand. */
        data class Recolor(val ids: List<String>) : Decision

        /** Everything already carries the colour in hand, so nothing changes. */
        data object AlreadyMarked : Decision
    }

    fun decide(selection: List<AnnotationPosition>, rgb: Int, marks: List<Mark>): Decision {
        val mine = selection.map(::Line)
        val mine_length = mine.sumOf { it.length }
        // An empty selection, or one whose rects all have zero width, is simply created.
        if (mine_length <= 0.0) return Decision.Create

        val overlapping = marks.mapNotNull { mark ->
            val theirs = mark.positions.map(::Line)
            // This measures how much of the mark lies on the selection. A mark sharing only 1.5
            // units or less is left out entirely.
            if (covered(theirs, mine) > TOUCH_LENGTH) mark to theirs else null
        }
        if (overlapping.isEmpty()) return Decision.Create

        val theirs = overlapping.flatMap { it.second }
        val theirs_length = theirs.sumOf { it.length }
        // The selection has to lie almost wholly on the marks it touches.
        val covered_share = covered(mine, theirs) / mine_length
        // Example: a selection 100 long with 95 of it on marks has a share of 0.95, so it goes on.
        if (covered_share < SAME_STRETCH_SHARE) return Decision.Create

        val recolour = overlapping.filter { it.first.rgb != rgb }.map { it.first.id }
        // A mark 200 long that the selection covers for 95 has a share of 0.475. It is then
        // AlreadyMarked if every mark has the colour, otherwise Create.
        val same_colour_share = if (theirs_length > 0) covered(theirs, mine) / theirs_length else 0.0

        val ids = overlapping.map { it.first.id }
        return when {
            // The selection covers nearly all of the marks: remove them when they already carry
            // the colour, otherwise recolour those that don't.
            same_colour_share >= SAME_STRETCH_SHARE ->
                if (recolour.isEmpty()) Decision.Remove(ids) else Decision.Recolor(recolour)
            // The marks reach beyond the selection and all carry the colour in hand.
            recolour.isEmpty() -> Decision.AlreadyMarked
            else -> Decision.Create
        }
    }

    /** The picked colour, or the kind's default when none is picked. */
    fun colorInHand(kind: String, picked: Triple<Int, Int, Int>?): Triple<Int, Int, Int> =
        picked ?: rgbTriple(AnnotationKind.defaultArgb(kind))

    /**
     * Packs into 0xRRGGBB, e.g. (255, 128, 0) gives 0xFF8000. Each channel is expected in 0..255,
     * and nothing is masked.
     */
    fun rgb(color: Triple<Int, Int, Int>): Int = (color.first shl 16) or (color.second shl 8) or color.third

    /** How much of [lines] is also on [cover] — overlapping stretches counted once. */
    private fun covered(lines: List<Line>, cover: List<Line>): Double {
        var sum = 0.0
        for (line in lines) {
            // The furthest point counted so far on this line, so overlapping cover is not counted
            // twice.
            var end = Double.NEGATIVE_INFINITY
            val stretches = cover.filter { it.isOnLine(line) }
                .map { maxOf(it.start, line.start) to minOf(it.end, line.end) }
                .filter { (from, to) -> to > from }
                .sortedBy { it.first }
            for ((from, to) in stretches) {
                // Example: cover stretches [0,10] and [5,12] count 10 + 2 = 12. A stretch ending
                // at or before the counted point adds nothing.
                if (to <= end) continue
                sum += to - maxOf(from, end)
                end = to
            }
        }
        return sum
    }

    /** A position read as a stretch along its text line. */
    private class Line(position: AnnotationPosition) {
        val page = position.page
        /**
         * Corners may come in either order. They are normalised so start <= end and low <= high.
         */
        val start = minOf(position.topLeftX, position.bottomRightX)
        val end = maxOf(position.topLeftX, position.bottomRightX)
        val low = minOf(position.topLeftY, position.bottomRightY)
        val high = maxOf(position.topLeftY, position.bottomRightY)

        val length get() = end - start
        val height get() = high - low

        fun isOnLine(other: Line): Boolean {
            if (page != other.page) return false
            val overlap = minOf(high, other.high) - maxOf(low, other.low)
            // Two rects share a line when they overlap vertically by at least half the shorter one's height.
            return overlap >= minOf(height, other.height) * 0.5 && overlap > 0
        }
    }
}
