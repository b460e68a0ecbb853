package com.bradania.zotero.reader

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.zotero.ui.BarSurface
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

/*
 * Draws a bar of three buttons that act on the stroke menu's strokes or page, or close the menu.
 * It keeps no state of its own: each button calls one method on controller.handwriting, which
 * decides what the menu targets.
 */
@Composable
fun InkStrokeMenuBar(controller: ReaderController, modifier: Modifier) {
    BarSurface(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FilledTonalButton(
                onClick = { controller.handwriting.deleteMenuStrokes() },
                content = InkStrokeMenuComposables.deleteStrokesLabel,
            )
            // The 8 dp start padding on the second and third buttons spaces them out within the
            // row.
            FilledTonalButton(
                onClick = { controller.handwriting.clearMenuPage() },
                modifier = Modifier.padding(start = 8.dp),
                content = InkStrokeMenuComposables.clearPageLabel,
            )
            TextButton(
                onClick = { controller.handwriting.dismissStrokeMenu() },
                modifier = Modifier.padding(start = 8.dp),
                content = InkStrokeMenuComposables.cancelLabel,
            )
        }
    }
}
