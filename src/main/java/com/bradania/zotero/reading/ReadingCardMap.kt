package com.bradania.zotero.reading

import androidx.compose.ui.geometry.Offset
import com.bradania.zotero.ink.StoredStroke
import kotlin.math.abs

/** Card-relative re-projection of picture ink: stroke points stored against an old box
 *  (x, y, width, height) are mapped onto a new box. */
object ReadingCardMap {

    /** Width fraction of an "eq" card that the picture occupies, centered. */
    const val EQUATION_PICTURE_WIDTH = 0.8f

    /** Box drift at or below this counts as no change. */
    const val TOLERANCE = 0.5

    /** Reproject [stroke] when the box moved; null when it did not or a box is invalid. */
    fun mapped(stroke: StoredStroke, kind: String, old: List<Double>, new: List<Double>): StoredStroke? {
        // Non-positive sizes would divide by zero in point().
        if (old.size != 4 || new.size != 4 || old[2] <= 0 || old[3] <= 0 ||
            new[2] <= 0 || new[3] <= 0
        ) return null
        // One coordinate drifting more than 0.5 remaps every point.
        val changed = old.zip(new).any { (a, b) -> abs(a - b) > TOLERANCE }
        if (!changed) return null
        return stroke.copy(points = stroke.points.map { point(it, kind, old, new) })
    }

    /** Map one stored 0..1000 point card→figure→page→card. "eq" points cross the centered
     *  picture band; other kinds use the full card width. */
    fun point(stored: Offset, kind: String, old: List<Double>, new: List<Double>): Offset {
        val margin = if (kind == "eq") (1f - EQUATION_PICTURE_WIDTH) / 2f else 0f
        // card-local 0..1 → figure-local 0..1 (inverse of band composition)
        val fx = (stored.x / 1000f - margin) / (1f - 2f * margin)
        val fy = stored.y / 1000f
        // via the old box to page coordinates (y grows downward on the card, upward on the page)
        val px = old[0] + fx * old[2]
        // The y axis is flipped, so card y 0 is the box top.
        val py = old[1] + old[3] - fy * old[3]
        // via the new box to new card-local 0..1
        val nfx = ((px - new[0]) / new[2]).toFloat()
        val nfy = ((new[1] + new[3] - py) / new[3]).toFloat()
        // Output is not clamped. Example: an "eq" point (500, 0) with old box (0,0,100,100) and
        // new box (0,0,200,100) maps to (300, 0).
        return Offset((margin + nfx * (1f - 2f * margin)) * 1000f, nfy * 1000f)
    }
}
