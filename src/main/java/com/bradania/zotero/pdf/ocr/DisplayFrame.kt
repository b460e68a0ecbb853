package com.bradania.zotero.pdf.ocr

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Where the displayed page sits in page space, as an affine map. The rendered bitmap's width and
 * height in pixels, and the page-space coordinates of its top-left, top-right and bottom-left
 * corners.
 */
data class DisplayFrame(
  val widthPx: Int,
  val heightPx: Int,
  val topLeftX: Double,
  val topLeftY: Double,
  val topRightX: Double,
  val topRightY: Double,
  val bottomLeftX: Double,
  val bottomLeftY: Double,
) {
  /** Whether the page's axes run sideways on screen (a 90° or 270° view). */
  val swapped: Boolean get() = abs(topRightY - topLeftY) > abs(topRightX - topLeftX)

  /** Page-space point at displayed position [x], [y] within the bitmap. */
  fun pagePoint(x: Double, y: Double): Pair<Double, Double> {
    // Maps bitmap fractions along the top edge and the left edge from the top-left corner. With
    // rotation 0 on a 600x800 page at 300x400px, point (150, 100) gives fx 0.5 and fy 0.25, so
    // (300, 600), because page y grows upward.
    val fx = x / widthPx
    val fy = y / heightPx
    val px = topLeftX + (topRightX - topLeftX) * fx + (bottomLeftX - topLeftX) * fy
    val py = topLeftY + (topRightY - topLeftY) * fx + (bottomLeftY - topLeftY) * fy
    return px to py
  }

  /** The page-space box covering displayed-bitmap rect [px], for any rotation. */
  fun pageRect(px: PxRect): OcrRect {
    val (x1, y1) = pagePoint(px.left, px.top)
    val (x2, y2) = pagePoint(px.right, px.bottom)
    // Under any quarter-turn a rect's opposite corners map to opposite corners, so min/max of two
    // points gives the whole box.
    return OcrRect(min(x1, x2), min(y1, y2), max(x1, x2), max(y1, y2))
  }

  companion object {
    /**
     * The frame for a page of [box] dimensions under the given view [rotation], on a [widthPx] x
     * [heightPx] bitmap.
     */
    fun forRotation(box: OcrRect, rotation: Int, widthPx: Int, heightPx: Int): DisplayFrame =
      when (normalizedRotation(rotation)) {
        // Each branch lists the page corners landing on the bitmap's top-left, top-right and
        // bottom-left.
        90 -> DisplayFrame(widthPx, heightPx, box.minX, box.minY, box.minX, box.maxY, box.maxX, box.minY)
        180 -> DisplayFrame(widthPx, heightPx, box.maxX, box.minY, box.minX, box.minY, box.maxX, box.maxY)
        270 -> DisplayFrame(widthPx, heightPx, box.maxX, box.maxY, box.maxX, box.minY, box.minX, box.maxY)
        else -> DisplayFrame(widthPx, heightPx, box.minX, box.maxY, box.maxX, box.maxY, box.minX, box.minY)
      }

    /** [degrees] normalised to `0, 90, 180, 270`. */
    fun normalizedRotation(degrees: Int): Int = (((degrees % 360) + 360) % 360 / 90.0).roundToInt() * 90 % 360
  }
}
