package com.bradania.zotero.pdf

import android.graphics.RectF

/**
 * One fragment of a text row: its rect, its own glyph height, and its text; [joinsNext] — the next glyph sits
 * nearly flush, so the fragment is a slice of a word.
 */
class LineFragment (
  val rect: RectF, val size: Float, val text: String, val joinsNext: Boolean,
  /**
   * The writing's index at the fragment's first character, or -1.
   */
  val firstChar: Int = -1,
  /**
   * The fragment's own characters when it needs its own letter drawn, or null.
   */
  val ownText: String? = null,
  /**
   * The face the line was read in, or null.
   */
  val family: String? = null,
  /**
   * Written across the line rather than along it.
   */
  val sideways: Boolean = false,
)
