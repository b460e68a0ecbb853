package com.bradania.zotero.reader

/** Resolves pen [strokes] on [pageIndex] into the document text they lie under,
 *  or null when there is none. */
internal interface TextUnderStroke {
  /**
   * This suspends, so call it from a coroutine; expect null when nothing lies beneath.
   */
  suspend fun capture(pageIndex: Int, strokes: List<HighlightPenStroke>): CapturedText?
}
