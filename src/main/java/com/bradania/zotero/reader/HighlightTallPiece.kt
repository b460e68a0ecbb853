package com.bradania.zotero.reader

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Finds the text cells a highlight rectangle covers, groups them into strands
 * (runs across a line or stacks up or down a column) and reduces each strand to
 * one usable band.
 *
 * Pure: no Android, no Compose.
 */
internal object HighlightTallPiece {

  /** Allowed gap between stacked cells, in multiples of the wider cell's width. */
  const val LINE_GAP = 1.0f

  /** Cells narrower or shorter than this are dropped. */
  const val MIN_GLYPH = 0.1f

  /** Share of the shorter height two cells must overlap to sit on one line. */
  const val OVERLAP = 0.5f

  /** Allowed gap between cells on one line, in multiples of the taller cell's height. */
  const val RUN_BREAK = 1.0f

  /** Tolerance around the rectangle for a cell's centre. */
  private const val SLACK = 1.0f

  /** Bands thinner than this are no highlight. */
  private const val MIN_SIDE = 0.5f

  /**
   * The usable text cells a rectangle covers. `boxes` holds four floats per cell
   * (left, bottom, right, top); cells below [MIN_GLYPH] in width or height are
   * dropped, and a cell is kept when its centre lies within the rectangle.
   */
  fun cells(rect: PageBox, run: IntRange, boxes: FloatArray): List<PageBox> {
    val out = ArrayList<PageBox>()
    // Covers only cells that exist: the start is clamped to 0 and the end to the last full group
    // of four floats. An empty or out-of-range run gives no cells.
    for (k in run.first.coerceAtLeast(0)..minOf(run.last, boxes.size / 4 - 1)) {
      val l = boxes[k * 4]
      val b = boxes[k * 4 + 1]
      val r = boxes[k * 4 + 2]
      val t = boxes[k * 4 + 3]
      if (r - l < MIN_GLYPH || t - b < MIN_GLYPH) continue
      val cx = (l + r) / 2f
      val cy = (b + t) / 2f
      // The centre may lie up to SLACK outside each edge, so a cell half-cut by the rectangle edge
      // is still kept.
      if (cx < rect.left - SLACK || cx > rect.right + SLACK ||
        cy < rect.bottom - SLACK || cy > rect.top + SLACK) continue
      out.add(PageBox(l, b, r, t))
    }
    return out
  }

  /** The direction a strand grows in. */
  enum class Way { NONE, UP_OR_DOWN, ACROSS }

  /** A run of cells and the direction it grows in. */
  class Strand(val cells: List<PageBox>, val way: Way) {
    /** Its spanning box. */
    val box: PageBox get() = union(cells)

  }

  /** The bands of all strands found in [cells]. */
  fun bands(cells: List<PageBox>, limit: Float = 48f): List<PageBox> =
    strands(cells).mapNotNull { band(it, limit) }

  /**
   * Splits cells, taken in reading order, into strands. A cell joins the current
   * strand while it continues it in the strand's direction; otherwise it starts
   * the next one.
   */
  fun strands(cells: List<PageBox>): List<Strand> {
    val out = ArrayList<Strand>()
    var way = Way.NONE
    var pretext = arrayListOf<PageBox>()
    // The spanning box of the current strand; the column and line tests compare against it rather
    // than only the last cell.
    var line: PageBox? = null
    for (cell in cells) {
      val withTop = pretext.lastOrNull()
      val underLine = line
      if (withTop != null && underLine != null) {
        val pretier = abs(cell.centreX - withTop.centreX)
        val perpend = abs(cell.centreY - withTop.centreY)
        // Half the smallest side of either cell, e.g. 10x20 and 8x12 give 4.
        val size = min(min(withTop.width, withTop.height), min(cell.width, cell.height)) * OVERLAP
        // Cells sitting on top of each other always join.
        if (pretier < size && perpend < size) {
          pretext.add(cell)
          line = union(underLine, cell)
          continue
        }
        // Ties go ACROSS.
        val guess = if (perpend > pretier) Way.UP_OR_DOWN else Way.ACROSS
        // Stacked: shares columns with the strand and sits close above or below the last cell.
        val alongUp = overlap(cell.left, cell.right, underLine.left, underLine.right) > 0f &&
          gap(cell.bottom, cell.top, withTop.bottom, withTop.top) <= max(cell.width, withTop.width) * LINE_GAP
        // Across: shares the strand's line and sits close beside the last cell.
        val alongAcross = overlap(cell.bottom, cell.top, underLine.bottom, underLine.top) >=
          min(cell.height, underLine.height) * OVERLAP &&
          gap(cell.left, cell.right, withTop.left, withTop.right) <= max(cell.height, withTop.height) * RUN_BREAK
        // A strand with a direction only takes cells that continue it; ACROSS also needs the
        // offset to be mostly horizontal. An undecided strand prefers the guessed direction, then
        // takes whichever test passes.
        val joins: Way? = when (way) {
          Way.UP_OR_DOWN -> if (alongUp) Way.UP_OR_DOWN else null
          Way.ACROSS -> if (guess == Way.ACROSS && alongAcross) Way.ACROSS else null
          Way.NONE -> when {
            guess == Way.UP_OR_DOWN && alongUp -> Way.UP_OR_DOWN
            guess == Way.ACROSS && alongAcross -> Way.ACROSS
            alongUp -> Way.UP_OR_DOWN
            alongAcross -> Way.ACROSS
            else -> null
          }
        }
        if (joins != null) {
          pretext.add(cell)
          line = union(underLine, cell)
          way = joins
          continue
        }
        // The cell starts the next strand.
        out.add(Strand(pretext, way))
        pretext = arrayListOf(cell)
        way = Way.NONE
      } else {
        pretext.add(cell)
      }
      // Reached only after the first cell or a new strand, so the spanning box restarts at that
      // cell.
      line = cell
    }
    if (pretext.isNotEmpty()) out.add(Strand(pretext, way))
    return out
  }

  /**
   * One usable rectangle from a strand, or null.
   *
   * A strand that is not a stack and is taller than [limit] is cut down to its
   * main row of cells no taller than [limit]. Degenerate or still too tall
   * results give null.
   */
  fun band(strand: Strand, limit: Float = 48f): PageBox? {
    var whole = strand.box
    if (strand.way != Way.UP_OR_DOWN && whole.height > limit) {
      val pitch = strand.cells.filter { it.height <= limit }
      val lines = mainRow(pitch)
      if (lines.isEmpty()) return null
      // Indices refer to pitch, not strand.cells.
      whole = union(lines.map { pitch[it] })
    }
    if (whole.width <= MIN_SIDE || whole.height < MIN_SIDE) return null
    // Chained cells can still span more than limit, e.g. extents 0–40 and 30–70 give 70, so this
    // check repeats.
    if (strand.way != Way.UP_OR_DOWN && whole.height > limit) return null
    return whole
  }

  /**
   * Indices of the largest group of boxes whose vertical extents chain into one
   * another, taken in order of their bottoms. Empty for no boxes.
   */
  fun mainRow(boxes: List<PageBox>): List<Int> {
    val lines = boxes.indices.sortedBy { boxes[it].bottom }
    val runs = ArrayList<ArrayList<Int>>()
    var top = Float.NEGATIVE_INFINITY
    for (idx in lines) {
      // Strictly below: a box whose bottom only touches the highest top so far starts a new run.
      if (runs.isNotEmpty() && boxes[idx].bottom < top) {
        runs.last().add(idx)
        top = max(top, boxes[idx].top)
        continue
      }
      runs.add(arrayListOf(idx));top = boxes[idx].top
    }
    var best: List<Int> = emptyList()
    for (run in runs) {
      // Strict comparison keeps the earliest, lowest run on ties.
      if (run.size > best.size) best = run
    }
    return best
  }

  private val PageBox.width: Float get() = right - left
  private val PageBox.height: Float get() = top - bottom
  private val PageBox.centreX: Float get() = (left + right) / 2f
  private val PageBox.centreY: Float get() = (bottom + top) / 2f

  private fun union(a: PageBox, b: PageBox) = PageBox(
    minOf(a.left, b.left), minOf(a.bottom, b.bottom), maxOf(a.right, b.right), maxOf(a.top, b.top),
  )

  private fun union(boxes: List<PageBox>) = boxes.reduce { a, b -> union(a, b) }

  private fun overlap(aLo: Float, aHi: Float, bLo: Float, bHi: Float): Float =
    minOf(aHi, bHi) - maxOf(aLo, bLo)

  private fun gap(aLo: Float, aHi: Float, bLo: Float, bHi: Float): Float =
    maxOf(0f, maxOf(aLo - bHi, bLo - aHi))
}
