package com.bradania.zotero.pdf.ocr

/**
 * Picks the find results for a page: recognised pages use only the recognised layer, other pages
 * use the embedded text layer.
 */
object OcrFind {
  /**
   * A recognised page never falls back to embedded text, even when the recognised layer has no
   * hits there.
   */
  fun <H> pageHits(
    pageIndex: Int,
    recognizedPages: Set<Int>,
    recognized: (Int) -> List<H>,
    embedded: (Int) -> List<H>,
  ): List<H> = if (pageIndex in recognizedPages) recognized(pageIndex) else embedded(pageIndex)

  /**
   * The notice to show above the find field for the current search, or null. Progress while
   * recognition is running, otherwise hits when the recognised layer matched, otherwise a definitive
   * no-match.
   */
  fun notice(
    query: String,
    searching: Boolean,
    hitCount: Int,
    recognizedHitCount: Int,
    hasRecognizedPages: Boolean,
    status: OcrStatus,
  ): Notice? {
    if (query.isBlank()) return null
    return when {
      // Progress outranks any hit count, so partial results never read as final.
      status is OcrStatus.Recognizing -> Notice.Recognizing(status.done, status.total)
      // While searching, nothing is shown, so no premature no-match appears.
      searching -> null
      recognizedHitCount > 0 -> Notice.Hits(hitCount)
      // Without recognised pages, zero hits gives null rather than a no-match.
      hitCount == 0 && hasRecognizedPages -> Notice.NoMatch
      else -> null
    }
  }

  sealed interface Notice {
    data class Recognizing(val done: Int, val total: Int) : Notice

    data class Hits(val count: Int) : Notice

    data object NoMatch : Notice
  }
}
