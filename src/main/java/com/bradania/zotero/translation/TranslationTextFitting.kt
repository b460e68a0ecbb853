package com.bradania.zotero.translation

import java.text.BreakIterator
import java.util.Locale
import kotlin.math.abs

/**
 * Fits translated text into the body-text boxes a block spans.
 *
 * The text is cut across the boxes in proportion to each box's source line
 * count, preferring sentence ends, then whitespace, then line-break
 * opportunities. One shared font size is then found by bisection so that every
 * cut fits its box.
 *
 * The text metrics are injected (see [OverlayTextMeasure]).
 */
class TranslationTextFitting(private val measure: OverlayTextMeasure) {

  data class Box(val w: Float, val h: Float)

  data class Flowed(val slices: List<String>, val fontSize: Float)

  /** The largest size whose probe line stays within [lineHeight], never below [MINIMUM_FONT_SIZE]. */
  fun largestSize(lineHeight: Float): Float {
    if (probe(MINIMUM_FONT_SIZE) > lineHeight) return MINIMUM_FONT_SIZE
    val largest = largestWhere(MAXIMUM_FONT_SIZE, MINIMUM_FONT_SIZE, { probe(it) }) {
      it <= lineHeight
    }
    return largest?.second ?: MINIMUM_FONT_SIZE
  }

  private fun probe(size: Float): Float = measure.height(PROBE, size, Float.POSITIVE_INFINITY)

  /**
   * The STEP term lets measured height exceed the box by up to half a point.
   */
  fun fits(text: String, size: Float, box: Box): Boolean =
    box.w > MINIMUM_USABLE_SIDE &&
      box.h > MINIMUM_USABLE_SIDE &&
      measure.height(text, size, box.w) <= box.h + STEP

  /**
   * Cuts [text] across [boxes] and shrinks the shared size to the tightest fit.
   * Text that fits nowhere is appended to the last open box rather than dropped.
   *
   * [weights] gives each box's source line count and drives the proportional cut.
   *
   * [glued] is how many trailing characters no cut may land in; only the last
   * open box reaches into them.
   */
  fun flow(
    text: String,
    boxes: List<Box>,
    weights: List<Int>,
    ceiling: Float,
    floor: Float = MINIMUM_FONT_SIZE,
    glued: Int = 0,
  ): Flowed {
    // Cut positions are computed on the trimmed text, so trim once here.
    val text = text.trim()
    if (boxes.isEmpty() || text.isEmpty()) return Flowed(List(boxes.size) { "" }, MINIMUM_FONT_SIZE)
    val top = ceiling.coerceIn(MINIMUM_FONT_SIZE, MAXIMUM_FONT_SIZE)
    // Clamped to at least 1, so a glued count covering the whole text still leaves the first
    // character cuttable.
    val ownEnd = (text.length - glued).coerceIn(1, text.length)
    // Keyed by ownEnd rather than glued, so glued counts that clamp alike share an entry.
    val key = MemoKey(text, boxes, weights, top, floor, ownEnd)
    memo[key]?.let { return it }

    // A box too small to hold the probe at the floor size takes no text of its
    // own; if no box can, all of them stay open.
    val measurable = boxes.map { floor <= MINIMUM_FONT_SIZE || fits(PROBE, floor, it) }.toMutableList()
    // Every box failing the floor probe would leave no box for leftover text, so then all are
    // opened.
    if (measurable.none { it }) measurable.replaceAll { true }

    val at: (Float) -> Pass = { pass(text, boxes, weights, it, measurable, ownEnd) }

    // Whether an open box was left empty by the pass.
    fun bare(open: List<Boolean>, pass: Pass): Boolean =
      pass.slices.indices.any { slot -> open[slot] && pass.slices[slot].isEmpty() }

    // largestWhere never tries MINIMUM_FONT_SIZE itself unless top equals it, so the fallback runs
    // a pass there explicitly.
    var (chosen, size) = largestWhere(top, MINIMUM_FONT_SIZE, at) { it.leftover.isEmpty() }
      ?: (at(MINIMUM_FONT_SIZE) to MINIMUM_FONT_SIZE)

    // A fit that skips open boxes is retried down to the floor for the largest
    // size that fills every open box.
    if (size > floor && bare(measurable, chosen)) {
      largestWhere(size, floor, at) { it.leftover.isEmpty() && !bare(measurable, it) }?.let {
        chosen = it.first
        size = it.second
      }
    }

    val result = if (chosen.leftover.isEmpty()) {
      chosen.slices
    } else {
      // Still overflowing at the smallest size: the last open box takes the rest.
      val slices = chosen.slices.toMutableList()
      // At least one entry is true after the reopening above, so last is a valid index.
      val last = measurable.lastIndexOf(true)
      // Both parts are trimmed, so a single space rejoins them.
      slices[last] = if (slices[last].isEmpty()) chosen.leftover else "${slices[last]} ${chosen.leftover}"
      slices
    }
    return Flowed(result, size).also {
      // The whole memo is dropped at the limit, which bounds it to MEMO_LIMIT entries.
      if (memo.size >= MEMO_LIMIT) memo.clear()
      memo[key] = it
    }
  }

  /**
   * How much of the boxes' total height the slices' measured text occupies,
   * each slice capped at its box's height.
   */
  fun fillRatio(slices: List<String>, boxes: List<Box>, size: Float): Float {
    var grid = 0f
    var claimed = 0f
    boxes.forEachIndexed { slot, box ->
      grid += box.h
      val slice = slices.getOrElse(slot) { "" }
      if (slice.isNotEmpty()) claimed += minOf(box.h, measure.height(slice, size, box.w))
    }
    // Zero when there are no boxes or all have zero height.
    return if (grid > 0f) claimed / grid else 0f
  }

  /** Bisects for the largest size in [low, high] whose result holds, to within [STEP]; null if none does. */
  private fun <P> largestWhere(
    high: Float,
    low: Float,
    at: (Float) -> P,
    holds: (P) -> Boolean,
  ): Pair<P, Float>? {
    // Bisection assumes the result holds at every size below one where it holds. The top is tried
    // first, and a pass there skips the search. The low end itself is never evaluated.
    val top = at(high)
    if (holds(top)) return top to high
    var low = low
    var high = high
    var passing: Pair<P, Float>? = null
    // From 17 down to 5 the interval goes 12, 6, 3, 1.5, 0.75, 0.375, so five midpoints are tried.
    while (high - low > STEP) {
      val mid = (low + high) / 2f
      val pass = at(mid)
      if (holds(pass)) {
        passing = pass to mid
        low = mid
      } else {
        high = mid
      }
    }
    return passing
  }

  private class Pass(val slices: List<String>, val leftover: String)

  private fun pass(
    text: String,
    boxes: List<Box>,
    weights: List<Int>,
    size: Float,
    open: List<Boolean>,
    ownEnd: Int,
  ): Pass {
    /**
     * At least 1, so weights that are empty or sum to zero cannot divide by zero.
     */
    val total = weights.sum().coerceAtLeast(1)
    val ends = boundaries(text)
    val lastOpen = open.lastIndexOf(true)
    var start = 0
    /**
     * Long, so text.length times the running line count cannot overflow Int.
     */
    var sourceLines = 0L
    val slices = ArrayList<String>(boxes.size)
    boxes.forEachIndexed { index, box ->
      sourceLines += weights.getOrElse(index) { 0 }
      if (start >= text.length || !open[index]) {
        slices.add("")
        return@forEachIndexed
      }
      // The last open box takes everything left, so it never needs a cut of its own.
      val proposed = if (index == lastOpen) {
        text.length
      } else {
        // Targets are cumulative positions. For 300 characters and weights [2, 1], the first box
        // aims at 300 * 2 / 3 = 200.
        val target = (text.length * sourceLines / total).toInt()
        bestCut(text, ends, target, start, ownEnd)
      }
      // Proportions are approximate; a cut that does not fit its box is
      // replaced by the longest piece that does.
      val candidate = text.substring(start, proposed.coerceAtMost(text.length).coerceAtLeast(start))
      if (candidate.isNotEmpty() && fits(candidate, size, box)) {
        slices.add(candidate.trim())
        // start moves to the untrimmed cut, while the slice is trimmed. Whitespace at the cut is
        // dropped, not carried into the next box.
        start = proposed
      } else {
        val held = longestFit(text, ends, start, size, box, ownEnd)
        if (held > start) {
          slices.add(text.substring(start, held).trim())
          start = held
        } else {
          // Nothing fits this box: leave it blank and carry the text on.
          slices.add("")
        }
      }
    }
    return Pass(slices, text.substring(start.coerceAtMost(text.length)).trim())
  }

  /** Positions just past each sentence end and any closing brackets or quotes that follow it. */
  private fun boundaries(text: String): IntArray {
    val ends = ArrayList<Int>()
    var index = 0
    while (index < text.length) {
      if (text[index] in SENTENCE_ENDS) {
        do index++ while (index < text.length && text[index] in SENTENCE_CLOSERS)
        ends.add(index)
      } else {
        index++
      }
    }
    return ends.toIntArray()
  }

  /**
   * A cut near [target]: the nearest sentence end within a fifth of the text
   * (at least 8 characters); otherwise a whitespace near the target; otherwise
   * a line-break opportunity before it.
   */
  private fun bestCut(text: String, ends: IntArray, target: Int, start: Int, ownEnd: Int): Int {
    val proposal = target.coerceIn(start, text.length)
    // For a 100-character text the reach is 20; for 30 characters it is 8.
    val reach = maxOf(8, text.length / 5)
    var nearest = -1
    for (end in ends) {
      if (end > start && abs(end - proposal) <= reach &&
        (nearest < 0 || abs(end - proposal) < abs(nearest - proposal))
      ) {
        nearest = end
      }
    }
    // Sentence ends are only taken before the glued tail.
    if (nearest in 0 until ownEnd) return nearest
    for (distance in 0 until reach) {
      for (candidate in intArrayOf(proposal - distance, proposal + distance)) {
        // start and ownEnd are checked before text[candidate]. This keeps the index within the
        // text on both sides.
        if (candidate > start && candidate < ownEnd && text[candidate].isWhitespace()) return candidate
      }
    }
    // A proposal inside the glued tail breaks just before it instead.
    val cut = if (proposal >= ownEnd && ownEnd < text.length) ownEnd - 1 else proposal
    return lineBreak(text, cut, start)
  }

  private fun longestFit(text: String, ends: IntArray, start: Int, size: Float, box: Box, ownEnd: Int): Int {
    var low = start
    var high = text.length
    while (low < high) {
      // Rounding mid up makes low = mid always progress, so the loop ends on the longest fitting
      // prefix.
      val mid = (low + high + 1) / 2
      if (fits(text.substring(start, mid), size, box)) low = mid else high = mid - 1
    }
    // Nothing fits gives start, and the whole rest fitting gives text.length. Neither is moved to
    // a boundary.
    if (low <= start || low >= text.length) return start.takeIf { low <= start } ?: text.length
    val bound = low.coerceAtMost(ownEnd - 1)
    if (bound <= start) return start
    // Prefer a sentence end, then a word boundary.
    val end = ends.lastOrNull { it in (start + 1)..bound }
    if (end != null) return end
    // The cut goes just after the whitespace, so the whitespace stays in this slice and is trimmed
    // off.
    return (minOf(bound, text.length) downTo start + 1)
      .firstOrNull { text[it - 1].isWhitespace() }
      ?: lineBreak(text, bound, start)
  }

  /** Keyed by the text and boxes too, not just the inputs that came from them. */
  private data class MemoKey(
    val text: String,
    val boxes: List<Box>,
    val weights: List<Int>,
    val top: Float,
    val floor: Float,
    val ownEnd: Int,
  )

  private val memo = HashMap<MemoKey, Flowed>()

  companion object {
    const val MAXIMUM_FONT_SIZE = 17f

    const val MINIMUM_FONT_SIZE = 5f

    /** Probe line mixing a CJK and a Latin glyph. */
    private const val PROBE = "あA"

    const val FIT_TOLERANCE = 0.5f
    private const val STEP = 0.5f

    private const val MEMO_LIMIT = 2048

    /** Inset of the usable box: [PADDING] on each side horizontally, [PADDING] in total vertically. */
    const val PADDING = 2f

    /** How far [patchRect] grows a region on each side. */
    const val PATCH_OUTSET = 1f

    /** Upper bound of [spreadMultiple]. */
    const val MAXIMUM_LINE_HEIGHT_MULTIPLE = 1.6f

    /** A box must exceed this in both width and height for any text to fit. */
    const val MINIMUM_USABLE_SIDE = 4f

    private const val SENTENCE_ENDS = "。．.!?！？"
    private const val SENTENCE_CLOSERS = ")]」』”’）"

    private val THAI: Locale = Locale.forLanguageTag("th")

    /** The rect the translator measures capacity in. */
    fun usableBox(rect: PdfRect): Box = Box(
      (rect.width - 2 * PADDING).coerceAtLeast(0f),
      (rect.height - PADDING).coerceAtLeast(0f),
    )

    /** [region] grown by [PATCH_OUTSET] on every side. */
    fun patchRect(region: PdfRect): PdfRect = region.insetBy(-PATCH_OUTSET, -PATCH_OUTSET)

    /**
     * The line-height multiple that spreads text of [natural] height over most
     * of [regionHeight], capped at [MAXIMUM_LINE_HEIGHT_MULTIPLE]; 1 when there
     * is no room to spread.
     */
    fun spreadMultiple(natural: Float, regionHeight: Float): Float {
      if (natural > 0f && regionHeight > natural) {
        // Natural 100 in a region of 130 gives 1.274. A region of 200 would give 1.96, capped to
        // 1.6.
        return minOf(regionHeight * 0.98f / natural, MAXIMUM_LINE_HEIGHT_MULTIPLE)
      }
      return 1f
    }

    /**
     * Moves [index] back to a line-break opportunity after [start], falling back
     * to the start of the grapheme at [index]. Text containing Thai is segmented
     * with the Thai locale.
     */
    fun lineBreak(text: String, index: Int, start: Int): Int {
      if (index <= start || index >= text.length) return index
      // 0xE00..0xE7F is the Thai Unicode block. Thai has no word spaces, so its breaks come from
      // the locale's line segmentation.
      val locale = if (text.any { it.code in 0xE00..0xE7F }) THAI else Locale.ROOT
      val boundaries = BreakIterator.getLineInstance(locale)
      boundaries.setText(text)
      // preceding gives BreakIterator.DONE (-1) when there is none. That is not after start, so
      // the grapheme fallback applies.
      val boundary = if (boundaries.isBoundary(index)) index else boundaries.preceding(index)
      return when {
        boundary > start -> boundary
        else -> maxOf(start, TranslationText.graphemeStart(text, index))
      }
    }
  }
}
