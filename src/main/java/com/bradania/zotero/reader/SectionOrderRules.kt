/*
 * Keeps the order of sections around one fixed main section, saved as comma-joined IDs. decode
 * rebuilds a saved order and adds any default sections it lacks through withMissing. moving,
 * screenMove and movedToEdge each return a new list rather than changing the one given.
 */
package com.bradania.zotero.reader

/**
 * Pure model of user-orderable sections around a fixed [main] section. Free of Android types;
 * callers keep their own section type.
 */
internal open class SectionOrderRules<S : Any>(
    private val main: S,
    private val id: (S) -> String,
    private val fromId: (String) -> S?,
) {
    enum class Side {
        LEADING,
        TRAILING,
    }

    data class ScreenMove<S>(val toScreenLeft: Boolean, val order: List<S>)

    /** Saved IDs tolerate absent sections while retaining their relative order. */
    fun decode(raw: String?, default: List<S>): List<S> =
        if (raw.isNullOrBlank()) {
            default
        } else {
            // The set drops unknown IDs and repeats but keeps first-seen order; if no known ID is
            // left, the default is used.
            raw.split(',')
                .mapNotNullTo(mutableSetOf()) { fromId(it.trim()) }
                .takeIf { it.isNotEmpty() }
                ?.let { withMissing(it.toList(), default) }
                ?: default
        }

    fun encode(order: List<S>): String = order.joinToString(",", transform = id)

    /** Inserts newly supplied defaults immediately after the nearest default-predecessor present. */
    fun withMissing(order: List<S>, default: List<S>): List<S> {
        val result = order.toMutableList()
        default.forEachIndexed { index, section ->
            if (section !in result) {
                // For order [C, A] and default [A, B, C], B's anchor is A, so B lands after it:
                // [C, A, B].
                val anchor = default.take(index).lastOrNull(result::contains)
                result.add(if (anchor == null) 0 else result.indexOf(anchor) + 1, section)
            }
        }
        return result
    }

    /**
     * Moves a full-order item so it lands at [visibleIndex] among currently shown sections.
     * Hidden neighbors keep their places.
     */
    fun moving(order: List<S>, dragged: S, visibleIndex: Int, shown: Set<S>): List<S> {
        val remaining = order.filterNot { it == dragged }
        val targets = remaining.filter { it in shown }
        val result = remaining.toMutableList()
        // If no shown section is left besides the dragged one, there is nothing to place it
        // against, so the order stays.
        if (targets.isEmpty()) return order
        when {
            // Out-of-range indexes go to the very front or back, past hidden sections. Otherwise
            // the dragged section lands just before the shown target: for [A, H, B, C] with H
            // hidden, dragging C to 1 gives [A, H, C, B].
            visibleIndex <= 0 -> result.add(0, dragged)
            visibleIndex >= targets.size -> result.add(dragged)
            else -> result.add(result.indexOf(targets[visibleIndex]), dragged)
        }
        return result
    }

    fun screenMove(order: List<S>, section: S, rtl: Boolean): ScreenMove<S>? {
        val logical = side(order, section) ?: return null
        // The section always goes to the far edge of the other logical side; in left-to-right, a
        // LEADING section moves right.
        val toScreenLeft = (logical == Side.LEADING) == rtl
        return ScreenMove(toScreenLeft, movedToEdge(order, section, toScreenLeft != rtl))
    }

    fun side(order: List<S>, section: S): Side? {
        if (section == main) return null
        val mainIndex = order.indexOf(main)
        val sectionIndex = order.indexOf(section)
        if (mainIndex < 0 || sectionIndex < 0) return null
        return if (sectionIndex < mainIndex) Side.LEADING else Side.TRAILING
    }

    fun movedToEdge(order: List<S>, section: S, leading: Boolean): List<S> {
        // Main, absent sections and those already on the destination side come back unchanged.
        if (section == main || section !in order) return order
        val destination = if (leading) Side.LEADING else Side.TRAILING
        if (side(order, section) == destination) return order
        val remaining = order.filterNot { it == section }
        return if (leading) listOf(section) + remaining else remaining + section
    }
}
