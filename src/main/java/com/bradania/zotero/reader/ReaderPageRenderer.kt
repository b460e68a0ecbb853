package com.bradania.zotero.reader

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Size
import com.bradania.zotero.pdf.DocViewport
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PageLayout
import com.bradania.zotero.pdf.PdfViewport
import com.bradania.zotero.pdf.SoftDarkPageRenderer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Renders PDF pages into bitmaps for the reader: a byte-budgeted whole-page [PageBitmapCache],
 * dark mode with a soft-dark bake, clipped tiles for pages too large to render whole, and
 * neighbour prefetch. Bitmaps that are displayed or still being assembled veto their eviction
 * from the cache through [isShown].
 */
internal class ReaderPageRenderer(
    private val scope: CoroutineScope,
    private val pageSizes: () -> List<Size>,
    private val pageCount: () -> Int,
) {
    private companion object {
        /** Whole-page bitmap cache budget in bytes. */
        const val CACHE_BYTES = 96L * 1024 * 1024
        /** Pages with more pixels than this are not rendered whole; only their visible part is. */
        const val MAX_WHOLE_PAGE_PIXELS = 6_000_000L
    }

    // Whole-page bitmap cache; bitmaps still shown are never evicted.
    private val pageCache = PageBitmapCache(CACHE_BYTES) { bitmap -> isShown(bitmap) }

    /** Tiles currently displayed, and the batches still being assembled. Both pin their
     *  bitmaps against eviction from [pageCache]. */
    private var displayedTiles: List<PdfPageView.Tile> = emptyList()
    private val assembling = mutableListOf<List<PdfPageView.Tile>>()

    /** Whether any displayed or assembling tile uses `bitmap`. */
    private fun isShown(bitmap: Bitmap): Boolean =
        (displayedTiles.any { it.bitmap === bitmap } ||
                assembling.any { batch -> batch.any { it.bitmap === bitmap } })

    // At most one neighbour prefetch job in flight.
    private var prefetchJob: Job? = null
    val prefetching: Boolean get() = prefetchJob?.isActive == true

    /** Dark reading mode: rendered bitmaps get a soft-dark bake. */
    val dark: Boolean get() = _dark

    private var _dark = false

    /** Created lazily on the first dark bake or prewarm. */
    private var softDark: SoftDarkPageRenderer? = null

    private fun softDarkFor(doc: OpenPdfDocument): SoftDarkPageRenderer =
        softDark ?: SoftDarkPageRenderer(doc, scope).also { softDark = it }

    fun setDark(value: Boolean): Boolean {
        // Returns false when the mode is unchanged, leaving the cache intact.
        if (_dark == value) return false
        _dark = value
        // Every cached whole page is wrong for the new mode.
        pageCache.evictAll()
        return true
    }

    // Tiles for every visible page. The batch is pinned in `assembling` while it is built and
    // becomes the displayed set once complete.
    suspend fun tiles(
        doc: OpenPdfDocument, layout: PageLayout, viewport: DocViewport,
    ): List<PdfPageView.Tile> {
        val partial = mutableListOf<PdfPageView.Tile>()
        // The batch is pinned before any page renders, so a later page's cache insert cannot evict
        // a tile already added to it.
        assembling += partial
        try {
            for (page in layout.visiblePages(viewport)) {
                tileFor(doc, layout, page, viewport)?.let { partial += it }
            }
        } catch (cancelled: Throwable) {
            // Removed by identity, not equality: two batches with equal contents (for example,
            // both still empty) are equal lists, so `assembling -= partial` could unpin another
            // caller's batch.
            assembling.removeAll { it === partial }
            throw cancelled
        }
        assembling.removeAll { it === partial }
        // Replaced only after the whole batch completes; a cancelled call leaves the previous
        // displayed set pinned.
        displayedTiles = partial
        return partial
    }

    /** Drops the pin on the displayed tiles. */
    fun releaseDisplayed() {
        displayedTiles = emptyList()
    }

    /** A page's tile: the whole page when it stays within [MAX_WHOLE_PAGE_PIXELS], otherwise only
     *  the part inside the view. Null when the page is off-screen or rendering fails. */
    private suspend fun tileFor(
        doc: OpenPdfDocument, layout: PageLayout, page: Int, viewport: DocViewport,
    ): PdfPageView.Tile? {
        val frame = layout.frameInView(page, viewport) ?: return null
        // Clamped to at least 1 so a degenerate frame still yields valid bitmap dimensions.
        val w = frame.width().toInt().coerceAtLeast(1)
        val h = frame.height().toInt().coerceAtLeast(1)
        // Multiplied as Long so large dimensions cannot overflow Int; for example, 3000 × 2500 =
        // 7,500,000 exceeds the limit, so only the visible window is rendered.
        if (w.toLong() * h > MAX_WHOLE_PAGE_PIXELS) {
            val window = RectF(frame)
            if (!window.intersect(0f, 0f, viewport.width.toFloat(), viewport.height.toFloat())) return null // page scrolled off
            // Captured before rendering, so the bake decision matches the mode this tile was
            // requested in.
            val darkNow = _dark
            // Offset of the visible window within the page frame; a frame starting at x = -200
            // clipped to the view at 0 gives originX = 200.
            val originX = window.left - frame.left
            val originY = window.top - frame.top
            val bitmap = try {
                doc.render(
                    PdfViewport(
                        page, viewport.scale,
                        originX, originY,
                        window.width().toInt().coerceAtLeast(1),
                        window.height().toInt().coerceAtLeast(1),
                    ),
                )
            } catch (e: CancellationException) {
                // Cancellation propagates; any other render failure just drops this page's tile.
                throw e
            } catch (e: Throwable) {
                null
            } ?: return null
            if (!darkNow) return PdfPageView.Tile(bitmap, region = window)
            // On a failed bake `bitmap` has already been recycled, so the page is skipped rather
            // than shown undarkened.
            val baked = softDarkTile(doc, page, viewport.scale, originX, originY, bitmap) ?: return null
            return PdfPageView.Tile(baked, region = window)
        }
        val bitmap = renderWholePage(doc, page, viewport.scale, w, h) ?: return null
        return PdfPageView.Tile(bitmap, region = frame)
    }

    /**
     * A whole page at `scale`, from [pageCache] or freshly rendered (and baked in dark mode)
     * into it. Concurrent requests for the same page, scale and mode share one render.
     */
    private suspend fun renderWholePage(
        doc: OpenPdfDocument, page: Int, scale: Float, w: Int, h: Int,
    ): Bitmap? {
        // Mode is captured once, so a dark toggle mid-render cannot bake or cache the bitmap under
        // the wrong key.
        val darkNow = _dark
        pageCache.get(page, scale, darkNow)?.let { return it }
        // One in-flight render per cache key; it leaves the map once complete.
        val key = PageBitmapCache.key(page, scale, darkNow)
        val deferred = pageRenders[key] ?: scope.async {
            var bitmap = try {
                doc.render(PdfViewport(page, scale, 0f, 0f, w, h))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
            if (darkNow && bitmap != null) {
                bitmap = softDarkTile(doc, page, scale, 0f, 0f, bitmap)
            }
            bitmap?.also { pageCache.put(page, scale, it, darkNow) }
        }.also { d ->
            pageRenders[key] = d
            d.invokeOnCompletion { pageRenders.remove(key, d) }
        }
        val bitmap = deferred.await() ?: return null
        // The shared bitmap may have been recycled in the meantime.
        if (bitmap.isRecycled) return null
        return bitmap
    }

    private val pageRenders = HashMap<Long, Deferred<Bitmap?>>()

    /**
     * Bakes the soft-dark look into `rendered`. If the bake fails, `rendered` is recycled;
     * cancellation is rethrown, any other failure yields null.
     */
    private suspend fun softDarkTile(
        doc: OpenPdfDocument, page: Int, scale: Float,
        originX: Float, originY: Float, rendered: Bitmap,
    ): Bitmap? {
        val size = pageSizes().getOrNull(page) ?: doc.pageSizePoints(page)
        return try {
            softDarkFor(doc).bake(
                page, size.width.toFloat(), size.height.toFloat(), scale, originX, originY, rendered,
            )
        } catch (e: Throwable) {
            // The input bitmap is recycled before cancellation is rethrown, so a failed bake never
            // leaks it.
            if (!rendered.isRecycled) rendered.recycle()
            if (e is CancellationException) throw e
            null
        }
    }

    /**
     * Pre-renders the pages just after and just before the visible ones, so scrolling onto them
     * hits the cache. A new call cancels the previous prefetch.
     */
    fun prefetchNeighbours(
        doc: OpenPdfDocument,
        layout: PageLayout,
        viewport: DocViewport,
        currentPage: Int,
    ) {
        prefetchJob?.cancel()
        prefetchJob = scope.launch {
            val count = pageCount()
            val visible = layout.visiblePages(viewport)
            // With no visible page, the neighbours are computed around `currentPage`.
            val last = visible.maxOrNull() ?: currentPage
            val first = visible.minOrNull() ?: currentPage
            val targets = intArrayOf(last + 1, first - 1)
            // In dark mode, warm the soft-dark renderer for the pages around the viewport.
            if (_dark) {
                // Clipped to real pages; with first = 0, last = 1 and count = 10 this prewarms
                // 0..4.
                softDarkFor(doc).prewarm((first - 3..last + 3).filter { it in 0 until count })
            }
            for (target in targets) {
                if (target !in 0 until count) continue
                if (pageCache.get(target, viewport.scale, _dark) != null) continue // already cached
                pageSizes().getOrNull(target)?.let { size ->
                    val w = (size.width * viewport.scale).toInt().coerceAtLeast(1)
                    val h = (size.height * viewport.scale).toInt().coerceAtLeast(1)
                    // Such pages are always rendered clipped, so a whole-page render would never
                    // be read from the cache.
                    if (w.toLong() * h > MAX_WHOLE_PAGE_PIXELS) return@let
                    renderWholePage(doc, target, viewport.scale, w, h) // cache-populating side effect
                }
            }
        }
    }

    fun cancelPrefetch() {
        prefetchJob?.cancel()
    }

    fun close() {
        pageCache.evictAll()
        displayedTiles = emptyList()
    }
}
