package com.bradania.zotero.reading

import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min

/** The axis-aligned geometry the structural engine works with. Unchecked by design: the constructor validates nothing. */
public data class Box(
    val minX: Float,
    val minY: Float,
    val maxX: Float,
    val maxY: Float,
) {
    /**
     * Nothing orders the edges, so width, height and area can be negative.
     */
    public val width: Float get() = maxX - minX
    public val height: Float get() = maxY - minY
    public val midY: Float get() = (minY + maxY) / 2f

    public val area: Float get() = width * height

    public val isFinite: Boolean
        get() = minX.isFinite() && minY.isFinite() && maxX.isFinite() && maxY.isFinite()

    /**
     * Covers both boxes: (0,0,2,2) with (1,1,3,4) gives (0,0,3,4).
     */
    public fun union(o: Box): Box =
        Box(min(minX, o.minX), min(minY, o.minY), max(maxX, o.maxX), max(maxY, o.maxY))

    /** Containment, which is reflexive — a box contains itself. */
    public fun contains(o: Box): Boolean =
        o.minX >= minX && o.maxX <= maxX && o.minY >= minY && o.maxY <= maxY

    /** Strict overlap — touching sides does not count. */
    public fun intersects(o: Box): Boolean =
        minX < o.maxX && o.minX < maxX && minY < o.maxY && o.minY < maxY

    /** Overlap or touching, inclusive of the shared side and corner. */
    public fun touches(o: Box): Boolean =
        maxX >= o.minX && minX <= o.maxX && maxY >= o.minY && minY <= o.maxY

    /** Shrink (or grow with negative insets) by [dx] on each side and [dy] at top and bottom. */
    public fun inset(
        dx: Float,
        dy: Float,
    ): Box = Box(minX + dx, minY + dy, maxX - dx, maxY - dy)

    /** The horizontal span two boxes share; negative when they lie apart. */
    public fun sharedWidth(o: Box): Float = min(maxX, o.maxX) - max(minX, o.minX)

    /**
     * Negative when the boxes lie apart vertically, zero when they only touch.
     */
    public fun sharedHeight(o: Box): Float = min(maxY, o.maxY) - max(minY, o.minY)

    public companion object {
        // Takes minY from bottom and maxY from top, so it expects rects whose top has the larger
        // y; a y-down rect gives a negative height.
        public fun of(rect: RectF): Box = Box(rect.left, rect.bottom, rect.right, rect.top)

        /** A glyph quad, bounded by its left, right, top and bottom edges in either order. */
        public fun of(quad: DocumentStructureEstimator.Quad): Box = Box(
            min(quad.left, quad.right),
            min(quad.top, quad.bottom),
            max(quad.left, quad.right),
            max(quad.top, quad.bottom),
        )
    }
}
