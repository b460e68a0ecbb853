package com.bradania.zotero.reading

import androidx.compose.ui.geometry.Offset
import kotlin.math.floor
import kotlin.math.max

/**
 * Encodes a caret as a character index plus a sub-character offset packed into one [Offset]:
 * `Offset(charIndex * INDEX_SCALE + encodeDx(dx), dy * DY_SCALE)`, where `dx` is measured in em
 * and `dy` in lines.
 *
 * The x component is split around [DX_CENTER] so negative and positive em offsets survive a
 * round-trip. Offsets up to [DX_FINE_LIMIT_EM] keep 0.01-em precision; larger offsets are stored
 * in 0.1-em steps up to [DX_COARSE_LIMIT_EM], so the encoded value stays inside its character's
 * cell.
 *
 * Also resolves a point to the nearest character of a [ReadingTextLayout], including points in
 * the dead space between lines.
 */
object ReadingTextAnchor {
    /** Width of one character index's cell in the encoded x. */
    const val INDEX_SCALE = 3000f

    /** Multiplier for `dy` (in lines). */
    const val DY_SCALE = 1000f

    /** `dx` is offset to store negative and positive values without overlap. */
    const val DX_CENTER = 1500f

    /** `dx` stores 0.01-em precision through this limit. Beyond it, 0.1-em steps. */
    const val DX_FINE_LIMIT_EM = 2f

    /**
     * Largest encodable horizontal magnitude: DX_FINE_LIMIT_EM + 1299 * 0.1, which keeps the
     * encoded value just inside the 1499-unit radius around DX_CENTER.
     */
    const val DX_COARSE_LIMIT_EM = 131.9f

    /**
     * Cost of one line of vertical distance, in em of horizontal distance, when picking the
     * nearest character.
     */
    const val LINE_COST_EM = 3f

    /** Scale applied to em offsets by [encodeRelative]. */
    const val RELATIVE_SCALE = 100f

    class Decoded(val charIndex: Int, val dxEm: Float, val dyLines: Float)

    /** A character index and the origin of its cell in the layout's coordinates. */
    class Anchor(val charIndex: Int, val origin: Offset)

    fun encodeDx(dxEm: Float): Float {
        val magnitudeScaled = kotlin.math.abs(dxEm).let { magnitude ->
            if (magnitude <= DX_FINE_LIMIT_EM) magnitude * 100f
            else (200f + (magnitude - DX_FINE_LIMIT_EM) * 10f).coerceAtMost(DX_CENTER - 1f)
        }
        /**
         * Example: 0.5 em gives 50, stored as 1550. -3 em gives 200 + 10 = 210, stored as 1290.
         */
        return (if (dxEm < 0f) -magnitudeScaled else magnitudeScaled) + DX_CENTER
    }

    fun decodeDx(encoded: Float): Float {
        val centered = encoded - DX_CENTER
        val magnitude = kotlin.math.abs(centered)
        // The inverse of encodeDx. Fine values round-trip at 0.01 em, coarse ones at 0.1 em.
        val dxEm = if (magnitude <= 200f) magnitude / 100f
        else DX_FINE_LIMIT_EM + (magnitude - 200f) / 10f
        return if (centered < 0f) -dxEm else dxEm
    }

    fun encode(charIndex: Int, dxEm: Float, dyLines: Float): Offset =
        Offset(charIndex * INDEX_SCALE + encodeDx(dxEm), dyLines * DY_SCALE)

    fun decode(stored: Offset): Decoded {
        val charIndex = floor(stored.x / INDEX_SCALE).toInt()
        // dx comes from the remainder inside the cell, so encode and decode must share
        // INDEX_SCALE.
        val dx = decodeDx(stored.x - charIndex * INDEX_SCALE)
        val dy = stored.y / DY_SCALE
        return Decoded(charIndex.coerceAtLeast(0), dx, dy)
    }

    /**
     * The character whose own cell lies nearest [point]. Unlike
     * [androidx.compose.ui.text.TextLayoutResult.getOffsetForPosition], this works in dead space
     * (the gap between paragraphs, or the empty margin beside a heading). Never reports the
     * line's end slot separately: the last character is addressed directly. Null when the layout
     * has no lines or no positive em.
     */
    fun nearestCharacter(point: Offset, layout: ReadingTextLayout): Anchor? {
        if (layout.lines.isEmpty() || layout.em <= 0f) return null
        var bestCost = Float.MAX_VALUE
        var best: Anchor? = null
        for (line in layout.lines) {
            // A zero-height line counts as 1 unit tall so the division stays finite.
            val height = max(line.height, 1f)
            val relative = (point.y - line.top) / height
            // 0 inside the line, otherwise the distance to its nearer edge in line heights. Half a
            // line above top gives 0.5.
            val lineDistance = if (relative < 0f) -relative else max(relative - 1f, 0f)
            var lineIndex = 0
            var lineBest = Float.MAX_VALUE
            // The final charX slot is the line's end boundary, not a character.
            val valueSlots = max(line.charX.size - 1, 1)
            // charX always has at least one slot, so an empty line still offers index 0.
            for (i in 0 until valueSlots) {
                val distance = kotlin.math.abs(line.charX[i] - point.x)
                if (distance < lineBest) {
                    lineBest = distance
                    lineIndex = i
                }
            }
            val horizontalEm = kotlin.math.abs((point.x - line.charX[lineIndex]) / layout.em)
            // Example: 1 em sideways and half a line below the bottom costs 1 + 0.5 * 3 = 2.5.
            val cost = horizontalEm + lineDistance * LINE_COST_EM
            // Strict comparison, so on a tie the earlier line wins.
            if (cost < bestCost) {
                bestCost = cost
                best = Anchor(line.start + lineIndex, Offset(line.charX[lineIndex], line.top))
            }
        }
        return best
    }

    /** The rendered origin of an absolute character index without searching hit ranges. */
    fun characterOrigin(charIndex: Int, layout: ReadingTextLayout): Offset? {
        if (layout.lines.isEmpty()) return null
        // The range end is exclusive. The index at start + length belongs to the following line.
        val found = layout.lines.firstOrNull { charIndex >= it.start && charIndex < it.start + it.length }
        val line = found ?: layout.lines.last()
        val local = if (found != null) charIndex - line.start
        else max(line.length - 1, 0) // an index outside every line folds onto the last line's final character
        // Keeps the lookup inside charX when length and charX disagree.
        val index = local.coerceAtMost(max(line.charX.size - 1, 0))
        return Offset(line.charX[index], line.top)
    }

    /** Scales an offset measured in em by [RELATIVE_SCALE] for storage. */
    fun encodeRelative(em: Offset): Offset =
        Offset(em.x * RELATIVE_SCALE, em.y * RELATIVE_SCALE)

    fun decodeRelative(stored: Offset): Offset =
        Offset(stored.x / RELATIVE_SCALE, stored.y / RELATIVE_SCALE)
}
