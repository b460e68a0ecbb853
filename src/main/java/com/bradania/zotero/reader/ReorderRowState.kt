package com.bradania.zotero.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope

/**
 * Live drag-to-reorder state for a row of cells. Holds each cell's offset from its slot as
 * animatable state and reports every change through [onOffsetChanged].
 */
class ReorderRowState<K : Any>(private val scope: CoroutineScope) {
    /** The row's current cell slots; copied when a drag [begin]s. */
    var slots: List<ReorderSlot<K>> = emptyList()

    /** Called with every offset change of a cell. */
    var onOffsetChanged: ((K, Float) -> Unit)? = null

    /** The cell being dragged, or `null` when idle. */
    var dragging: K? by mutableStateOf(null)
        private set

    /**
     * The cell to render raised. Set together with [dragging] and kept after the drag ends until
     * that cell has settled home.
     */
    var raised: K? by mutableStateOf(null)
        private set

    /** Per-cell offset animations, created on demand. */
    private val offsets = HashMap<K, OffsetAnim>()

    /** The slots the current drag started from. */
    private var startSlots: List<ReorderSlot<K>> = emptyList()

    /** Index of the slot the dragged cell currently lands at. */
    private var landing = -1

    /** Each cell's arrangement (landing) position for [landing]. */
    private var arranged: Map<K, Float> = emptyMap()

    /**
     * Offset of the dragged cell from its start slot, built up across dragBy calls and kept within
     * the row.
     */
    private var dragDx = 0f

    /** Whether reorder motion animates (see [reorderAnimates]); pinned at [begin] so a drag stays consistent. */
    private var animates = true

    /** The offset animation for [key], created on first use. */
    private fun anim(key: K) = offsets.getOrPut(key) { OffsetAnim { px -> onOffsetChanged?.invoke(key, px) } }

    /** Current offset for [key]. */
    fun offset(key: K) = anim(key).value

    /** Begins a drag of [key] (no-op for an unknown key, while a drag is in flight, or for a sub-two-cell row). */
    fun begin(key: K, animated: Boolean = reorderAnimates()): Boolean {
        // Fewer than two cells leaves nowhere to move, and a second begin must not restart a drag
        // already in flight.
        if (dragging != null || slots.size < 2 || slots.none { it.key == key }) return false
        animates = animated
        startSlots = slots
        // Seek from the cell's *current* offset (not 0).
        dragDx = anim(key).value
        // Reset every other cell's offset.
        startSlots.forEach { if (it.key != key) anim(it.key).snap(0f) }
        // landing indexes the row without the dragged cell inserted, so it equals the start index
        // until the cell crosses a neighbour.
        landing = startSlots.indexOfFirst { it.key == key }
        arranged = arrangement(startSlots.map { it.key })
        dragging = key
        raised = key
        return true
    }

    /** Advances the drag by [delta] px, clamped to the row, and rearranges the other cells live. */
    fun dragBy(delta: Float) {
        val key = dragging ?: return
        val start = startSlots.first { it.key == key }
        // Clamp the travel to the row's extent.
        val lo = startSlots.first().start - start.start
        val hi = startSlots.last().end - start.end
        dragDx = (dragDx + delta).coerceIn(lo, hi)
        anim(key).snap(dragDx)
        val others = startSlots.filter { it.key != key }
        val idx = ReaderSectionOrder.landingIndex(
            leadingEdge = start.start + dragDx,
            trailingEdge = start.end + dragDx,
            towardsEnd = dragDx >= 0f,
            otherCenters = others.map { it.center },
        )
        if (idx != landing) {
            landing = idx
            // idx counts positions among the other cells, so inserting the key there gives the
            // full order for that landing.
            arranged = arrangement(others.map { it.key }.toMutableList().apply { add(idx, key) })
            // Animate the landing gaps; the lifted cell stays finger-controlled (instant).
            others.forEach { anim(it.key).animateTo(scope, arranged.getValue(it.key) - it.start, animates) }
        }
    }

    /** Ends the drag and returns the new order; null when nothing was dragged or the order is unchanged. */
    fun end(): List<K>? {
        val key = dragging ?: return null
        dragging = null
        // The order is unchanged, so no rebase is needed; the cells still spring home, but null is
        // returned.
        if (landing == startSlots.indexOfFirst { it.key == key }) return settle(key).let { null }
        // Rebase the offsets onto the new arrangement, then spring every cell to zero offset.
        startSlots.forEach { anim(it.key).snap(it.start + anim(it.key).value - arranged.getValue(it.key)) }
        settle(key)
        // Sorting by arranged start yields the cells in their new left-to-right order.
        return startSlots.map { it.key }.sortedBy { arranged.getValue(it) }
    }

    /** Abandons the drag, springing every cell home. A no-op when idle. */
    fun cancel() {
        val key = dragging ?: return
        dragging = null
        settle(key)
    }

    /** Springs every cell home; the [draggedKey] cell lowers its `raised` cue once it settles. */
    private fun settle(draggedKey: K) = startSlots.forEach { s ->
        if (s.key == draggedKey) {
            // Only the dragged cell's settle clears raised, so its raised cue lasts until it is
            // back home.
            anim(s.key).animateTo(scope, 0f, animates) {
                // A new drag claims `raised` right away – tearing this one down must not clobber it.
                if (dragging == null && raised == draggedKey) raised = null
            }
        } else {
            anim(s.key).animateTo(scope, 0f, animates)
        }
    }

    /** Each cell's start position when the row is laid out in [order], keeping the row's gaps. */
    private fun arrangement(order: List<K>): Map<K, Float> {
        val widths = startSlots.associate { it.key to it.width }
        // Gaps stay with positions, not cells: widths 100 and 50 with a 10 gap, reordered, put the
        // second cell at 0 and the first at 60.
        val gaps = startSlots.zipWithNext { a, b -> b.start - a.end }
        var cursor = startSlots.first().start
        val out = LinkedHashMap<K, Float>()
        order.forEachIndexed { i, key ->
            out[key] = cursor
            // The last position has no following gap, so getOrNull adds 0.
            cursor += widths.getValue(key) + (gaps.getOrNull(i) ?: 0f)
        }
        return out
    }
}
