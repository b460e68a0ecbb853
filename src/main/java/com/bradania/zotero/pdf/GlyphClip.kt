package com.bradania.zotero.pdf

/** Reads the per-glyph clip table: an object number and a clipped flag for each glyph. */
internal object GlyphClip {
  /** Slots per glyph: object number, and the clipped flag. */
  const val STRIDE = 2

  const val COL_OBJECT = 0
  const val COL_HIDDEN = 1

  /**
   * Glyph i's slots are i*2 and i*2+1, so glyph 3 reads 6 and 7.
   */
  fun objectOf(clip: IntArray, i: Int) = clip[i * STRIDE + COL_OBJECT]

  /**
   * Only the value 1 counts as clipped.
   */
  fun isClipped(clip: IntArray, i: Int) = clip[i * STRIDE + COL_HIDDEN] == 1
}
