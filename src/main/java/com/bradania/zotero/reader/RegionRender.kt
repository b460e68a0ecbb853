package com.bradania.zotero.reader

import android.graphics.Bitmap
import android.graphics.RectF
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PdfViewport

/**
 * Turns a region of a PDF page into a bitmap.
 *
 * The page is re-rendered through [PdfViewport] (which draws in bottom-left points)
 * and the padded region rectangle is converted into that coordinate system:
 *
 * ```
 *   bitmapLeft = (left - PAD)                 * scale
 *   bitmapTop  = (pageHeightPt - (bottom + PAD)) * scale
 * ```
 *
 * Y flips because [PdfViewport] offsets from the bottom of the page; X does not.
 */
internal object RegionRender {

    /** Margin, in points, added around the region on every side. */
    const val PAD_PT = 4f

    /** Resolution used for a copied region. */
    const val COPY_DPI = 200

    /** Longest side, in pixels, a rendered region may have. */
    const val MAX_SIDE_PX = 6000

    /** The rectangles are stored in PDF points, so the natural scale is dpi / 72. */
    fun scaleFor(dpi: Int): Float = dpi / 72f

    /**
     * The bitmap geometry for a region on a page of [pageHeightPt] points, rendered
     * at [pxPerPoint] pixels per point.
     *
     * Returns the render scale, the offset to hand [PdfViewport], and the bitmap's
     * pixel size. The offset is the padded rectangle's corner expressed in the
     * bottom-left frame the viewport draws in.
     *
     * A degenerate rectangle, or a non-positive scale, returns null.
     */
    fun frame(
        rectLeft: Float,
        rectTop: Float,
        rectRight: Float,
        rectBottom: Float,
        pxPerPoint: Float,
        pageHeightPt: Float,
    ): Frame? {
        // Ordering the corners first lets a rectangle given with swapped edges still produce a
        // positive size. PAD_PT is then added on every side of the ordered box.
        val left = minOf(rectLeft, rectRight) - PAD_PT
        val right = maxOf(rectLeft, rectRight) + PAD_PT
        val top = minOf(rectTop, rectBottom) - PAD_PT
        val bottom = maxOf(rectTop, rectBottom) + PAD_PT

        val widthPt = right - left
        val heightPt = bottom - top
        // For finite input, padding makes each side at least 2 * PAD_PT = 8 pt, so this mainly
        // rejects a non-positive scale.
        if (widthPt <= 0f || heightPt <= 0f || pxPerPoint <= 0f) return null

        // Cap the long side rather than refuse the render: a very large region
        // is drawn at a reduced scale.
        val requested = maxOf(widthPt, heightPt) * pxPerPoint
        // One scale serves both axes, so the aspect ratio is kept. At 200 dpi (about 2.78 px/pt),
        // a 3000 pt long side asks for 8333 px, giving a scale of 2.0 and a 6000 px side.
        val scale = if (requested > MAX_SIDE_PX) pxPerPoint * (MAX_SIDE_PX / requested) else pxPerPoint

        // toInt truncates, so a side can come out one pixel short. A tiny scale can truncate to
        // zero, which the next check rejects.
        val widthPx = (widthPt * scale).toInt()
        val heightPx = (heightPt * scale).toInt()
        if (widthPx <= 0 || heightPx <= 0) return null

        // bitmapLeft = left * scale
        // bitmapTop  = (pageH - bottom) * scale   -> flip Y
        val offsetX = left * scale
        // For a 792 pt page and a padded bottom of 504 at scale 2, offsetY is 576 px.
        val offsetY = (pageHeightPt - bottom) * scale

        return Frame(scale, offsetX, offsetY, widthPx, heightPx)
    }

    /**
     * Render [region] off [doc] page [pageIndex] at [pxPerPoint]. When [pageHeightPt]
     * is null the page height is read from [doc]. Null when the region is degenerate.
     */
    suspend fun render(
        doc: OpenPdfDocument,
        pageIndex: Int,
        region: RectF,
        pxPerPoint: Float,
        pageHeightPt: Float? = null,
    ): Bitmap? {
        // Passing pageHeightPt skips the page-size lookup on doc.
        val pageH = pageHeightPt ?: doc.pageSizePoints(pageIndex).height.toFloat()
        val f = frame(region.left, region.top, region.right, region.bottom, pxPerPoint, pageH)
            ?: return null

        val viewport = PdfViewport(
            pageIndex = pageIndex,
            scale = f.scale,
            offsetX = f.offsetX,
            offsetY = f.offsetY,
            width = f.width,
            height = f.height,
        )
        return doc.render(viewport)
    }

    data class Frame(
        val scale: Float,
        val offsetX: Float,
        val offsetY: Float,
        val width: Int,
        val height: Int,
    )
}
