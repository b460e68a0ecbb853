package com.bradania.zotero.pdf

import android.graphics.RectF

/**
 * Turns the text geometry's drawn boxes into the lines they form.
 */
internal object LineRects {
  /** Fraction of the shorter box that two boxes must share vertically to count as one writing line. */
  const val LINE_OVERLAP = 0.5f

  /** Gap up to this multiple of the taller box's height joins two boxes into one stretch. */
  const val BRIDGE_FACTOR = 1f

  /** The rectangles in their order, with neighbours on one line and close enough merged into one. */
  fun joined(rects: List<RectF>): List<RectF> {
    // Fewer than two boxes are returned as the same list.
    if (rects.size < 2) return rects
    val out = ArrayList<RectF>(rects.size)
    var region = Box.of(rects[0])
    for (i in 1 until rects.size) {
      val next = Box.of(rects[i])
      // Each box is compared only with the region merged so far, so only consecutive boxes join
      // and order is kept.
      if (region.sameLine(next) && region.bridges(next)) region = region.union(next)
      else {
        out.add(region.toRectF())
        region = next
      }
    }
    out.add(region.toRectF())
    return out
  }

  private class Box(
    val left: Float, val right: Float, val low: Float, val high: Float, val topIsHigh: Boolean,
  ) {
    val height get() = high - low
    fun sameLine(other: Box): Boolean {
      val shared = minOf(high, other.high) - maxOf(low, other.low)
      val smaller = minOf(height, other.height)
      // A zero-height box never shares a line.
      return smaller > 0f && shared >= smaller * LINE_OVERLAP
    }

    fun bridges(other: Box) =
      maxOf(other.left - right, left - other.right) <= maxOf(height, other.height) * BRIDGE_FACTOR

    fun union(other: Box) =
      Box(
        minOf(left, other.left), maxOf(right, other.right),
        minOf(low, other.low), maxOf(high, other.high), topIsHigh,
      )

    /**
     * The merged box keeps the first box's y direction.
     */
    fun toRectF() = if (topIsHigh) RectF(left, high, right, low) else RectF(left, low, right, high)

    companion object {
      fun of(r: RectF) =
        Box(minOf(r.left, r.right), maxOf(r.left, r.right), minOf(r.top, r.bottom), maxOf(r.top, r.bottom), r.top >= r.bottom)
    }
  }
}
