package com.bradania.zotero.reading

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * The selectable column-view text state. Owns the text [model] for the loaded cards and the
 * single column [selection] range with the derived per-card [rows], read through [row].
 *
 * Positioning helpers below convert an in-column point into a global plain-text offset. They all
 * resolve geometry through [registry] against the [column] coordinates, so they require an
 * attached column and return null otherwise.
 *
 * @property registry the shared geometry registry, see [ReadingTextRegistry]
 * @property column the column's [LayoutCoordinates]
 * @property onDragFinished invoked when a drag finishes, or null
 */
internal class ReadingColumnSelectionState(private val registry: ReadingTextRegistry) {
  var model by mutableStateOf(ReadingColumnSelectionModel(emptyList()))
    private set

  var selection by mutableStateOf<ReadingColumnSelection?>(null)
  /**
   * Plain field, not snapshot state: assigning it triggers no recomposition, and each helper
   * re-checks attachment when called.
   */
  var column: LayoutCoordinates? = null
  var dragging by mutableStateOf(false)
  var onDragFinished: (() -> Unit)? = null

  val spans: List<ReadingTextSpan> by derivedStateOf {
    // An empty selection yields no spans, so no row gets styled.
    selection?.takeUnless { it.isEmpty }?.let { model.spans(it.start, it.end) } ?: emptyList()
  }

  /** Per-card styled ranges and first/last flags, derived from [spans] so each row reads a value. */
  private val rows: Map<String, ReadingRowSelection> by derivedStateOf {
    // First and last flags follow span order; if two spans share an itemId, toMap keeps the later
    // one.
    spans.mapIndexed { index, span ->
      span.itemId to
        ReadingRowSelection(
          span.start,
          span.end,
          index == 0,
          index == spans.lastIndex,
        )
    }.toMap()
  }

  /** Installs [items] as the selectable text and drops the selection. */
  fun reset(items: List<ReadingItem>) {
    model = ReadingColumnSelectionModel(items)
    // Old offsets index the previous model's text, so the selection cannot carry over.
    selection = null
  }

  /** Clears the current selection. */
  fun clear() {
    selection = null
  }

  /** The styled range and flags for the card with [itemId], or null when untouched. */
  fun row(itemId: String): ReadingRowSelection? = rows[itemId]

  /**
   * The column-global offset of [point] only when it lands on a card's text box, plus a slop so
   * small adjustments near the text edge still catch. Points outside every box give null — they
   * do not fall back to whatever paragraph is merely nearest.
   */
  fun offsetOnText(point: Offset): Int? {
    val column = column?.takeIf(LayoutCoordinates::isAttached) ?: return null
    for (entry in model.entries) {
      val textFrame = registry.textFrame(entry.itemId, column) ?: continue
      // Entries are tested in model order; where inflated boxes overlap, the earlier entry wins.
      if (textFrame.inflate(TEXT_SLOP_PX).contains(point)) {
        val local = registry.offsetAt(entry.itemId, column, point) ?: continue
        // Example: globalStart 40, text length 10, local 12 gives 50, the paragraph end.
        return entry.globalStart + local.coerceIn(0, entry.text.length)
      }
    }
    return null
  }

  /**
   * The column-global offset in the paragraph vertically nearest the touch, for points that may
   * run past the text; [offsetOnText] keeps blank space selectionless instead.
   */
  fun offsetNearest(point: Offset): Int? {
    val column = column?.takeIf(LayoutCoordinates::isAttached) ?: return null
    var nearest: ReadingColumnSelectionModel.Entry? = null
    var nearestDistance = Float.MAX_VALUE
    for (entry in model.entries) {
      val textFrame = registry.textFrame(entry.itemId, column) ?: continue
      val vertical =
        when {
          point.y < textFrame.top -> textFrame.top - point.y
          point.y > textFrame.bottom -> point.y - textFrame.bottom
          else -> 0f
        }
      // Strict comparison keeps the earlier entry on ties; a point inside several frames scores 0
      // for each.
      if (vertical < nearestDistance) {
        nearest = entry
        nearestDistance = vertical
      }
    }
    nearest ?: return null
    return registry.offsetAt(nearest.itemId, column, point)
      ?.let { nearest.globalStart + it.coerceIn(0, nearest.text.length) }
  }

  /**
   * The word [offset] falls in, as a `[start, end)` column-global range — off any word it falls
   * back to `(offset, offset + 1)`, capped at the paragraph end.
   */
  fun wordAt(offset: Int): Pair<Int, Int> {
    val entry =
      model.entryIndex(offset)?.let(model.entries::get) ?: return offset to offset
    val local = (offset - entry.globalStart).coerceIn(0, entry.text.length)
    val (localStart, localEnd) = registry.wordBoundary(entry.itemId, local) ?: (local to local)
    // A missing word boundary also lands here. Example: offset 57 with globalEnd 57 gives (57,
    // 57), never past the paragraph.
    if (localEnd <= localStart) return offset to minOf(offset + 1, entry.globalEnd)
    return (entry.globalStart + localStart) to (entry.globalStart + localEnd)
  }

  /**
   * The knob anchor of an edge [offset] in [column] coordinates — the top of the caret for a
   * start edge, its bottom otherwise — or null when the coordinates are unavailable.
   */
  fun knob(offset: Int, isStart: Boolean): Offset? {
    val column = column?.takeIf(LayoutCoordinates::isAttached) ?: return null
    // Offsets outside every entry have no caret, so they get no knob.
    val index = model.entryIndex(offset) ?: return null
    val entry = model.entries[index]
    val rect =
      registry.caretRect(entry.itemId, column, (offset - entry.globalStart).coerceIn(0, entry.text.length))
        ?: return null
    return Offset(rect.left, if (isStart) rect.top else rect.bottom)
  }

  private companion object {
    /**
     * The slop beyond a paragraph box that still counts as on the text — [offsetOnText]'s
     * tolerance, a few pixels to either side of each box.
     */
    const val TEXT_SLOP_PX = 8f
  }
}
