/*
 * Turns a freehand pen drag over the reading column into highlight markups, and draws the live
 * stroke. The pointer modifier collects samples only for gestures that `ReadingColumnInput` gives
 * to the marker. It streams copies of the path to `onLive` and hands the finished path to
 * `onStroke`. The draw modifier paints whatever points its lambda returns.
 * `readingHighlightMarkups` then takes that path and finds the rows whose frames overlap the
 * stroke's bounds. For each row it builds a character-range markup from shared pen marks, or else
 * a markup from the source lines under the stroke's vertical span.
 */
package com.bradania.zotero.reading

import android.graphics.RectF
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reader.HighlightPenTrace
import com.bradania.zotero.reader.ReaderController

/**
 * Converts a pen stroke into reader markups: text rows by the character range under the stroke,
 * other rows (or text rows without a markup) by the source lines under the stroke.
 */
internal suspend fun readingHighlightMarkups(
    points: List<Offset>,
    widthPx: Float,
    density: Float,
    registry: ReadingTextRegistry,
    column: LayoutCoordinates,
    items: List<ReadingItem>,
    sources: Map<String, SourceBlock>,
    mapper: ReadingPdfMapper,
    document: OpenPdfDocument,
): List<ReaderController.ReadingMarkup> {
    // A single sample gives no stroke, so nothing is marked; the input modifier likewise commits
    // only paths of two or more points.
    if (points.size < 2) return emptyList()
    // The bounds grow by half the pen width on each side, so a horizontal stroke at y=100 with
    // width 20 covers y=90 to y=110.
    val half = widthPx / 2f
    val screenStroke = Rect(
        points.minOf { it.x } - half,
        points.minOf { it.y } - half,
        points.maxOf { it.x } + half,
        points.maxOf { it.y } + half,
    )
    // Rows with no frame in the column or with zero height never take part.
    val affected = items.filter { item ->
        val row = registry.rowFrame(item.id, column)
        row != null && row.height > 0f && row.overlaps(screenStroke)
    }
    val textEligibleBoxes = affected.associate { item ->
        item.id to registry.lineBoxes(item.id, column).map {
            HighlightPenTrace.Box(it.left, it.top, it.right, it.bottom)
        }
    }
    // The pen API takes samples as interleaved x,y floats: points (1,2) and (3,4) become [1, 2, 3,
    // 4].
    val raw = FloatArray(points.size * 2).also { values ->
        points.forEachIndexed { index, point ->
            values[index * 2] = point.x
            values[index * 2 + 1] = point.y
        }
    }
    // Marks are traced once against the line boxes of all affected rows together, and each row
    // then takes its own range from them. `reach` and `step` scale with `density`, so they stay
    // fixed in dp.
    val sharedMarks = ReadingHighlightPen.marks(
        tip = raw,
        lines = textEligibleBoxes.values.flatten(),
        reach = 24f * density,
        step = density,
    )
    val markups = mutableListOf<ReaderController.ReadingMarkup>()
    affected.forEach { item ->
        val row = registry.rowFrame(item.id, column) ?: return@forEach
        val source = sources[item.sourceBlockId] ?: return@forEach
        val textBoxes = textEligibleBoxes[item.id].orEmpty()
        val textEligible = item.type in ReadingColumnSelectionModel.TEXT_KINDS &&
            source.lines.isNotEmpty() && textBoxes.isNotEmpty()
        if (textEligible) {
            // When no character range is found, the row is skipped entirely and does not reach the
            // line-geometry fallback.
            val stored = ReadingHighlightPen.characterRange(sharedMarks, textBoxes) {
                    pageLine, pdfX ->
                registry.caretOnLine(item.id, column, pageLine, pdfX)
            } ?: return@forEach
            val sourceText = item.text.orEmpty()
            // Clamping keeps the range inside the row text: stored 3..7 on a 6-character text
            // gives start 3 and end 6, and the end never drops below the start.
            val start = stored.first.coerceIn(0, sourceText.length)
            val endExclusive = (stored.last + 1).coerceIn(start, sourceText.length)
            // Without a text markup the row falls back to line geometry below.
            readingMarkup(document, item, source, start, endExclusive)
                ?.let {
                    markups += it
                    return@forEach
                }
        }
        // The fallback keeps the row's full width but only the stroke's vertical extent, then maps
        // those two corners into PDF space.
        val clipped = row.intersect(screenStroke)
        val startPoint = mapper.pdfPointInRow(item.id, Offset(row.left, clipped.top))
            ?: return@forEach
        val endPoint = mapper.pdfPointInRow(item.id, Offset(row.right, clipped.bottom))
            ?: return@forEach
        val lines = penLines(source)
        val vectorTop = if (item.isFigureCard) {
            lines.maxOfOrNull { it.box.maxY }
        } else {
            null
        }
        // `maxOf`/`minOf` make the span independent of which corner mapped higher, and only the
        // start point's page is passed. For figure cards, `clampTop` is the highest line box top.
        val selected = ReadingHighlightPen.linesUnder(
            lines = lines,
            page = startPoint.page,
            yTop = maxOf(startPoint.y, endPoint.y),
            yBottom = minOf(startPoint.y, endPoint.y),
            clampTop = vectorTop,
        )
        if (selected.isEmpty()) return@forEach
        // The linked map keeps pages in the order their first selected line appears.
        val rectsByPage = linkedMapOf<Int, MutableList<RectF>>()
        val positions = selected.map { index ->
            val line = source.lines[index]
            val rect = line.box.toPageRect()
            rectsByPage.getOrPut(line.pageIndex) { mutableListOf() } += rect
            AnnotationPosition.fromPageRect(rect, line.pageIndex)
        }
        // With no range, the markup carries empty text and a null `blockRange`.
        val range = ReadingHighlightPen.textRange(lines, selected, source.text.length)
        markups +=
            ReaderController.ReadingMarkup(
                positions = positions,
                text = range?.let { source.text.substring(it.first, it.last + 1).trim() }.orEmpty(),
                rectsByPage = rectsByPage,
                sourceBlockId = source.id,
                blockRange = range,
            )
    }
    return markups
}

/** The block's lines as the pen reads them, on 1-based pages as the mapper's points are. */
private fun penLines(source: SourceBlock): List<ReadingHighlightPen.Line> =
    source.lines.map { ReadingHighlightPen.Line(it.pageIndex + 1, it.box, it.blockTextOffset, it.length) }

/** Records every sample of a marker-owned stroke; a second pressed pointer cancels the stroke. */
fun Modifier.readingHighlightPen(
    input: ReadingColumnInput,
    onLive: (List<Offset>?) -> Unit,
    onStroke: (List<Offset>) -> Unit,
): Modifier = pointerInput(input) {
    // Each gesture is judged by its own first down; the Initial pass lets the pen see and consume
    // events before child handlers do.
    awaitEachGesture {
        val first = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // Gestures not owned by the marker return without consuming anything, so other handlers
        // still receive them.
        if (input.owner(first.type, currentEvent.buttons.isSecondaryPressed) != ReadingColumnOwner.MARKER) return@awaitEachGesture
        first.consume()
        val path = mutableListOf(first.position)
        // Copies are sent so the receiver never holds the list that keeps growing here.
        onLive(path.toList())
        var cancelled = false
        try {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.changes.count { it.pressed } >= 2) {
                    cancelled = true // a second finger owns pan/zoom
                    break
                }
                // If the first pointer is absent from an event, the loop ends without cancelling,
                // so the path gathered so far can still be committed.
                val change = event.changes.firstOrNull { it.id == first.id } ?: break
                // Historical samples are the moves batched between events; skipping them would
                // make fast strokes coarse.
                change.historical.forEach { path += it.position }
                path += change.position
                change.consume()
                onLive(path.toList())
                // The release position has already been appended before the loop ends.
                if (!change.pressed) break
            }
        } finally {
            // Clears the preview on every exit, including cancellation of the gesture coroutine.
            onLive(null)
        }
        if (!cancelled && path.size >= 2) onStroke(path)
    }
}

/** Draws the pen stroke over the content. */
fun Modifier.readingMarkerStroke(
    points: () -> List<Offset>?,
    color: () -> Color,
    widthPx: Float,
): Modifier = drawWithContent {
    // Content is drawn first so the stroke lies on top. Points and color are read inside the draw
    // block, so their changes only trigger a redraw.
    drawContent()
    val stroke = points() ?: return@drawWithContent
    if (stroke.size < 2) return@drawWithContent
    val path = Path().apply {
        moveTo(stroke[0].x, stroke[0].y)
        for (index in 1 until stroke.size) lineTo(stroke[index].x, stroke[index].y)
    }
    drawPath(
        path = path,
        color = color().copy(alpha = 0.34901962f),
        style = Stroke(
            width = widthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
}
