package com.bradania.zotero.reading

import com.bradania.zotero.reading.DocumentStructureEstimator.Line
import com.bradania.zotero.reading.DocumentStructureEstimator.LineRole
import com.bradania.zotero.reading.DocumentStructureEstimator.LineRole.CAPTION
import com.bradania.zotero.reading.DocumentStructureEstimator.LineRole.HEADER_FOOTER
import com.bradania.zotero.reading.DocumentStructureEstimator.LineRole.HEADING
import com.bradania.zotero.reading.DocumentStructureEstimator.LineRole.PARAGRAPH
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Walks every body line once, in order, and decides which belong to a reference list.
 *
 * The entry size, the running numbered sequence and the section number are read as it goes: the
 * entry size is whatever the entries so far have measured, the numbered sequence is the last label
 * that continued it, the section number is the one the opening heading carried.
 */

internal class ReferenceListReader(
  val lines: List<Line>,
  val roles: List<LineRole>,
  val bodySize: Float,
) {
  val count: Int = lines.size

  /** The section number the opening heading carried, so the next section's heading can be told. */
  var listNumber: Int? = null

  val inside = BooleanArray(lines.size)
  val boundaryHeadings = ArrayList<Int>()
  val promoted = ArrayList<Int>()

  /** The pattern text of each line, worked out on demand and then kept; null means not tried yet. */
  val patternTexts = arrayOfNulls<String>(lines.size)
  var entrySize: Float? = null

  /** -1 not yet, 0 no, 1 yes. */
  val yearCache = ByteArray(lines.size) { -1 }

  /** -2 not yet, -1 no label, otherwise the kind in the high bits and the number in the low 16. */
  val labelCache = IntArray(lines.size) { -2 }

  /** -1 not yet, 0 no, 1 yes. */
  val markerCache = ByteArray(lines.size) { -1 }
  var sequence: EntryLabel? = null
  var listHeadingSize = 0f

  /** What a line reads as for the entry patterns - computed once and kept, because every question
   *  below takes its test against it rather than against the line underneath. */
  fun patternText(index: Int): String =
    patternTexts[index] ?: DocumentStructureEstimator.entryPatternText(lines[index].text).also { patternTexts[index] = it }

  fun hasYear(index: Int): Boolean {
    if (yearCache[index] < 0) yearCache[index] = (if (ENTRY_YEAR.containsMatchIn(patternText(index))) 1 else 0).toByte()
    return yearCache[index].toInt() == 1
  }

  fun label(index: Int): EntryLabel? {
    if (labelCache[index] == -2) {
      val label = DocumentStructureEstimator.entryLabel(patternText(index))
      // The kind sits above bit 16 and the number in the low 16 bits, so the number must fit in 16
      // bits. A non-negative packed value stays apart from the -1 and -2 markers. Example: kind 2
      // and number 7 pack to 131079.
      labelCache[index] = if (label == null) -1 else (label.kind shl 16) or label.number
    }
    val packed = labelCache[index]
    return if (packed < 0) null else EntryLabel(packed shr 16, packed and 0xFFFF)
  }

  fun showsEntry(index: Int): Boolean {
    if (markerCache[index] < 0) markerCache[index] =
      (if (hasYear(index) || label(index) != null || ENTRY_MARKER.containsMatchIn(patternText(index))) 1 else 0).toByte()
    return markerCache[index].toInt() == 1
  }

  fun hasInitials(index: Int): Boolean = ENTRY_INITIALS.containsMatchIn(patternText(index))

  fun isLoneEntryLabel(index: Int): Boolean = DocumentStructureEstimator.isLoneEntryLabel(lines[index].text)

  fun spansColumn(index: Int): Boolean? {
    val line = lines[index]
    // A line counts as spanning its column at 80% of the column width. The result is null when no
    // column width is known.
    return if (line.columnWidth > 0f) line.width >= line.columnWidth * 0.8f else null
  }

  /** The lines that are not headers or footers after [from] (or from it, when [including]),
   *  stopping at [limit] of them. */
  fun textLines(from: Int, including: Boolean, limit: Int): List<Int> = buildList {
    var index = if (including) from else from + 1
    while (index < lines.size && size < limit) {
      if (roles[index] != HEADER_FOOTER) add(index)
      index++
    }
  }

  fun previousTextLine(index: Int): Int? {
    var cursor = index - 1
    while (cursor >= 0 && roles[cursor] == HEADER_FOOTER) cursor--
    return cursor.takeIf { it >= 0 }
  }

  /** Sized or set in bold as a heading is, independent of what the estimator called it. */
  fun isSetAsHeading(line: Line): Boolean =
    line.fontSize >= bodySize * 1.15f || (line.isBold && line.fontSize >= bodySize)

  /** True when a label continuing the numbered sequence turns up within the next 600 lines. */
  fun listGoesOn(index: Int): Boolean {
    val previous = sequence ?: return false
    // Only the next 600 lines are searched, clamped at the document's end.
    val end = minOf(lines.size, index + 600)
    for (follows in index until end) {
      if (roles[follows] == HEADER_FOOTER || roles[follows] == CAPTION) continue
      val label = label(follows) ?: continue
      if (label.kind != previous.kind) continue
      // A label continues the sequence only when it is of the same kind and one to five above the
      // last. After 12, labels 13 to 17 count and 18 does not.
      if (label.number > previous.number && label.number <= previous.number + 5) return true
    }
    return false
  }

  /** Which lines lie inside a reference list, which headings bound the lists and which lines were
   *  promoted to headings in doing so. */
  fun DocumentStructureEstimator.read(): ReferenceList {
    var open = false

    var index = 0
    while (index < lines.size) {
      // Headers, footers and captions are passed over and never marked inside a list.
      if (roles[index] == HEADER_FOOTER || roles[index] == CAPTION) {
        index++
        continue
      }

      if (!open) {
        if (opensList(index)) {
          open = true
          // Reset for each list, so one list's sequence and entry size do not carry into the next.
          sequence = null
          entrySize = null
          listNumber = sectionNumber(patternText(index))
          listHeadingSize = lines[index].fontSize
          boundaryHeadings += index
          // A body line that opened the list is recorded as promoted to a heading.
          if (roles[index] != HEADING) promoted += index
        }
        index++
        continue
      }

      val end = endOfList(index)
      when {
        end.closes -> {
          if (end.asHeading) takeClosingHeading(index, end.largerThanEntries)
          open = false
          // The closing line is read again with the list closed, so it can open the next one.
          continue
        }

        else -> takeEntry(index)
      }
      index++
    }

    return ReferenceList(inside.toList(), boundaryHeadings, promoted)
  }

  fun takeEntry(index: Int) {
    inside[index] = true
    // Only a line that shows an entry sets the entry size.
    if (showsEntry(index)) entrySize = lines[index].fontSize
    val label = label(index)
    if (label != null) {
      val previous = sequence
      if (previous == null) {
        // The first label starts the sequence whatever its number.
        sequence = EntryLabel(label.kind, label.number)
      } else if (label.kind == previous.kind && label.number > previous.number &&
        label.number <= previous.number + 5
      ) {
        // A label that does not follow the one before it leaves the sequence where it was.
        sequence = EntryLabel(previous.kind, label.number)
      }
    }
  }

  fun DocumentStructureEstimator.opensList(index: Int): Boolean {
    val line = lines[index]
    // A line longer than 60 characters never opens a list.
    if (line.text.length > 60 || !DocumentStructureEstimator.isReferencesHeading(line.text)) return false
    if (isContentsRow(index, lines, roles)) return false

    /** The line reads as a reference does: something that shows an entry, or initials. */
    fun readsAsEntry(i: Int): Boolean = showsEntry(i) || hasInitials(i)

    /** The line reaches across its column, or is long when the column width is unknown. */
    fun isWide(i: Int): Boolean = spansColumn(i) ?: (lines[i].text.length >= 40)

    // A heading the estimator already trusted opens the list; a body line that reads as one only
    // when the lines after it have the shape of a list.
    return when (roles[index]) {
      HEADING -> true
      PARAGRAPH -> {
        val following = textLines(index, false, 12)
        val nearby = following.take(3)

        if (nearby.none { readsAsEntry(it) || isLoneEntryLabel(it) }) return false
        if (nearby.none { isWide(it) }) return false

        val entries = following.count { readsAsEntry(it) }
        val wide = following.count { isWide(it) }
        // At least two lines must read as entries, and the wide lines must number a third of those
        // sampled, clamped to between 1 and 3. Twelve sampled lines need 3 wide ones; five need 1.
        entries >= 2 && wide >= min(3, max(1, following.size / 3))
      }
      else -> false
    }
  }

  /** Whether the line at [index] closes the open list, and whether it is then taken as a heading. */
  fun DocumentStructureEstimator.endOfList(index: Int): ListEnd {
    val line = lines[index]
    val text = patternText(index)
    val previous = previousTextLine(index)
    val newPage = previous == null || lines[previous].pageIndex != line.pageIndex
    val newSize = previous == null || abs(lines[previous].fontSize - line.fontSize) >= 0.5f
    // Having no previous text line counts as a break, as does a new page or a size change of half
    // a point or more.
    val afterBreak = newPage || newSize ||
      previous?.let { DocumentStructureEstimator.endsAnEntry(lines[it].text) } ?: true
    // False until some entry has set the size, so the size tests cannot close a list on its first
    // lines.
    val larger = entrySize?.let { line.fontSize >= it + 0.5f } ?: false
    val label = label(index)
    val continuesLabels = label != null && sequence?.let { label.kind == it.kind &&
      label.number > it.number && label.number <= it.number + 5 } == true
    // The next section's number closes the list only when it is one above the opening heading's,
    // larger than the entries and within half a point of the heading's size. If the heading
    // carried no number, this never fires.
    val continuesNumbers = listNumber?.let {
      val number = sectionNumber(text)
      number != null && number == it + 1 && larger &&
        abs(line.fontSize - listHeadingSize) < 0.5f
    } ?: false

    // Short means at most 140 characters and at most 14 words; a longer line is taken as text, not
    // a heading.
    val short = text.length <= 140 && wordCount(text) <= 14

    if (short && !DocumentStructureEstimator.showsEntryMarker(text)) {
      when {
        continuesNumbers && (roles[index] == HEADING || afterBreak) -> return ListEnd(true, true, larger)

        !continuesLabels && DocumentStructureEstimator.opensAppendix(text) &&
          (roles[index] == HEADING || afterBreak) -> return ListEnd(true, true, larger)

        label == null && LETTERED_HEADING.containsMatchIn(CaptionLabel.spaced(text)) &&
          larger && (roles[index] == HEADING && isSetAsHeading(line) || afterBreak) ->
          return ListEnd(true, true, larger)

        // A heading the estimator set as one closes an unlabelled run, unless the numbered
        // sequence goes on or more than five of the lines from it on carry a year.
        label == null && roles[index] == HEADING && isSetAsHeading(line) &&
          (larger || line.isBold || entrySize == null) && !listGoesOn(index) &&
          textLines(index, true, 40).count { hasYear(it) } <= 5 ->
          return ListEnd(true, false, larger)

        !continuesLabels && label == null && DocumentStructureEstimator.isBackMatterHeading(text) &&
          !DocumentStructureEstimator.isReferencesHeading(text) &&
          (roles[index] == HEADING || afterBreak) ->
          return ListEnd(true, false, larger)
      }
    }

    // A line with letters that shows nothing of an entry, after one that ended an entry across a
    // break, closes the list when the lines that follow show no entries either.
    val inASentence = text.any { it.isLetter() }
    if (inASentence && label == null && !showsEntry(index) && !hasInitials(index) &&
      !DocumentStructureEstimator.isBracketedLabels(text) && previous != null &&
      DocumentStructureEstimator.endsAnEntry(lines[previous].text) &&
      (newPage || newSize || spansColumn(previous) == false)
    ) {
      val following = textLines(index, true, 30)
      val sample = following.take(10)
      // A full run of 30 lines tolerates one stray entry-like line; a shorter run, which ends at
      // the document's end, tolerates none.
      val allowed = if (following.size >= 30) 1 else 0
      if (sample.none { showsEntry(it) } && following.count { showsEntry(it) } <= allowed &&
        !listGoesOn(index)
      ) return ListEnd(true, false, larger)
    }

    return ListEnd(false, false, larger)
  }

  /** Records [index] as a boundary of the list. A line the estimator did not call a heading is
   *  promoted, together with up to three following paragraph lines of its size that merge with it,
   *  when the heading is larger than the entries. */
  fun DocumentStructureEstimator.takeClosingHeading(index: Int, largerThanEntries: Boolean) {
    boundaryHeadings += index
    if (roles[index] == HEADING) return

    promoted += index
    val size = lines[index].fontSize
    var cursor = index + 1
    // Merging stops at the first line that fails, and never goes beyond three lines after the
    // heading. Nothing merges unless the heading is larger than the entries.
    while (cursor < lines.size && cursor <= index + 3 && roles[cursor] == PARAGRAPH &&
      largerThanEntries &&
      abs(lines[cursor].fontSize - size) < 0.5f && lines[cursor].text.length <= 140 &&
      canMerge(lines[cursor], lines[cursor - 1])
    ) {
      promoted += cursor
      cursor++
    }
  }

}
