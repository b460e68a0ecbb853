package com.bradania.zotero.reading

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.hypot
import kotlin.math.max

/**
 * Maps a point in the reading column to a PDF point, via the row under it
 * and that row's source quads.
 */
internal class ReadingPdfMapper(
    private val registry: ReadingTextRegistry,
    private val column: () -> LayoutCoordinates?,
    private val items: () -> Map<String, ReadingItem>,
    private val sources: () -> Map<String, SourceBlock>,
    private val figureRegion: (ReadingItem) -> ReadingPdfBox?,
) {
    /**
     * The PDF point under [point] in the column. Off any row, [snapPx] lets the
     * nearest row within that distance take the point.
     */
    fun pdfPoint(point: Offset, snapPx: Float? = null): ReadingCoordinateBridge.PdfPoint? {
        // A detached column cannot resolve coordinates, so no point is returned.
        val column = column()?.takeIf { it.isAttached } ?: return null
        val items = items()
        val rows = registry.placedRows(column)
            .filter { it.first in items && it.second.height > 0 && it.second.width > 0 }
        val byId = rows
            .associate { it.first to doubleArrayOf(
                it.second.left.toDouble(),
                it.second.top.toDouble(),
                it.second.right.toDouble(),
                it.second.bottom.toDouble(),
            ) }
        val x = point.x
        val y = point.y
        // Exact containment wins. Otherwise the snap takes the row at the smallest straight-line
        // distance to its rectangle, zero along an axis the point already spans. Ties go to the
        // earlier row, and anything beyond snapPx gives null.
        val id = ReadingCoordinateBridge.blockCoordinate(x.toDouble(), y.toDouble(), byId)?.first
            ?: snapPx?.let { snap ->
                rows.map { (rowId, rect) ->
                    rowId to hypot(
                        max(rect.left - x, maxOf(0f, x - rect.right)),
                        max(rect.top - y, maxOf(0f, y - rect.bottom)),
                    )
                }.minByOrNull { it.second }?.takeIf { it.second <= snap }?.first
            } ?: return null
        return pointInRow(id, point, column)
    }

    /** The PDF point under a column point that is already known to sit in [itemId]'s row. */
    fun pdfPointInRow(itemId: String, point: Offset): ReadingCoordinateBridge.PdfPoint? {
        val column = column()?.takeIf { it.isAttached } ?: return null
        return pointInRow(itemId, point, column)
    }

    private fun pointInRow(
        id: String,
        point: Offset,
        column: LayoutCoordinates,
    ): ReadingCoordinateBridge.PdfPoint? {
        val item = items()[id] ?: return null
        val block = sources()[item.sourceBlockId] ?: return null
        val quads = block.quads()
        var frame = registry.rowFrame(id, column) ?: return null
        // Text rows measure against their text frame when one is registered.
        if (!item.isFigureCard) registry.textFrame(id, column)?.let { frame = it }
        val py = point.y
        val px = point.x
        val coordinate = ReadingCoordinateBridge.BlockCoordinate(
            ((py - frame.top) / (frame.bottom - frame.top))
                .toDouble().coerceIn(0.0, 1.0),
            ((px - frame.left) / (frame.right - frame.left))
                .toDouble().coerceIn(0.0, 1.0),
        )
        val figure = if (item.isFigureCard) {
            val (vTop, vBottom) = registry.figureSpans(id, column)
            ReadingCoordinateBridge.FigureMeasure(
                vTop,
                vBottom,
                figureRegion(item),
            )
        } else {
            ReadingCoordinateBridge.FigureMeasure()
        }
        // The caption text when there is one, else the item's own text.
        val caption = item.captionText ?: item.text
        return ReadingCoordinateBridge.pdfPoint(item.type, quads, coordinate, caption, figure)
    }

}
