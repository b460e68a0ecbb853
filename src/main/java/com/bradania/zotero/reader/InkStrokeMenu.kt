package com.bradania.zotero.reader

import kotlin.math.max
import kotlin.math.min

/**
 * Finds the ink strokes near a page point: those whose bounding box, widened by
 * a pad, contains the point.
 */
object InkStrokeMenu {
  /** Default hit pad around a stroke. */
  const val HIT_PAD_PT = 24f

  /** Ids of the strokes whose padded bounds contain (x, y); points are x,y pairs. */
  fun strokesNear(
    strokes: List<Pair<String, FloatArray>>,
    x: Float,
    y: Float,
    padPx: Float,
  ): List<String> =
    strokes.filter { (_, points) ->
      if (points.size < 2) return@filter false
      // -Float.MAX_VALUE, not Float.MIN_VALUE, which is the smallest positive float. The first
      // point sets all four bounds.
      var left = Float.MAX_VALUE;
      var top = Float.MAX_VALUE
      var right = -Float.MAX_VALUE;
      var bottom = -Float.MAX_VALUE
      // A trailing odd float is ignored.
      for (i in 0 until points.size / 2) {
        val px = points[i * 2];
        val py = points[i * 2 + 1]
        left = min(left, px);
        right = max(right, px)
        top = min(top, py);
        bottom = max(bottom, py)
      }
      // Inclusive on every edge, each widened by padPx.
      x >= left - padPx && x <= right + padPx && y >= top - padPx && y <= bottom + padPx
    }.map { it.first }
}
