package com.bradania.zotero.pdf

import android.graphics.PointF
import android.util.Size
import io.legere.pdfiumandroid.suspend.PdfPageKt

/**
 * Map [viewX],[viewY] (view pixels) to the page point under that pixel.
 *
 * The viewport draws the page translated by (-offsetX,-offsetY) and scaled
 * by `scale`, so the page occupies (-offsetX, -offsetY) to
 * (-offsetX + width·scale, -offsetY + height·scale) in view pixels; that is
 * the device rect handed to [PdfPageKt.mapDeviceCoordsToPage], with
 * rotation 0.
 */
internal class ViewToPageLambda(
    private val viewport: PdfViewport,
    private val size: Size,
    private val viewX: Float,
    private val viewY: Float,
) : suspend (PdfPageKt) -> PointF {
    override suspend fun invoke(page: PdfPageKt): PointF {
        // Offsets are negated because the page is drawn shifted by minus the offset; toInt
        // truncates toward zero.
        val startX = (-viewport.offsetX).toInt()
        val startY = (-viewport.offsetY).toInt()
        // This is the page size in view pixels, e.g. 612 wide at scale 1.5 gives 918.
        val sizeX = (size.width * viewport.scale).toInt()
        val sizeY = (size.height * viewport.scale).toInt()
        // The view point is truncated to whole pixels before mapping.
        return page.mapDeviceCoordsToPage(startX, startY, sizeX, sizeY, 0, viewX.toInt(), viewY.toInt())
    }
}
