package com.bradania.zotero.reader

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

/**
 * Draws the page's ink strokes and, above them, the live stroke being written,
 * in one Canvas.
 */
class InkLayer : PageOverlay {

  override fun tap(x: Float, y: Float, isTouch: Boolean): Boolean = super.tap(x, y, isTouch)

  override fun draw(canvas: Canvas) {
    for ((path, paint) in paths) canvas.drawPath(path, paint)
    // Drawn last, so the live stroke always sits above the saved ones.
    if (!livePath.isEmpty) canvas.drawPath(livePath, livePaint)
  }

  override fun clear() {
    // Only the saved strokes go; livePath is left as it is.
    paths = emptyList()
  }

  private var paths: List<Pair<Path, Paint>> = emptyList()

  val livePath = Path()

  /** The paint of the live stroke. */
  val livePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
    color = 0xFF000000.toInt()
    strokeWidth = 4f
  }

  /** Replaces the drawn strokes; strokes without a path are skipped. */
  fun setStrokes(strokes: List<PdfPageView.InkStrokeView>) {
    // The whole list is rebuilt, and each path gets its own paint from the stroke's colour and
    // width.
    paths = strokes.mapNotNull {
      AnnotationPainter.strokePath(it.viewPoints)?.let { p ->
        p to AnnotationPainter.inkPaint(it.colorArgb, it.viewWidthPx)
      }
    }
  }
}
