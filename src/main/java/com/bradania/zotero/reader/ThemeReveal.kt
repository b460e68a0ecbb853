package com.bradania.zotero.reader

/**
 * Finds where a cited passage lives: in the PDF view ([pdfLanding]) or in the reading
 * view ([readingLanding]).
 *
 * Matching is whitespace-folded, case-insensitive containment of the whole quote, falling
 * back to its leading [PREFIX_LENGTH] characters. When nothing matches, no range is given.
 */
object ThemeReveal {

  /**
   * isSpace counts these three marks as spaces, so they fold and split words like whitespace.
   */
  private const val BYTE_ORDER_MARK: Int = 0xFEFF
  private const val HYPHEN_MARK_A: Int = 0xFFFE
  private const val HYPHEN_MARK_B: Int = 2
  private const val SOFT_HYPHEN: Int = 0xAD

  /** Length of the leading part of a long quote used as the fallback search key. */
  const val PREFIX_LENGTH: Int = 40

  /** Normalized quotes shorter than this give no search needles. */
  const val MIN_NEEDLE: Int = 4

  /** How long the matched passage stays tinted. */
  const val TINT_MILLIS: Long = 2_500

  /** Whitespace, or one of the stray marks treated like it. */
  private fun isSpace(c: Char): Boolean =
    c.isWhitespace() || c.code == BYTE_ORDER_MARK || c.code == HYPHEN_MARK_A || c.code == HYPHEN_MARK_B

  /**
   * [quote] with soft hyphens dropped and every run of spaces collapsed into one;
   * leading and trailing spaces are removed.
   */
  fun normalized(quote: String): String {
    val out = StringBuilder(quote.length)
    var pending = false
    for (c in quote) {
      when {
        // A soft hyphen is dropped without marking a gap, so a word split by one rejoins.
        c.code == SOFT_HYPHEN -> Unit
        // Spaces before the first kept character never set pending, and a final pending is never
        // flushed, so edges are trimmed.
        isSpace(c) -> if (out.isNotEmpty()) pending = true
        else -> {
          if (pending) { out.append(' '); pending = false }
          out.append(c)
        }
      }
    }
    return out.toString()
  }

  /**
   * Search needles for [quote]: none when the normalized quote is shorter than
   * [MIN_NEEDLE]; otherwise the whole normalized quote and, for quotes longer than
   * [PREFIX_LENGTH], also a prefix cut at the last word boundary within it.
   */
  fun needles(quote: String?): List<String> {
    val whole = normalized(quote.orEmpty())
    if (whole.length < MIN_NEEDLE) return emptyList()
    if (whole.length <= PREFIX_LENGTH) return listOf(whole)
    // This searches backward from index 40 inclusive; a space at 37 gives a 37-character prefix.
    val boundary = whole.lastIndexOf(' ', PREFIX_LENGTH)
    // A space at index 4 or earlier would leave too short a prefix, so cut hard at 40 instead.
    val prefix = if (boundary > MIN_NEEDLE) whole.substring(0, boundary) else whole.substring(0, PREFIX_LENGTH)
    return listOf(whole, prefix.trim()).distinct()
  }

  /** [normalized] and lower-cased. */
  fun foldWords(s: String): String = normalized(s).lowercase()

  /**
   * Whether [said] still starts like [quote] (or [quote] like [said]), compared on folded
   * words. Empty [said] never matches; an empty quote accepts any non-empty text.
   */
  fun rangeStillSays(said: String, quote: String?): Boolean {
    val theirs = foldWords(said)
    if (theirs.isEmpty()) return false
    // Only the first 40 folded characters count, and the prefix test runs both ways, so a
    // truncated range still matches.
    val wanted = foldWords(quote.orEmpty()).take(PREFIX_LENGTH)
    return wanted.isEmpty() || theirs.startsWith(wanted) || wanted.startsWith(theirs)
  }

  /**
   * Where [quote] lives in [text], as a range of CHARACTER indices in [text] itself.
   *
   * The matching runs over whitespace-folded text, so folded positions do not line up
   * with raw positions. Every folded character remembers where it came from, which turns
   * a match into a range in [text].
   */
  fun rangeOf(quote: String?, text: String): IntRange? {
    val whole = normalized(quote.orEmpty())
    if (whole.isEmpty()) return null
    val (folded, sources) = foldWhitespace(text)
    // Unlike needles, this fallback is a hard 40-character cut; distinct avoids searching the same
    // needle twice.
    for (needle in listOf(whole, whole.take(PREFIX_LENGTH).trim()).distinct()) {
      if (needle.isEmpty()) continue
      // The needle is not lower-cased; ignoreCase covers case.
      val at = folded.indexOf(needle, 0, ignoreCase = true)
      if (at < 0) continue
      // Inclusive range from the source index of the first matched character to that of the last.
      return sources[at]..sources[at + needle.length - 1]
    }
    return null
  }

  /**
   * [text] with space runs folded as in [normalized], keeping the source index of every
   * folded character.
   */
  private fun foldWhitespace(text: String): Pair<String, IntArray> {
    val out = StringBuilder(text.length)
    val sources = ArrayList<Int>(text.length)
    // Only the first space of a run is kept, so the folded space maps to that raw index.
    var gap = -1  // first source index of a pending run of spaces
    for (i in text.indices) {
      val c = text[i]
      when {
        c.code == SOFT_HYPHEN -> Unit
        isSpace(c) -> if (gap < 0 && out.isNotEmpty()) gap = i
        else -> {
          if (gap >= 0) {
            out.append(' ')
            // One source entry per appended character keeps sources the same length as out.
            sources.add(gap)
            gap = -1
          }
          out.append(c)
          sources.add(i)
        }
      }
    }
    return out.toString() to sources.toIntArray()
  }

  /** One row of the reading view: its id, the source block it came from, its page and
   *  its text, if any. */
  data class ReadingRow(val id: String, val sourceBlockId: String, val page: Int, val text: String?)

  /** Where the reading view should land and what it should hold. */
  data class ReadingLanding(val rowId: String, val range: IntRange?)

  /**
   * Where the reading view should land for [target]: the row of the target's block, then
   * a row on the target's page that contains the quote, then any row on that page, then
   * the first row after it; null when there is none.
   */
  fun readingLanding(target: ReaderTarget, rows: List<ReadingRow>): ReadingLanding? {
    // 1. The row of the target's block; a row with no text is skipped.
    val anchored = target.blockId?.let { anchor ->
      rows.firstOrNull { it.sourceBlockId == anchor && it.text != null }
    }
    if (anchored != null) {
      val text = anchored.text.orEmpty()
      // The stored range is used only in reading mode and only when it fits the row text;
      // otherwise search the quote.
      return ReadingLanding(anchored.id, target.range?.takeIf {
        it.first >= 0 && target.mode == NoteSource.Mode.READING && it.last < text.length }
        ?: rangeOf(target.quote, text))
    }

    // 2. The quote, on the rows of the target's page (rows count pages from one).
    val source = target.page + 1
    val onPage = rows.filter { it.page == source }
    val inPage = onPage.firstNotNullOfOrNull { row ->
      row.text?.let { rangeOf(target.quote, it) }?.let { row to it }
    }
    if (inPage != null) return ReadingLanding(inPage.first.id, inPage.second)

    // 3. Somewhere on that page, preferring a row with text.
    val here = onPage.firstOrNull { it.text != null } ?: onPage.firstOrNull()
    if (here != null) return ReadingLanding(here.id, null)

    // 4. The first row after the source page.
    return rows.firstOrNull { it.page > source }?.let { ReadingLanding(it.id, null) }
  }

  /** Where the PDF view should land. */
  sealed interface PdfLanding {
    data class Annotation(val id: String) : PdfLanding
    data class Words(val quote: String?, val range: IntRange?) : PdfLanding
    object Page : PdfLanding
  }

  /**
   * The PDF target: an annotation matched by local id, then one matched by remote id,
   * then the quote's words (with the target range in PDF mode), then the page itself.
   * [annotations] pairs each local annotation id with its remote id.
   */
  fun pdfLanding(
    target: ReaderTarget,
    annotations: List<Pair<String, String>>,
  ): PdfLanding =
    target.annotationId?.let { wanted ->
      annotations.find { it.first == wanted }?.let { PdfLanding.Annotation(it.first) }
    } ?: target.remoteAnnotationId?.takeIf { it.isNotEmpty() }?.let { remote ->
      annotations.find { it.second == remote }?.let { PdfLanding.Annotation(it.first) }
    } ?: run {
      // The range is used only in PDF mode, and it alone is enough to give Words.
      val range = target.range?.takeIf { target.mode == NoteSource.Mode.PDF }
      // A quote under 4 normalized characters gives no needles, so without a range this falls back
      // to Page.
      if (range != null || needles(target.quote).isNotEmpty()) PdfLanding.Words(target.quote, range) else PdfLanding.Page
    }
}
