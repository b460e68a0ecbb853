package com.bradania.zotero.reading

import androidx.compose.ui.geometry.Offset
import com.bradania.zotero.ink.InkPoint
import com.bradania.zotero.ink.StoredStroke
import kotlin.math.max

/**
 * Resolves stored ink into screen strokes, screen points into stored row ink,
 * and whole strokes into the anchored `text3` record.
 */
object ReadingInkResolver {

    /**
     * Resolve one stored stroke to a screen-pixel subpath, or null for an
     * unknown label or a text-anchored stroke that cannot be placed in the
     * current text layout.
     */
    fun resolve(
        stroke: StoredStroke,
        space: String?,
        geometry: InkGeometry,
        density: Float,
    ): ResolvedStroke? {
        // Only a non-null label outside KNOWN is dropped here. A null space falls through to the
        // row mapping below, as does a text-anchored label when the geometry is not Text.
        if (ReadingInkSpace.isUnknownLabel(space)) return null
        val points = stroke.points
        if (geometry is InkGeometry.Text && ReadingInkSpace.isTextAnchored(space)) {
            // points[0] is decoded below as the text anchor, so a stroke with fewer than two
            // points has nothing to draw beyond it.
            if (points.size < 2) return null
            // `text3` is laid out at the current em, legacy `text2` at the base em.
            val cssEm = if (space == ReadingInkSpace.TEXT3) geometry.em else geometry.baseEm
            val local = ReadingTextRowSpace.rowPoints(
                points, geometry.layout, cssEm, geometry.basis,
            ) ?: return null
            val first = ReadingTextAnchor.decode(points[0])
            val pivot = ReadingTextAnchor.characterOrigin(
                ReadingTextRowSpace.displayIndex(first.charIndex, geometry.basis),
                geometry.layout,
            ) ?: return null
            val tolerance = ReadingInkResolver.COLUMN_OVERHANG_DP * density
            // text3 width is converted from its stored unit to pixels and divided by density.
            // Legacy text2 width scales by the em ratio. Both are then dp-like values until
            // multiplied by density.
            val widthPx = if (space == ReadingInkSpace.TEXT3) {
                ReadingTextRowSpace.pointWidth(stroke.width, geometry.em) / density
            } else {
                stroke.width * (geometry.em / max(geometry.baseEm, 1f))
            }
            // The 1f floor guards against a zero or tiny base em. For example, em 24 and baseEm 16
            // give emScale 1.5, which clamps width to 1.8..9 before density.
            val emScale = geometry.em / max(geometry.baseEm, 1f)
            val lo = ReadingInkResolver.MIN_WIDTH_PT * emScale
            val hi = ReadingInkResolver.MAX_WIDTH_PT * emScale
            return ResolvedStroke(
                id = stroke.id,
                points = fitted(local, pivot, geometry.width, tolerance),
                colorArgb = stroke.colorArgb,
                widthPx = widthPx.coerceIn(lo, hi) * density,
            )
        }
        // Row strokes keep their stored width, clamped to 1.2..6 and not scaled by em.
        return ResolvedStroke(
            id = stroke.id,
            points = points.map {
                // Stored coordinates are 0..ROW_SCALE per axis. For example, x 500 on a 400 px row
                // maps to 200 px.
                Offset(it.x / ReadingInkSpace.ROW_SCALE * geometry.width, it.y / ReadingInkSpace.ROW_SCALE * geometry.height)
            },
            colorArgb = stroke.colorArgb,
            widthPx = stroke.width.coerceIn(MIN_WIDTH_PT, MAX_WIDTH_PT) * density,
        )
    }

    /**
     * Scales points about [pivot] so their x extent stays within [width] plus
     * [overhang] on each side; returns them unchanged when no scaling is needed.
     */
    fun fitted(
        points: List<Offset>,
        pivot: Offset,
        width: Float,
        overhang: Float,
    ): List<Offset> {
        // An empty list or an unlaid-out width is returned as is.
        if (points.isEmpty() || width <= 0f) return points
        // The extremes start at the pivot, so the pivot always counts as part of the extent.
        var left = pivot.x
        var right = pivot.x
        for (point in points) {
            left = minOf(left, point.x)
            right = maxOf(right, point.x)
        }
        val minX = -overhang
        val maxX = width + overhang
        var factor = 1f
        val leftSpan = pivot.x - left
        // This factor lands the leftmost point exactly on minX. For example, pivot.x 100, left -50
        // and overhang 16 give 116 / 150 ≈ 0.77.
        if (leftSpan > 0f && left < minX) factor = minOf(factor, (pivot.x - minX) / leftSpan)
        val rightSpan = right - pivot.x
        if (rightSpan > 0f && right > maxX) factor = minOf(factor, (maxX - pivot.x) / rightSpan)
        // A factor of 0 or less means the pivot itself lies outside the bounds, and no shrink
        // about it can help. Both axes scale alike to keep the stroke's shape.
        if (factor >= 1f || factor <= 0f) return points
        return points.map {
            Offset(
                pivot.x + (it.x - pivot.x) * factor,
                pivot.y + (it.y - pivot.y) * factor,
            )
        }
    }

    /** Converts a screen point to the row space's normalized coordinates. */
    fun rowStored(point: Offset, geometry: InkGeometry): Offset =
        Offset(point.x / geometry.width * ReadingInkSpace.ROW_SCALE, point.y / geometry.height * ReadingInkSpace.ROW_SCALE)

    /**
     * Convert one text-space stroke to the anchored `text3` record: resolve its
     * points on screen, then re-express them in `text3` against the current
     * geometry.
     */
    fun reanchoredToText3(
        stroke: StoredStroke,
        space: String?,
        geometry: InkGeometry.Text,
        density: Float,
    ): Triple<String, Double, List<InkPoint>>? {
        val resolved = resolve(stroke, space, geometry, density) ?: return null
        val payload = ReadingTextRowSpace.anchor(
            resolved.points, geometry.layout, geometry.em, geometry.basis,
        ) ?: return null
        // The payload has one more point than was drawn: the anchor at index 0. It gets time 0 and
        // neutral pressure. The last `drawn` samples then line up with the drawn points.
        val drawn = resolved.points.size
        return Triple(
            stroke.id,
            ReadingTextRowSpace.storedWidth(resolved.widthPx, geometry.em).toDouble(),
            toInkPoints(payload, listOf(0f) + stroke.times.takeLast(drawn), listOf(0.5f) + stroke.pressures.takeLast(drawn)),
        )
    }

    /**
     * A missing time becomes 0.0 and a missing pressure becomes 0.5. Pressure is clamped to 0..1.
     */
    fun toInkPoints(
        points: List<Offset>, times: List<Float>, pressures: List<Float>,
    ): List<InkPoint> = points.mapIndexed { index, point ->
        InkPoint(
            x = point.x.toDouble(),
            y = point.y.toDouble(),
            t = times.getOrNull(index)?.toDouble() ?: 0.0,
            pressure = pressures.getOrNull(index)?.toDouble()?.coerceIn(0.0, 1.0) ?: 0.5,
        )
    }

    const val NEUTRAL_PRESSURE = 0.5f

    const val MIN_WIDTH_PT = 1.2f
    const val MAX_WIDTH_PT = 6f

    // Horizontal overhang allowed past the row edges when fitting, in dp.
    const val COLUMN_OVERHANG_DP = 16f

    fun segmentDistance(p: Offset, a: Offset, b: Offset): Float {
        val segment = b - a
        val lengthSquared = segment.x * segment.x + segment.y * segment.y
        // A zero-length segment degenerates to a point distance.
        if (lengthSquared == 0f) return (p - a).getDistance()
        // Clamping keeps the nearest point on the segment rather than on its infinite line.
        val projection = (((p - a).x * segment.x + (p - a).y * segment.y) / lengthSquared)
            .coerceIn(0f, 1f)
        val nearest = Offset(a.x + segment.x * projection, a.y + segment.y * projection)
        return (p - nearest).getDistance()
    }

    /** True when [point] lies within [radiusPx] of the stroke's path. */
    fun hits(stroke: ResolvedStroke, point: Offset, radiusPx: Float): Boolean {
        for ((a, b) in stroke.points.zipWithNext()) {
            if (segmentDistance(point, a, b) <= radiusPx) return true
        }
        // A single point has no segments and is tested directly. An empty stroke never hits.
        return stroke.points.size == 1 && (stroke.points[0] - point).getDistance() <= radiusPx
    }
}
