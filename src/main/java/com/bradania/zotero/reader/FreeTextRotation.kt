/*
 * Converts a free-text box's stored, unrotated rectangle to its rotated placement, and answers hit
 * tests and drag clamping against that rotated shape. transform builds an affine matrix that
 * rotates about the origin and then shifts the rotated bounds back onto the box's centre. apply
 * and applyInverse map points through that matrix, and axialAlignedBounds takes the extent of the
 * four rotated corners. contains maps a page point back into the unrotated frame before testing
 * it. viewContains and clampedOffset do similar work on view floats without building a matrix.
 */
package com.bradania.zotero.reader

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Converts between a stored unrotated rectangle and its rotated placement on the page.
 */
object FreeTextRotation {
    const val QUARTER_COUNTER_CLOCKWISE = 90.0
    const val QUARTER_CLOCKWISE = -90.0

    data class Point(val x: Double, val y: Double)

    data class Box(
        val x: Double,
        val y: Double,
        val width: Double,
        val height: Double,
    ) {
        /**
         * min and max accept a negative width or height, so a flipped box still reports its real
         * edges.
         */
        val minX: Double get() = min(x, x + width)
        val maxX: Double get() = max(x, x + width)
        val minY: Double get() = min(y, y + height)
        val maxY: Double get() = max(y, y + height)
        val midX: Double get() = (minX + maxX) / 2.0
        val midY: Double get() = (minY + maxY) / 2.0

        /**
         * For example, Box(10, 10, -4, 6) becomes Box(6, 10, 4, 6).
         */
        val standardized: Box get() = Box(minX, minY, maxX - minX, maxY - minY)
        /**
         * Positive insets shrink each side and negative ones grow it, which is how contains adds
         * padding.
         */
        fun insetBy(dx: Double, dy: Double): Box {
            val normalized = standardized
            return Box(normalized.x + dx, normalized.y + dy, normalized.width - 2.0 * dx, normalized.height - 2.0 * dy)
        }
        /**
         * Half-open: points on the right or bottom edge are outside.
         */
        fun contains(p: Point): Boolean =
            p.x >= minX && p.x < maxX && p.y >= minY && p.y < maxY
    }

    /**
     * Layout as used by apply: x' = a*x + c*y + e and y' = b*x + d*y + f.
     */
    data class Matrix(
        val a: Double,
        val b: Double,
        val c: Double,
        val d: Double,
        val e: Double,
        val f: Double,
    )

    private val identity = Matrix(1.0, 0.0, 0.0, 1.0, 0.0, 0.0)

    /**
     * Kotlin's % keeps the sign of the dividend, so -90 gives -90 and then 270, while 450 gives
     * 90.
     */
    fun normalizeDegrees(degrees: Double): Double {
        val remainder = degrees % 360.0
        return if (remainder < 0.0) remainder + 360.0 else remainder
    }

    /** Angles within 0.01 degrees of 0 or 360 count as upright. */
    private fun isUpright(normalized: Double): Boolean =
        abs(normalized) <= 0.01 || abs(normalized - 360.0) <= 0.01

    fun transform(rect: Box, degrees: Double): Matrix {
        val rotation = normalizeDegrees(degrees)
        // Near-upright angles skip the trigonometry, so 0 and 360 add exactly no translation.
        if (isUpright(rotation)) return identity
        val radians = Math.PI * rotation / 180.0
        val cosine = cos(radians)
        val sine = sin(radians)

        // Rotate about the origin, then translate so the rotated bounds stay centered on the rectangle.
        val bounds = rect.standardized
        val zoteroAdapted = Matrix(cosine, sine, -sine, cosine, 0.0, 0.0)
        val zoteroBounds = axialAlignedBounds(bounds, zoteroAdapted)
        // Example: box (0,0,4,2) at 90 degrees gives rotated bounds centred at (-1,2), while the
        // box centre is (2,1). So e=3 and f=-1, and (4,2) maps to (1,3).
        return zoteroAdapted.copy(
            e = bounds.midX - zoteroBounds.midX,
            f = bounds.midY - zoteroBounds.midY,
        )
    }

    fun apply(point: Point, m: Matrix): Point = Point(
        m.a * point.x + m.c * point.y + m.e,
        m.b * point.x + m.d * point.y + m.f,
    )

    fun applyInverse(point: Point, m: Matrix): Point {
        val determinant = m.a * m.d - m.b * m.c
        // Matrices from transform have determinant cos²+sin²=1, so only degenerate matrices return
        // the point unchanged.
        if (abs(determinant) <= 1e-9) return point
        return Point(
            (point.x * m.d - point.y * m.c + m.c * m.f - m.e * m.d) / determinant,
            (-point.x * m.b + point.y * m.a + m.e * m.b - m.f * m.a) / determinant,
        )
    }

    fun axialAlignedBounds(rect: Box, degrees: Double): Box {
        val rotation = normalizeDegrees(degrees)
        if (isUpright(rotation)) return rect.standardized
        return axialAlignedBounds(rect.standardized, transform(rect, rotation))
    }

    private fun axialAlignedBounds(rect: Box, m: Matrix): Box {
        val normalized = rect.standardized
        val corners = listOf(
            apply(Point(normalized.minX, normalized.minY), m),
            apply(Point(normalized.maxX, normalized.minY), m),
            apply(Point(normalized.maxX, normalized.maxY), m),
            apply(Point(normalized.minX, normalized.maxY), m),
        )
        val minX = corners.minOf { it.x }
        val minY = corners.minOf { it.y }
        val maxX = corners.maxOf { it.x }
        val maxY = corners.maxOf { it.y }
        return Box(minX, minY, maxX - minX, maxY - minY)
    }

    /**
     * The point is un-rotated and then tested against the padded box. With the default padding of
     * 6, a box 100 wide accepts local x from -6 up to but not including 106.
     */
    fun contains(pagePoint: Point, contentRect: Box, degrees: Double, padding: Double = 6.0): Boolean {
        val pageBox = contentRect.standardized.insetBy(-padding, -padding)
        val local = applyInverse(pagePoint, transform(contentRect, degrees))
        return pageBox.contains(local)
    }

    /**
     * Turns the point about the box centre by the angle, then tests it against the padded,
     * unrotated edges, inclusive on all sides.
     */
    fun viewContains(x: Float, y: Float, left: Float, top: Float, right: Float, bottom: Float, degrees: Float, padding: Float): Boolean {
        val centerX = (left + right) / 2f
        val centerY = (top + bottom) / 2f
        val radians = normalizeDegrees(degrees.toDouble()) * Math.PI / 180.0
        val dx = x - centerX
        val dy = y - centerY
        val localX = centerX + (dx * cos(radians) - dy * sin(radians)).toFloat()
        val localY = centerY + (dx * sin(radians) + dy * cos(radians)).toFloat()
        return localX in (left - padding)..(right + padding) && localY in (top - padding)..(bottom + padding)
    }

    /**
     * The rotated box's bounding size is w|cos|+h|sin| by w|sin|+h|cos|, so a 100×40 box at 90
     * degrees spans 40×100. When that size exceeds the page, the outer max pins it to the page's
     * left or top edge. Example: with the page starting at 0, centre 50, width 100 at 0 degrees
     * and dx=-20, left is -20 and clamps to 0, so the returned dx is 0.
     */
    fun clampedOffset(box: ViewBox, dx: Float, dy: Float, degrees: Float, page: ViewBox): Pair<Float, Float> {
        val radians = normalizeDegrees(degrees.toDouble()) * Math.PI / 180.0
        val cosineMagnitude = abs(cos(radians)).toFloat()
        val sineMagnitude = abs(sin(radians)).toFloat()
        val boundingWidth = box.width * cosineMagnitude + box.height * sineMagnitude
        val boundingHeight = box.width * sineMagnitude + box.height * cosineMagnitude
        val left = box.centerX + dx - boundingWidth / 2f
        val top = box.centerY + dy - boundingHeight / 2f
        val clampedLeft = min(max(page.left, left), max(page.left, page.right - boundingWidth))
        val clampedTop = min(max(page.top, top), max(page.top, page.bottom - boundingHeight))
        return (dx + clampedLeft - left) to (dy + clampedTop - top)
    }
}
