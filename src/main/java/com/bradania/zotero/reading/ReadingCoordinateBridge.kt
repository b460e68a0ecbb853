package com.bradania.zotero.reading

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Maps a tap inside an extracted block to a PDF page point.
 */
object ReadingCoordinateBridge {

    /** Position inside a block body, as fractions of its height and width. */
    data class BlockCoordinate(
        val fractionY: Double,
        val fractionX: Double,
    )

    /** A point on a PDF page. */
    data class PdfPoint(
        val page: Int,
        val x: Double,
        val y: Double,
    )

    /**
     * The block body fraction at a view point, from the block frames (view-space
     * left/top/right/bottom). Coordinates are clamped into [0, 1].
     */
    fun <K> blockCoordinate(
        x: Double,
        y: Double,
        frames: Map<K, DoubleArray>,
    ): Pair<K, BlockCoordinate>? = frames.entries
        // Several frames can contain the point; prefer the one with the smallest area.
        .filter { (_, frame) -> x >= frame[0] && x <= frame[2] && y >= frame[1] && y <= frame[3] }
        .minByOrNull { (_, frame) -> (frame[2] - frame[0]) * (frame[3] - frame[1]) }
        ?.let { (blockId, frame) ->
            val height = frame[3] - frame[1]
            // A zero-width or zero-height frame gets fraction 0 on that axis rather than a
            // division by zero.
            val width = frame[2] - frame[0]
            blockId to BlockCoordinate(
                fractionY = if (height > 0) ((y - frame[1]) / height).coerceIn(0.0, 1.0) else 0.0,
                fractionX = if (width > 0) ((x - frame[0]) / width).coerceIn(0.0, 1.0) else 0.0,
            )
        }

    /**
     * The PDF point for a given body coordinate. Text maps into the block's
     * measured quads; figure/table blocks use their caption + image anatomy.
     */
    fun pdfPoint(
        kind: String,
        quads: List<ReadingQuad>,
        coordinate: BlockCoordinate,
        captionText: String? = null,
        figure: FigureMeasure = FigureMeasure(),
    ): PdfPoint? {
        // A block with no measured quads has no PDF point, so callers get null.
        if (quads.isEmpty()) return null
        if (kind == "figure" || kind == "table") {
            return figurePoint(quads, coordinate, kind == "table", captionText, figure)
        }
        // PDF y grows upward, so sorting by descending maxY puts the top line first.
        val sorted = sortedVisually(quads)
        return linePoint(sorted, coordinate.fractionY, coordinate.fractionX, null)
    }

    /** Reading order (top to bottom, left to right) of a block's quads. */
    fun sortedVisually(quads: List<ReadingQuad>): List<ReadingQuad> =
        quads.sortedWith(compareByDescending<ReadingQuad> { it.box.maxY }.thenBy { it.box.minX })

    private fun linePoint(
        sorted: List<ReadingQuad>,
        fractionY: Double,
        fractionX: Double,
        x: Double?,
    ): PdfPoint {
        // Each quad takes an equal share of the block's height. With 4 quads and fractionY 0.6,
        // position is 2.4, so the point lands 40% of the way down quad 2.
        val position = fractionY * sorted.size
        // Clamping keeps fractionY 1.0 on the last quad instead of one past the end.
        val index = min(position.toInt(), sorted.size - 1)
        val quad = sorted[index]
        val y = quad.box.maxY - (position - index) * (quad.box.maxY - quad.box.minY)
        return PdfPoint(
            page = quad.page,
            x = x ?: (quad.box.minX + fractionX * (quad.box.maxX - quad.box.minX)),
            y = y,
        )
    }

    private fun figurePoint(
        quads: List<ReadingQuad>,
        coordinate: BlockCoordinate,
        isTable: Boolean,
        captionText: String?,
        measure: FigureMeasure,
    ): PdfPoint {
        // The image-area point always uses the first quad's page.
        val page = quads[0].page
        val minY = quads.minOf { it.box.minY }
        val maxY = quads.maxOf { it.box.maxY }
        val minX = quads.minOf { it.box.minX }
        val maxX = quads.maxOf { it.box.maxX }
        val region = measure.region
        val captionSpan = measure.captionSpan
        val imageSpan = measure.imageSpan

        // Estimated caption height from wrapped line count.
        val charsPerLine = max((COLUMN_MAX_WIDTH - 2 * HORIZONTAL_GUTTER) / (CAPTION_FONT_SIZE * 0.55), 1.0)
        // A null caption is sized as 60 characters. About 129 characters fit per line, so 200
        // characters take 2 lines of 18 units, giving a height of 36.
        val captionHeight = max(ceil((captionText?.length ?: 60) / charsPerLine), 1.0) *
            (CAPTION_FONT_SIZE + CAPTION_LINE_SPACING)

        // Fractions of the block where the caption starts and ends.
        val captionTop: Double
        val captionBottom: Double
        // A measured caption span wins. It starts 0.01 early so a tap at its top edge counts as
        // caption.
        if (captionSpan != null && captionSpan.start < captionSpan.endInclusive) {
            captionTop = (captionSpan.start - 0.01).coerceIn(0.0, 0.98)
            captionBottom = captionSpan.endInclusive.coerceIn(captionTop, 0.999)
        } else {
            var imageHeight = FIGURE_IMAGE_HEIGHT
            // An image span ending near either edge of the block is treated as unusable.
            if (imageSpan != null && imageSpan.endInclusive > 0.05 && imageSpan.endInclusive < 0.97) {
                if (region == null) imageHeight = FIGURE_CARD_HEIGHT
                val spacing = imageSpan.endInclusive * FIGURE_CARD_CAPTION_SPACING / imageHeight
                captionTop = (imageSpan.endInclusive + spacing - 0.01).coerceIn(0.0, 0.95)
                captionBottom = (captionTop + captionHeight / (imageHeight / imageSpan.endInclusive))
                    .coerceIn(captionTop, 0.999)
            } else {
                val imageBlock = (if (region == null) FIGURE_CARD_HEIGHT else imageHeight) + FIGURE_CARD_CAPTION_SPACING
                val total = imageBlock + captionHeight + FIGURE_SPACING
                // Without spans, with no region and a null caption: image block 192, total 246, so
                // captionTop is about 0.76 and captionBottom about 0.83.
                captionTop = (imageBlock / total - 0.02).coerceIn(0.4, 0.95)
                captionBottom = (captionTop + captionHeight / total).coerceIn(captionTop, 0.999)
            }
        }

        val x = minX + coordinate.fractionX * (maxX - minX)
        if (coordinate.fractionY >= captionTop) {
            // The 0.001 floor avoids dividing by zero when the caption span collapses.
            val lineFraction = ((coordinate.fractionY - captionTop) / max(captionBottom - captionTop, 0.001))
                .coerceIn(0.0, 1.0)
            // The block-wide x is passed so caption taps keep the full block width, not one line's
            // width.
            return linePoint(sortedVisually(quads), lineFraction, coordinate.fractionX, x)
        }

        // Without an image span, the image is taken to fill everything above captionTop.
        val imageFraction = if (imageSpan != null && imageSpan.start < imageSpan.endInclusive) {
            ((coordinate.fractionY - imageSpan.start) / (imageSpan.endInclusive - imageSpan.start)).coerceIn(0.0, 1.0)
        } else {
            (coordinate.fractionY / captionTop).coerceIn(0.0, 1.0)
        }
        // A measured region maps image fractions top-down from its maxY.
        if (region != null) {
            return PdfPoint(
                page,
                region.minX + coordinate.fractionX * region.width,
                region.maxY - imageFraction * region.height,
            )
        }
        // Without a measured region, tables extend below the caption text and figures above it.
        val (top, bottom) = if (isTable) {
            minY to minY - FIGURE_SPATIAL_EXTENT
        } else {
            FIGURE_SPATIAL_EXTENT + maxY to maxY
        }
        return PdfPoint(page, x, top - imageFraction * (top - bottom))
    }

    // Figure card layout metrics used to estimate caption and image extents.
    private const val FIGURE_IMAGE_HEIGHT = 460.0
    private const val CAPTION_FONT_SIZE = 15.0
    private const val CAPTION_LINE_SPACING = 3.0
    private const val COLUMN_MAX_WIDTH = 1100.0
    private const val HORIZONTAL_GUTTER = 16.0
    private const val FIGURE_CARD_HEIGHT = 180.0
    private const val FIGURE_CARD_CAPTION_SPACING = 12.0
    private const val FIGURE_SPACING = 36.0
    private const val FIGURE_SPATIAL_EXTENT = 420.0

    /** Measured anatomy of a figure/table block: caption and image spans, and its PDF region. */
    data class FigureMeasure(
        val captionSpan: ClosedFloatingPointRange<Double>? = null,
        val imageSpan: ClosedFloatingPointRange<Double>? = null,
        val region: ReadingPdfBox? = null,
    )
}
