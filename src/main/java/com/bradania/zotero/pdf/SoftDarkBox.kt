/*
 * Axis-aligned rectangle held as min and max corners; union, intersection and inset each return a
 * new box and leave this one unchanged.
 */
package com.bradania.zotero.pdf

data class SoftDarkBox(
    val minX: Float,
    val minY: Float,
    val maxX: Float,
    val maxY: Float,
) {
    val width: Float get() = maxX - minX
    val height: Float get() = maxY - minY
    val area: Float get() = width * height
    /**
     * Negated comparisons make a NaN width or height count as empty, as does a zero one.
     */
    val isEmpty: Boolean get() = !(width > 0f) || !(height > 0f)

    fun union(o: SoftDarkBox): SoftDarkBox = SoftDarkBox(
        minOf(minX, o.minX),
        minOf(minY, o.minY),
        maxOf(maxX, o.maxX),
        maxOf(maxY, o.maxY),
    )

    fun intersection(o: SoftDarkBox): SoftDarkBox? {
        val nx = maxOf(minX, o.minX)
        val ny = maxOf(minY, o.minY)
        val xx = minOf(maxX, o.maxX)
        val xy = minOf(maxY, o.maxY)
        // Boxes that only touch edges still yield a box of zero width or height, so intersects is
        // true while that result isEmpty.
        return if (nx <= xx && ny <= xy) SoftDarkBox(nx, ny, xx, xy) else null
    }

    fun intersects(o: SoftDarkBox): Boolean = intersection(o) != null

    fun contains(o: SoftDarkBox): Boolean =
        o.minX >= minX && o.maxX <= maxX && o.minY >= minY && o.maxY <= maxY

    /**
     * An inset wider than half the size gives negative width, e.g. width 4 with dx 3 gives -2,
     * which isEmpty reports.
     */
    fun inset(dx: Float, dy: Float): SoftDarkBox =
        SoftDarkBox(minX + dx, minY + dy, maxX - dx, maxY - dy)
}
