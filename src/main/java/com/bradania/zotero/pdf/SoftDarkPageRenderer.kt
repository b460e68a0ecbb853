package com.bradania.zotero.pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Turns a base page bitmap into its soft-dark counterpart: the whole bitmap is
 * drawn through the tone filter, then the page's detected regions are redrawn
 * through the preserve filter. Regions are cached per page.
 */
class SoftDarkPageRenderer(
    private val document: OpenPdfDocument,
    private val scope: CoroutineScope,
) {
    private val regions = HashMap<Int, Deferred<SoftDarkPageRegions>>()
    /** Page index to scanned raster content regions. */
    private val rasterRegions = HashMap<Int, List<SoftDarkBox>>()

    suspend fun regions(page: Int): SoftDarkPageRegions = regionsAsync(page).await()

    /** Starts region detection for the given pages without waiting for it. */
    fun prewarm(pages: Iterable<Int>) {
        for (page in pages) regionsAsync(page)
    }

    /**
     * Storing the Deferred rather than its result lets concurrent callers and prewarm share one
     * detection per page.
     */
    private fun regionsAsync(page: Int): Deferred<SoftDarkPageRegions> =
        regions.getOrPut(page) {
            scope.async {
                // A detection failure becomes NONE, and the Deferred stays in the map, so the page
                // is not detected again.
                runCatching { document.softDarkRegions(page) }
                    .getOrNull() ?: SoftDarkPageRegions.NONE
            }
        }

    /**
     * Produces the soft-dark bitmap for a tile of the page whose top-left
     * corner sits at ([originX], [originY]) in base `scale`-pixel space.
     *
     * When the page dropped its full-page image, scanned raster regions are
     * added to the preserved regions.
     */
    suspend fun bake(
        page: Int,
        pageWidth: Float,
        pageHeight: Float,
        scale: Float,
        originX: Float,
        originY: Float,
        source: Bitmap,
    ): Bitmap {
        val pageRegions = regions(page)
        var sources = pageRegions.rects
        if (pageRegions.droppedFullPageImage) {
            // The source can be scanned directly only when it covers the whole page.
            val fullPage = originX == 0f && originY == 0f &&
                source.width >= (pageWidth * scale).toInt() &&
                source.height >= (pageHeight * scale).toInt()
            val raster = rasterRects(
                page, pageWidth, pageHeight,
                if (fullPage) source else null, scale,
            )
            sources = sources + raster
        }
        return withContext(Dispatchers.Default) {
            compose(source, sources, scale, originX, originY)
        }
    }

    /**
     * The raster scan over the whole page, cached per page.
     *
     * Detection runs on [candidate] only when its scale is within 0.01 of the
     * scan scale; otherwise the page is rendered at the scan scale. When that
     * render fails, an empty list is returned without caching it.
     */
    private suspend fun rasterRects(
        page: Int,
        pageWidth: Float,
        pageHeight: Float,
        candidate: Bitmap?,
        candidateScale: Float,
    ): List<SoftDarkBox> {
        rasterRegions[page]?.let { return it }
        val rasterScale = SoftDarkPDF.rasterScanScale(pageWidth, pageHeight)
        // The 0.01 margin accepts a candidate whose scale falls just short of the scan scale
        // through float rounding.
        val rects = if (candidate != null && candidateScale + 0.01f >= rasterScale) {
            withContext(Dispatchers.Default) { scan(candidate, candidateScale) }
        } else {
            // Ceiling keeps the last partial pixel row and column of the page.
            val w = ceil(pageWidth * rasterScale).toInt()
            val h = ceil(pageHeight * rasterScale).toInt()
            val bitmap = runCatching {
                document.render(PdfViewport(page, rasterScale, 0f, 0f, w, h))
            }.getOrNull() ?: return emptyList()
            withContext(Dispatchers.Default) {
                // This bitmap exists only for the scan, so it is freed straight away.
                scan(bitmap, rasterScale).also { bitmap.recycle() }
            }
        }
        // Regions that cover the whole page are not preserved.
        val valid = rects.filterNot {
            SoftDarkPreserveRegions.coversWholePage(it, pageWidth, pageHeight)
        }
        // Keeps whatever another call stored while this one was suspended, so every caller of a
        // page gets the same list.
        return rasterRegions.getOrPut(page) { valid }
    }

    private fun scan(bitmap: Bitmap, scale: Float): List<SoftDarkBox> {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return SoftDarkRasterRegionScanner.detect(pixels, bitmap.width, bitmap.height, scale)
    }

    /**
     * Composites [source] onto a fresh bitmap of the same size and recycles
     * [source]; the result is the caller's to recycle.
     */
    private fun compose(
        source: Bitmap,
        rects: List<SoftDarkBox>,
        scale: Float,
        originX: Float,
        originY: Float,
    ): Bitmap {
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        // The tone pass covers every pixel first; the preserve pass below then overwrites the
        // region pixels.
        canvas.drawBitmap(source, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(TONE) })
        if (rects.isNotEmpty()) {
            val preserve = Paint().apply { colorFilter = ColorMatrixColorFilter(PRESERVE) }
            val srcRect = Rect()
            for (pdfRect in rects) {
                val px = tilePixels(pdfRect, scale, originX, originY, source.width, source.height)
                    ?: continue
                // Redraws the region from the source through the preserve filter.
                srcRect.set(px[0], px[1], px[2], px[3])
                // Source and result have the same size and origin, so one rect serves as both
                // source and destination.
                canvas.drawBitmap(source, srcRect, srcRect, preserve)
            }
        }
        // The source is recycled here, so callers must not use the bitmap they passed to bake
        // afterwards.
        source.recycle()
        return result
    }

    companion object {
        private val TONE = SoftDarkPDF.toneMatrix()
        private val PRESERVE = SoftDarkPDF.preserveMatrix()

        /**
         * The region [box] converted to pixels of a tile whose top-left corner
         * sits at ([originX], [originY]), floored and ceiled outward and
         * clipped to the tile. Null when the region misses the tile.
         */
        fun tilePixels(
            box: SoftDarkBox,
            scale: Float,
            originX: Float,
            originY: Float,
            width: Int,
            height: Int,
        ): IntArray? {
            // Rounding outward keeps partly covered pixels, e.g. minX 10.2 and maxX 50.3 at scale
            // 2 with origin 0 give 20 to 101.
            val left = floor(box.minX * scale - originX).toInt().coerceAtLeast(0)
            val top = floor(box.minY * scale - originY).toInt().coerceAtLeast(0)
            val right = ceil(box.maxX * scale - originX).toInt().coerceAtMost(width)
            val bottom = ceil(box.maxY * scale - originY).toInt().coerceAtMost(height)
            // Regions wholly outside the tile, or clipped to zero width or height, yield null.
            if (right <= left || bottom <= top) return null
            return intArrayOf(left, top, right, bottom)
        }
    }
}
