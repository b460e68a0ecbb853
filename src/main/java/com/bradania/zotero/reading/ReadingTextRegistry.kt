package com.bradania.zotero.reading

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.toSize
import kotlin.math.roundToInt

/**
 * Text layouts and placed coordinates of the reading pane's blocks, keyed by
 * item id: each text's layout and box, each row, figure image and caption.
 *
 * Every accessor folds liveness AND visibility into its null contract: a
 * detached block, or one whose item [isShown] rejects, reads as unplaced.
 */
class ReadingTextRegistry(
    private val isShown: (String) -> Boolean = { true },
) {
    private class Entry {
        /** The text's layout result, once it has been laid out. */
        var layout: TextLayoutResult? = null

        /** The coordinates of the text itself, once it has been placed. */
        var text: LayoutCoordinates? = null
    }

    private val texts = HashMap<String, Entry>()
    private val rows = HashMap<String, LayoutCoordinates>()
    private val figureImages = HashMap<String, LayoutCoordinates>()
    private val captions = HashMap<String, LayoutCoordinates>()

    /** These coordinates if they are still attached and the item is shown, else null. */
    private fun LayoutCoordinates?.live(itemId: String): LayoutCoordinates? =
        this?.takeIf { it.isAttached && isShown(itemId) }

    // Layout and placement may arrive in either order. getOrPut makes both land on the same entry.
    fun textLaidOut(itemId: String, layout: TextLayoutResult) {
        (texts.getOrPut(itemId) { Entry() }).layout = layout
    }

    fun textPlaced(itemId: String, coordinates: LayoutCoordinates) {
        (texts.getOrPut(itemId) { Entry() }).text = coordinates
    }

    // Re-placement overwrites the earlier coordinates. Entries are never removed, so stale ones
    // are filtered out only by the liveness check.
    fun rowPlaced(itemId: String, coordinates: LayoutCoordinates) {
        rows[itemId] = coordinates
    }

    fun figureImagePlaced(itemId: String, coordinates: LayoutCoordinates) {
        figureImages[itemId] = coordinates
    }

    fun captionPlaced(itemId: String, coordinates: LayoutCoordinates) {
        captions[itemId] = coordinates
    }

    /**
     * Every registered row's frame measured against the column, skipping rows
     * that are not live.
     */
    fun placedRows(column: LayoutCoordinates): List<Pair<String, Rect>> =
        rows.keys.mapNotNull { id -> rowFrame(id, column)?.let { id to it } }

    /**
     * Where the caption and the figure image sit vertically within the item's
     * row, as fractions of the row's height in [0, 1]. Either is null when it
     * is not live or does not lie within the row.
     */
    fun figureSpans(itemId: String, column: LayoutCoordinates): Pair<ClosedFloatingPointRange<Double>?, ClosedFloatingPointRange<Double>?> {
        val breath = rowFrame(itemId, column) ?: return null to null
        val height = breath.bottom - breath.top
        // A row with no height would make every fraction divide by zero, so both spans read as
        // unplaced.
        if (height <= 0f) return null to null
        fun span(coordinates: LayoutCoordinates?): ClosedFloatingPointRange<Double>? {
            val live = coordinates.live(itemId) ?: return null
            // Positions are fractions of the row's height. For example, with a row top of 100 and
            // height 200, a caption at y 150 that is 50 px tall gives 0.25..0.5.
            val top = ((column.localPositionOf(live, Offset.Zero).y - breath.top) / height).toDouble()
            val bottom = ((column.localPositionOf(live, Offset.Zero).y + live.size.height - breath.top) / height).toDouble()
            // a span with no depth, or one reaching past the row beyond a small
            // tolerance, counts as unplaced
            return (bottom > top && top >= -0.01 && bottom <= 1.01)
                .takeIf { it }
                ?.let { top.coerceIn(0.0, 1.0)..bottom.coerceIn(0.0, 1.0) }
        }
        return span(captions[itemId]) to span(figureImages[itemId])
    }

    // Only visibility gates this. The layout stays readable while its coordinates are detached.
    fun layout(itemId: String): TextLayoutResult? =
        texts[itemId]?.layout?.takeIf { isShown(itemId) }

    /** The block's row frame, in the column's coordinates. */
    fun rowFrame(itemId: String, column: LayoutCoordinates): Rect? {
        val coordinates = rows[itemId].live(itemId) ?: return null
        return Rect(column.localPositionOf(coordinates, Offset.Zero), coordinates.size.toSize())
    }

    /**
     * The block's text frame, in the column's coordinates, or null when the
     * text has no layout or its centre lies outside its row's frame.
     */
    fun textFrame(itemId: String, column: LayoutCoordinates): Rect? {
        val entry = texts[itemId] ?: return null
        val layout = entry.layout ?: return null
        val coordinates = entry.text.live(itemId) ?: return null
        val frame = Rect(column.localPositionOf(coordinates, Offset.Zero), coordinates.size.toSize())
        // A text whose row is missing or not live counts as unplaced, even when the text itself is
        // attached.
        val rows = rowFrame(itemId, column) ?: return null
        // a text whose centre falls outside its own row (with a pixel of slack)
        // is treated as unplaced
        if (!rows.inflate(1f).contains(frame.center)) return null
        return frame
    }

    /** The character offset under [point], which is given in the column's coordinates. */
    fun offsetAt(itemId: String, column: LayoutCoordinates, point: Offset): Int? {
        val layout = texts[itemId]?.layout ?: return null
        val coordinates = texts[itemId]?.text.live(itemId) ?: return null
        // The layout's hit test works in the text's own space, so the column point is mapped into
        // it first.
        return layout.getOffsetForPosition(coordinates.localPositionOf(column, point))
    }

    /** The caret at [offset], clamped to the text, in the column's coordinates. */
    fun caretRect(itemId: String, column: LayoutCoordinates, offset: Int): Rect? {
        val layout = texts[itemId]?.layout ?: return null
        val coordinates = texts[itemId]?.text.live(itemId) ?: return null
        // Clamping to 0..length lets the caret sit after the last character while out-of-range
        // offsets still resolve.
        val cursor = layout.getCursorRect(offset.coerceIn(0, layout.layoutInput.text.length))
        return cursor.translate(column.localPositionOf(coordinates, Offset.Zero))
    }

    /** Every line box, in column coordinates, for painting one rect per line. */
    fun lineBoxes(itemId: String, column: LayoutCoordinates): List<Rect> {
        val layout = texts[itemId]?.layout ?: return emptyList()
        val frame = textFrame(itemId, column) ?: return emptyList()
        val origin = frame.topLeft
        // Line boxes are local to the text, so each is shifted by the text frame's origin into
        // column coordinates.
        return (0 until layout.lineCount).map { line ->
            Rect(
                left = layout.getLineLeft(line),
                top = layout.getLineTop(line),
                right = layout.getLineRight(line),
                bottom = layout.getLineBottom(line),
            ).translate(origin)
        }
    }

    /** The offset nearest a column x-position on a line — caret-up/down land here. */
    fun caretOnLine(itemId: String, column: LayoutCoordinates, line: Int, x: Float): Int? {
        val layout = texts[itemId]?.layout ?: return null
        if (line !in 0 until layout.lineCount) return null
        val origin = textFrame(itemId, column)?.topLeft ?: return null
        // Hit-testing at the line's vertical middle keeps the result on this line rather than on a
        // neighbour at a shared boundary.
        val y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f
        // the layout's hit test is local to the text, so x is moved out of
        // column coordinates
        return layout.getOffsetForPosition(Offset(x - origin.x, y))
    }

    fun wordBoundary(itemId: String, offset: Int): Pair<Int, Int>? {
        val layout = layout(itemId) ?: return null
        // Clamping keeps an end-of-text offset valid for the word lookup.
        val word = layout.getWordBoundary(offset.coerceIn(0, layout.layoutInput.text.length))
        return word.start to word.end
    }

    /**
     * The top of the line a character index sits on, in pixels from the top of
     * the block's row, clamped into the row's height.
     */
    fun lineTop(itemId: String, characterIndex: Int): Int? {
        val entry = texts[itemId] ?: return null
        val layout = entry.layout ?: return null
        val text = entry.text.live(itemId) ?: return null
        val row = rows[itemId].live(itemId) ?: return null
        val line = layout.getLineForOffset(characterIndex.coerceIn(0, layout.layoutInput.text.length))
        // The row-relative top is the text's offset inside the row plus the line's top inside the
        // text. For example, text at 12 px in the row with a line top of 40 gives 52, which clamps
        // to 49 in a row 50 px high.
        return (row.localPositionOf(text, Offset.Zero).y + layout.getLineTop(line))
            .roundToInt()
            .coerceIn(0, (row.size.height - 1).coerceAtLeast(0))
    }
}
