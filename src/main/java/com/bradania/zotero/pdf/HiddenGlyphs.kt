package com.bradania.zotero.pdf

/** Finds runs of glyphs that are mostly hidden, so they can be left out. */
internal object HiddenGlyphs {
  /** A gap beyond this multiple of the character size separates two glyphs. */
  const val COLUMN_GAP_SHARE = 2.5f

  /**
   * How far, as a share of the character size, a glyph may start behind the previous one and still follow it.
   */
  const val BEHIND_SHARE = 0.25f

  /**
   * How much one character can sit off the writing's line and still read as on it.
   */
  const val OFF_ROW_SHARE = 0.5f

  /**
   * Marks every run of glyphs from one object in which clipped glyphs outnumber unclipped ones, or `null` when there
   * is none.
   */
  fun of(styles: CharStyles, clip: IntArray?): BooleanArray? {
    val total = styles.count
    // A table with fewer than two slots per glyph gives null, so nothing is read out of range.
    if (clip == null || clip.size < total * GlyphClip.STRIDE) return null
    if ((0 until total).none { GlyphClip.isClipped(clip, it) }) return null
    val covered = BooleanArray(total)
    var any = false
    var run = -1
    var clippedSlots = 0
    var readableSlots = 0
    var last = -1
    val indices = ArrayList<Int>()

    fun close() {
      // A strict majority is needed: two clipped and two readable glyphs leave the run visible.
      if (run >= 0 && clippedSlots > readableSlots) {
        // The span runs from the first member to the last, so skipped non-members in between are
        // marked too.
        for (i in run..indices[indices.size - 1]) covered[i] = true
        any = true
      }
      indices.clear()
      run = -1
      clippedSlots = 0
      readableSlots = 0
    }
    for (i in 0 until total) {
      // Whitespace, generated and empty glyphs neither count nor split a run.
      if (!isMember(styles, i)) continue
      val object_ = GlyphClip.objectOf(clip, i)
      val clipped = GlyphClip.isClipped(clip, i)
      if (last >= 0) {
        val loopingObject = GlyphClip.objectOf(clip, last)
        val lastClipped = GlyphClip.isClipped(clip, last)
        // A run ends on a negative object number, a change of object, or a flip in clipped state
        // between glyphs that are apart.
        if (object_ < 0 || object_ != loopingObject || (clipped != lastClipped && isApart(styles, last, i))) close()
      }
      if (run < 0) run = i
      indices.add(i)
      if (clipped) clippedSlots++ else readableSlots++
      last = i
    }
    close()
    return if (any) covered else null
  }

  /** Marks every run in which glyphs of words flagged -1 outnumber those flagged 1, or `null` when there is none. */
  fun ofWords(styles: CharStyles, word: IntArray, inForm: BooleanArray): BooleanArray? {
    val total = styles.count
    if (word.size < total || inForm.size < total) return null
    // The body returns at the first glyph flagged -1, so it runs at most once, and only when such
    // a glyph exists.
    for (k in 0 until total) {
      if (word[k] != -1) continue
      val covered = BooleanArray(total)
      var any = false
      var start = -1
      var clippedSlots = 0
      var readableSlots = 0
      var end = -1
      var previous = -1
      var cressed = false

      fun close() {
        if (start >= 0 && clippedSlots > readableSlots) {
          for (i in start..end) covered[i] = true
          any = true
        }
        start = -1
        clippedSlots = 0
        readableSlots = 0
      }
      for (i in 0 until total) {
        val unicode = styles.unicode(i)
        if (unicode == '\n'.code || unicode == '\r'.code) {
          cressed = true
          continue
        }
        if (!isMember(styles, i)) continue
        val wordKey = word[i]
        // A line break ends the open run at the next member and forgets the previous word.
        if (cressed) {
          close()
          previous = -1
          cressed = false
        } else if (wordKey != 0 && previous >= 0 && word[previous] != wordKey &&
          (inForm[previous] != inForm[i] || isApart(styles, previous, i))) close()
        if (start < 0) start = i
        end = i
        when (wordKey) {
          -1 -> clippedSlots++
          1 -> readableSlots++
        }
        if (wordKey != 0) previous = i
      }
      close()
      return if (any) covered else null
    }
    return null
  }

  private fun isMember(styles: CharStyles, i: Int): Boolean {
    if (styles.isGenerated(i)) return false
    val unicode = styles.unicode(i)
    return unicode > 32 && !Character.isWhitespace(unicode) && unicode != 0xA0 &&
      styles.right(i) > styles.left(i) && styles.top(i) > styles.bottom(i)
  }

  fun isApart(styles: CharStyles, first: Int, second: Int): Boolean {
    // The floor of 1 keeps the limits above zero for tiny or zero sizes.
    val size = maxOf(styles.size(first), styles.size(second), 1f)
    val firstOrigin = styles.originX(first)
    val firstY = styles.originY(first)
    val originX = styles.originX(second)
    val originY = styles.originY(second)
    val hasOrigin = !firstOrigin.isNaN() && !firstY.isNaN()
    val hasNext = !originX.isNaN() && !originY.isNaN()
    // A glyph with an origin and one without are always apart.
    if (hasOrigin != hasNext) return true
    if (!hasOrigin) {
      val cx = (styles.left(second) + styles.right(second)) / 2f -
        (styles.left(first) + styles.right(first)) / 2f
      val cy = (styles.bottom(second) + styles.top(second)) / 2f -
        (styles.bottom(first) + styles.top(first)) / 2f
      // Without origins, box centres must be more than 3.5 sizes apart, so 35 at size 10.
      return kotlin.math.hypot(cx.toDouble(), cy.toDouble()).toFloat() > size * 3.5f
    }
    val deltaOrigin = originX - firstOrigin
    val width = styles.right(first) - styles.left(first)
    // At size 10 the glyphs are apart when the baseline shifts more than 5, the second starts more
    // than 2.5 behind, or the gap after the first's width exceeds 25.
    return kotlin.math.abs(originY - firstY) > size * OFF_ROW_SHARE ||
      deltaOrigin < -size * BEHIND_SHARE ||
      deltaOrigin - width > size * COLUMN_GAP_SHARE
  }
}
