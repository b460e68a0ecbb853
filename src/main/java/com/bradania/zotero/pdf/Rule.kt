package com.bradania.zotero.pdf

import kotlin.math.abs

/**
 * A ruled line on a page. It is horizontal when it runs further in x than in
 * y, vertical otherwise.
 */
data class Rule(
    val x0: Float,
    val y0: Float,
    val x1: Float,
    val y1: Float,
    val thickness: Float,
) {
    /**
     * Equal extents, a 45° rule or a zero-length point, count as vertical.
     */
    val isHorizontal: Boolean get() = abs(y1 - y0) < abs(x1 - x0)

    /** Length along the rule's own axis. */
    val length: Float get() = if (isHorizontal) abs(x1 - x0) else abs(y1 - y0)

    /** Position on the cross axis. */
    val at: Float get() = if (isHorizontal) (y0 + y1) / 2f else (x0 + x1) / 2f

    /** Start and end along the rule's own axis. */
    val from: Float get() = if (isHorizontal) minOf(x0, x1) else minOf(y0, y1)

    val to: Float get() = if (isHorizontal) maxOf(x0, x1) else maxOf(y0, y1)

    companion object {
        /**
         * Joins rules of the same orientation that lie within [tolerance] of
         * each other on the cross axis and touch or overlap along their own
         * axis into one rule.
         *
         * [tolerance] is a position epsilon in the same page unit as the
         * geometry.
         */
        fun fold(
            rules: List<Rule>,
            tolerance: Float = 1f,
        ): List<Rule> {
            val kept = ArrayList<Rule>()
            // Horizontals sort first, then by cross position and start; each rule joins the
            // latest kept rule that it touches.
            for (rule in rules.sortedWith(compareBy({ !it.isHorizontal }, { it.at }, { it.from }))) {
                val index = kept.indexOfLast { last ->
                    last.isHorizontal == rule.isHorizontal &&
                        abs(last.at - rule.at) <= tolerance &&
                        rule.from <= last.to + tolerance &&
                        rule.to >= last.from - tolerance
                }
                if (index >= 0) {
                    val last = kept[index]
                    val from = minOf(last.from, rule.from)
                    val to = maxOf(last.to, rule.to)
                    // Each merge averages with the running position: 0, 0.8 and 1.2 give 0.4, then
                    // 0.8, so a chain can end further than tolerance from its first rule.
                    val cross = (last.at + rule.at) / 2f
                    kept[index] =
                        if (rule.isHorizontal) {
                            // The thicker of the two is kept.
                            Rule(from, cross, to, cross, maxOf(last.thickness, rule.thickness))
                        } else {
                            Rule(cross, from, cross, to, maxOf(last.thickness, rule.thickness))
                        }
                } else {
                    kept.add(rule)
                }
            }
            return kept
        }
    }
}
