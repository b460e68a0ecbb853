@file:JvmName("ReadingLineKt")

package com.bradania.zotero.pdf

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

/** Whether the line's box is both wider and taller than 40% of the page height, and at least half as tall as wide. */
fun ReadingLine.fillsThePage(pageHeight: Float): Boolean {
    if (pageHeight <= 0f) return false
    val edge = pageHeight * 0.4f
    val w = abs(rect.right - rect.left)
    // abs accepts either vertical orientation of the box.
    val h = abs(rect.top - rect.bottom)
    return w > edge && h > edge && h > w * 0.5f
}

/**
 * Whether a page-filling line is a single run of text laid out along a slanted axis:
 * the centres of its character boxes must stay close to the line from the first to the
 * last centre, with no large gaps between consecutive centres along it.
 */
fun ReadingLine.isRotated(pageHeight: Float, charBoxes: FloatArray?): Boolean {
    if (!fillsThePage(pageHeight) || charBoxes == null || startCharIndex < 0) return false
    val cxs = ArrayList<FloatArray>()
    // Each box takes four floats, so the range stops at the last complete box.
    for (c in startCharIndex until minOf(startCharIndex + text.length, charBoxes.size / 4)) {
        val o = c * 4
        val left = charBoxes[o]
        val bottom = charBoxes[o + 1]
        val right = charBoxes[o + 2]
        val top = charBoxes[o + 3]
        // Skip only boxes that are empty in both directions.
        if (right <= left && top <= bottom) continue
        cxs.add(floatArrayOf((left + right) / 2f, (bottom + top) / 2f))
    }
    if (cxs.size < ROTATED_LINE_MIN_CHARACTERS) return false
    // Sorting by x then y makes the first and last centres the two ends of the axis.
    cxs.sortWith(compareBy({ it[0] }, { it[1] }))
    val (p0, p1) = cxs.first() to cxs.last()
    val dx = p1[0] - p0[0]
    val dy = p1[1] - p0[1]
    val length = hypot(dx, dy)
    // Coincident end centres give no axis and would divide by zero.
    if (length <= 0f) return false
    // The tolerance never drops below the font size; a 300-unit axis with a 12-point font allows
    // max(12, 30) = 30.
    val tolerance = max(
        fontSize.toFloat(),
        ROTATED_LINE_SLOPE_TOLERANCE * length,
    )
    val along = FloatArray(cxs.size)
    for (i in cxs.indices) {
        val rx = cxs[i][0] - p0[0]
        val ry = cxs[i][1] - p0[1]
        // Distance from the axis must stay within tolerance; record the position along it.
        if (abs(rx * dy - ry * dx) / length > tolerance) return false
        along[i] = (rx * dx + ry * dy) / length
    }
    along.sort()
    for (i in 1 until along.size) {
        // A gap over half the axis length means separate clusters rather than one run.
        if (along[i] - along[i - 1] > 0.5f * length) return false
    }
    return true
}

const val SIDEWAYS_MIN_CHARACTERS = 3
/** Minimum number of character centres needed to test a line for rotation. */
const val ROTATED_LINE_MIN_CHARACTERS = 4
/** Allowed distance of a centre from the line's axis, as a share of the axis length. */
const val ROTATED_LINE_SLOPE_TOLERANCE = 0.1f
const val ROTATED_LINE_BOX_SHARE = 0.4f
