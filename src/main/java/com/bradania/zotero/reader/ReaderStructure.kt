package com.bradania.zotero.reader

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.util.LruCache
import android.util.Size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.requireFor
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PdfViewport
import com.bradania.zotero.pdf.ocr.OcrFigureCaptions
import com.bradania.zotero.pdf.ocr.OcrStatus
import com.bradania.zotero.pdf.ocr.OcrTextLayerCache
import com.bradania.zotero.reader.readingEnvelope as buildReadingEnvelope
import com.bradania.zotero.reading.CaptionLabel
import com.bradania.zotero.reading.InlineMath
import com.bradania.zotero.reading.ReadingAstCache
import com.bradania.zotero.reading.StructureMention
import com.bradania.zotero.reading.citation.CitationAst
import com.bradania.zotero.ui.AppPrefs
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Derived structure and rendering services of one open reader: the outline, the
 * reading AST and its citation, stamp-page and envelope derivations, page renders
 * (thumbnails, whole pages, figure and inline-math crops), the figure slot and the
 * deposited-structure lookup.
 */
class ReaderStructure(
    private val scope: CoroutineScope,
    /** The live document, resolved at call time — null until the open publishes. */
    private val document: () -> OpenPdfDocument?,
    /** Page sizes in points (for viewport fitting), resolved at call time. */
    private val pageSizes: () -> List<Size?>,
    internal val fileId: String,
    internal val pdfFile: File? = null,
    internal val cacheDir: File? = null,
    private val ocrKey: String? = pdfFile?.absolutePath,
    /** The paper's DOI, resolved at call time — used by the structure lookup. */
    private val doi: () -> String? = { null },
    /** Whether the structure lookup may go to the network. */
    private val networkLookup: () -> Boolean = { true },
    /** Paywall gate for opening a structure. */
    private val mayOpenStructure: () -> Boolean = { false },
    private val structuresUnlocked: () -> Boolean = { false },
    private val structureFetch: suspend (StructureRequest) -> StructureResponse = okHttpStructureFetch,
) {
    /** One entry in the reader's figure slot. */
    data class FigureEntry(
        val id: String,
        val caption: String,
        val pageIndex: Int,
        /** Crop region in page points, when known. */
        val region: RectF?,
        val isTable: Boolean,
    )

    var outlineEntries: List<OpenPdfDocument.OutlineEntry>? by mutableStateOf(null)
        internal set
    var outlineEstimated by mutableStateOf(false)
        internal set
    // No sizeOf is overridden, so the limit is a count of 24 bitmaps, not bytes.
    private val thumbCache = LruCache<Int, Bitmap>(THUMB_CACHE_PAGES)
    private var outlineJob: Job? = null

    /** The full reading AST, built once per open and shared by outline and figures. */
    private var astCache: ReaderAst? = null
    private val astLock = Mutex()
    /** Coalesces concurrent [astBytes] builds into one. */
    private val astBuild = SharedBuild<ByteArray>(scope)
    /** The extracted AST bytes, published once a build produces them. */
    internal val astPreview = MutableStateFlow<ByteArray?>(null)
    /** The citation view on top of the full AST, cached once per open. */
    private var citationCache: CitationAst? = null
    private val citationLock = Mutex()

    /** The last built reading envelope, if any. */
    @Volatile
    internal var envelopeCache: String? = null
    internal val envelopeBuild = SharedBuild<String?>(scope)

    private var figuresJob: Job? = null
    var figureEntries: List<FigureEntry>? by mutableStateOf(null)
        private set
    var figuresAwaitRecognition by mutableStateOf(false)
        private set
    private val figuresLock = Mutex()

    /** Whether the figure slot is currently open. */
    private var figureSlotShown by mutableStateOf(false)

    /** The figure the slot should show, independent of figure extraction. */
    var figureSlotSelectedId: String? by mutableStateOf(null)

    private val structures: StructureSection = run {
        // Without a cache directory the section gets no lookup.
        val cache = cacheDir?.let { StructureLookup(it, structureFetch) }
        StructureSection(
            scope,
            cache,
            { loadStructureMentions() },
            doi,
            networkLookup,
            structuresUnlocked,
            mayOpenStructure,
            { error ->
                DiagnosticLog.recordFailure(
                    "structure",
                    "deposited structures lookup failed",
                    error.javaClass.simpleName,
                )
            },
        )
    }

    // Figure crops and the page-space bounds they were cut from.
    private val figureCropCache = LruCache<String, Bitmap>(12)
    // Bounds are not evicted along with the LRU crops. They stay until close().
    private val figureCropBounds = ConcurrentHashMap<String, RectF>()
    /** Inline-math sub-regions keyed by page + rect + bucket (see InlineMath). */
    private val inlineMathCache = LruCache<String, Bitmap>(96)

    /** Nav thumbnail (LRU; null on missing document or render failure). */
    suspend fun thumbnail(pageIndex: Int, widthPx: Int): Bitmap? {
        thumbCache.get(pageIndex)?.takeIf { it.width == widthPx }?.let { return it }
        val doc = document() ?: return null
        val bmp = runCatching { doc.renderThumbnail(pageIndex, widthPx) }.getOrNull() ?: return null
        thumbCache.put(pageIndex, bmp)
        return bmp
    }

    /** The reading AST, built on first request and cached for the document's life;
     *  null on extraction failure. Guarded by [astLock] so concurrent callers never
     *  build it twice — the loser awaits and reuses the winner. */
    internal suspend fun loadAst(): ReaderAst? {
        // The first check avoids taking the lock once the AST exists. The second, inside the lock,
        // lets a caller that waited reuse the winner's result. A failed build caches nothing, so
        // the next call tries again.
        astCache?.let { return it }
        return astLock.withLock {
            astCache?.let { return@withLock it }
            runCatching { astBytes()?.let { withContext(Dispatchers.Default) { ReaderAstParser(it).parse() } } }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    DiagnosticLog.recordFailure(
                        "structure",
                        "AST for outline/figures failed",
                        error.javaClass.simpleName,
                    )
                }
                .getOrNull()
                ?.also { astCache = it }
        }
    }

    /** The extracted AST bytes, built once through [astBuild]; null when no
     *  document is open. */
    suspend fun astBytes(): ByteArray? {
        val doc = document() ?: return null
        return astBuild.get {
            // The preview is published from inside the shared build, so it is set once per build,
            // not once per caller.
            AstBytesLoader(doc, this).load().also { astPreview.value = it }
        }
    }

    /** The stamp-page indices for this document from [ReadingAstCache]; null when
     *  no AST can be built. */
    suspend fun stampPages(): ReadingAstCache.StampPages? {
        // Only a build that actually produced an AST may publish stamp pages.
        runCatching { astBytes() }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull() ?: return null
        return ReadingAstCache.stampPages(fileId, pdfFile, cacheDir)
    }

    /** The citation view of the document, derived once per open from the AST and
     *  guarded by [citationLock]; null when extraction fails. */
    suspend fun citationAst(): CitationAst? {
        citationCache?.let { return it }
        return citationLock.withLock {
            citationCache?.let { return@withLock it }
            runCatching {
                astBytes()?.let {
                    withContext(Dispatchers.Default) {
                        CitationAstParser(it).parse()
                    }
                }
            }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    DiagnosticLog.recordFailure(
                        "citation",
                        "citation AST failed",
                        error.javaClass.simpleName,
                    )
                }
                .getOrNull()
                ?.also { citationCache = it }
        }
    }

    /** The last built reading envelope, if any. */
    val preparedEnvelope: String?
        get() = envelopeCache

    /** The reading envelope: the retained one when already built, otherwise built
     *  in a child scope. [onPreview] is handed to the build. */
    suspend fun readingEnvelope(onPreview: (suspend (ByteArray) -> Unit)? = null): String? {
        envelopeCache?.let { return it }
        // coroutineScope returns only after any coroutines the build starts in this scope have
        // finished.
        return coroutineScope { buildReadingEnvelope(onPreview = onPreview) }
    }

    /** Load the PDF outline on first need (lazy: the reader must not pay for an
     *  outline sheet nobody opens). */
    fun loadOutlineIfNeeded() {
        // A job that ended without setting entries leaves outlineEntries null, so a later call
        // tries again.
        if (outlineEntries != null || outlineJob?.isActive == true) return
        val doc = document() ?: return
        outlineJob = scope.launch {
            val entries = doc.outline()
            // A paper without its own outline gets one estimated from its headings.
            if (entries.isEmpty()) return@launch OutlineLoader(doc, this@ReaderStructure).load()
            val estimated = entries.size > OpenPdfDocument.MAX_OUTLINE_ENTRIES
            // The flag is written before the entries, so code reacting to outlineEntries already
            // sees the matching flag. Outlines longer than MAX_OUTLINE_ENTRIES are cut to that
            // length.
            outlineEstimated = estimated
            outlineEntries = if (estimated) entries.take(OpenPdfDocument.MAX_OUTLINE_ENTRIES) else entries
        }
    }

    /**
     * Load the figure slot's entries on first need: the figures of the AST, merged
     * with captions recognised by the device-local OCR text layer.
     */
    fun loadFiguresIfNeeded() {
        if (figureEntries != null || figuresJob?.isActive == true) return
        figuresJob = scope.launch {
            val ast = loadAst()
            // A missing AST becomes an empty list. This keeps figureEntries non-null, so the job
            // is not relaunched, and lets recognition results still be merged in.
            astFigures = ast?.figures()?.map { f ->
                FigureEntry(f.id, f.caption, f.pageIndex, f.region?.let { RectF(it.left, it.top, it.right, it.bottom) }, f.isTable)
            } ?: emptyList()
            publishFigures()
        }
    }

    /** OCR may finish after the figures were loaded. When it does, the figures are
     *  republished with the recognised captions; the AST figures stay. */
    fun refreshFiguresAfterRecognition() {
        // Until the AST figures are loaded there is no base to merge captions into.
        if (astFigures == null) return
        scope.launch { publishFigures() }
    }

    private var astFigures: List<FigureEntry>? = null
    private var recognizedFigures: List<FigureEntry> = emptyList()

    private suspend fun publishFigures() {
        figuresLock.withLock {
            val base = astFigures ?: return@withLock
            runCatching { recognizedFigureEntries() }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    DiagnosticLog.recordFailure(
                        "structure",
                        "recognised captions failed",
                        error.javaClass.simpleName,
                    )
                }
                .getOrNull()
                ?.let { recognizedFigures = it }
            val merged = OcrFigureCaptions.merged(base, recognizedFigures, { it.pageIndex }, { it.caption })
            figureEntries = merged
            // The "awaiting recognition" state is shown only when nothing was found and OCR is
            // still running for this file.
            figuresAwaitRecognition = merged.isEmpty() &&
                ocrKey?.let { OcrTextLayerCache.shared.status(it) is OcrStatus.Recognizing } == true
        }
    }

    private suspend fun recognizedFigureEntries(): List<FigureEntry>? {
        // Without an OCR key there is nothing to recognise, so the result is empty. This differs
        // from null, which keeps the earlier captions.
        val key = ocrKey ?: return emptyList()
        val text = OcrTextLayerCache.shared.cached(key) ?: return null
        val doc = document() ?: return null
        val found: OcrFigureCaptions.Found = withContext(Dispatchers.Default) {
            loadFigureCaptions(key, text, doc)
        }
        return found.captions.map { c ->
            FigureEntry(c.id, c.text.take(280), c.pageIndex,
                c.region?.let { RectF(it.minX.toFloat(), it.maxY.toFloat(), it.maxX.toFloat(), it.minY.toFloat()) },
                c.kind == CaptionLabel.TABLE)
        }
    }

    var figureSlotVisible: Boolean
        get() = figureSlotShown
        set(value) {
            // The event is counted only when the slot goes from closed to open, not on repeated
            // opens.
            if (value && !figureSlotShown) Analytics.featureUsed(Analytics.Feature.FIGURE_SLOT_OPENED)
            figureSlotShown = value
        }

    fun selectFigure(id: String) {
        figureSlotSelectedId = id
    }

    /**
     * Waits for the figure entries, then selects [id] and opens the slot; false when
     * no entry has that id.
     */
    suspend fun pinFigure(id: String): Boolean {
        loadFiguresIfNeeded()
        // This suspends until figureEntries is first published, which the call above starts.
        val entry = snapshotFlow { figureEntries }.filterNotNull().first().firstOrNull { it.id == id }
            ?: return false
        selectFigure(id)
        figureSlotVisible = true
        return true
    }

    val structureRows: List<StructureRow>
        get() = structures.rows.orEmpty()

    /** Whether the deposited-structure lookup failed. */
    val structureLookupFailed: Boolean
        get() = structures.lookupFailed

    /** Starts the structure lookup on first need. */
    fun loadStructuresIfNeeded() = structures.loadIfNeeded()

    /** The document's extracted structure mentions, derived off the main thread
     *  from the AST bytes and cached. */
    private var structureMentions: List<StructureMention>? = null

    private suspend fun loadStructureMentions(): List<StructureMention> {
        structureMentions?.let { return it }
        // Unlike the AST, a failure here is cached as an empty list, so mentions are not retried
        // for this open.
        return (runCatching { astBytes()?.let { withContext(Dispatchers.Default) { StructureMentionParser(it).parse() } } }
            .onFailure { error ->
                if (error is CancellationException) throw error
                DiagnosticLog.recordFailure(
                    "structure",
                    "structure mentions failed",
                    error.javaClass.simpleName,
                )
            }.getOrNull()
            ?: emptyList()).also { structureMentions = it }
    }

    /** The structure list was shown. */
    fun noteStructureListShown() = structures.noteListShown()

    /** Open one structure through the structure section. */
    fun openStructure(
        kind: StructureMention.Kind,
        id: String,
        confirmed: Boolean,
        via: Analytics.Via?,
        open: (String) -> Boolean,
        notFound: () -> Unit,
    ) = structures.open(kind, id, confirmed, via, open, notFound)

    /** Open the structure a selected text refers to. */
    fun openStructureForSelection(
        text: String,
        via: Analytics.Via?,
        open: (String) -> Boolean,
        notFound: () -> Unit,
    ) = structures.openForSelection(text, via, open, notFound)

    /** Moves the slot's selection by [delta], wrapping around the ends. */
    fun stepFigure(delta: Int) {
        val entries = figureEntries.orEmpty()
        if (entries.isEmpty()) return
        // An unknown or missing selection counts as index 0. Stepping +1 from no selection
        // therefore picks the second entry.
        val current = entries.indexOfFirst { it.id == figureSlotSelectedId }.coerceAtLeast(0)
        // Adding entries.size keeps the sum non-negative for steps down to -size. With 5 entries,
        // stepping -1 from index 0 gives (0 - 1 + 5) % 5 = 4.
        figureSlotSelectedId = entries[(current + delta + entries.size) % entries.size].id
    }

    /** Cropped image of a figure from its page render, or the page thumbnail when it
     *  has no region or the crop fails. Null when nothing rendered. */
    suspend fun figureCrop(entry: FigureEntry, widthPx: Int = 1400): Bitmap? {
        figureCropCache.get(entry.id)?.let { return it }
        val pair = entry.region?.let { cropRegionWithBounds(entry.pageIndex, it, widthPx) }
        // Without a region, or if the crop fails, the page thumbnail at the same width is shown.
        val bitmap = pair?.first ?: thumbnail(entry.pageIndex, widthPx) ?: return null
        val bounds = pair?.second ?: pageSizes().getOrNull(entry.pageIndex)
            ?.let { RectF(0f, it.height.toFloat(), it.width.toFloat(), 0f) }
        if (bounds != null) figureCropBounds[entry.id] = bounds
        figureCropCache.put(entry.id, bitmap)
        return bitmap
    }

    /** The page-space rect drawn by [figureCrop]; null while no crop is ready. */
    fun figureCropBounds(entry: FigureEntry): RectF? = figureCropBounds[entry.id]

    /** A mask-filtered crop of an inline-math region, cached by page, rect and scale
     *  bucket. Null when the document is not open or the rect is degenerate. */
    suspend fun inlineMathMask(pageIndex: Int, box: RectF, pxPerPoint: Float): Bitmap? {
        // The cache key uses the bucket rather than pxPerPoint, so zoom levels that fall in the
        // same bucket reuse one mask.
        val bucket = InlineMath.maskScaleBucket(pxPerPoint)
        val key = InlineMath.maskCacheKey(pageIndex, box.left, box.top, box.right, box.bottom, bucket)
        inlineMathCache.get(key)?.let { return it }
        val doc = document() ?: return null
        val size = pageSizes().getOrNull(pageIndex) ?: return null
        // This viewport covers the whole page at the bucket scale and is used only to map the box
        // to pixels. The render below covers just the crop, offset by crop.left and crop.top.
        val oversized = PdfViewport(
            pageIndex, bucket, 0f, 0f,
            (size.width * bucket).toInt().coerceAtLeast(1),
            (size.height * bucket).toInt().coerceAtLeast(1),
        )
        // A box that maps to less than one pixel on either side gives no mask.
        val crop = doc.pageRectToView(oversized, box)?.takeIf { it.width() >= 1 && it.height() >= 1 }
            ?: return null
        // A render failure yields no mask rather than an error.
        val out = runCatching {
            doc.render(PdfViewport(pageIndex, bucket, crop.left.toFloat(), crop.top.toFloat(), crop.width(), crop.height()))
        }.getOrNull() ?: return null
        // The mask is applied to the render in place before it is cached, so cached entries are
        // already masked.
        withContext(Dispatchers.Default) { InlineMathMasker(out).apply() }
        inlineMathCache.put(key, out)
        return out
    }
    /** Whole-page render at [widthPx] wide; null when the document is not open or
     *  the render fails. */
    suspend fun wholePage(pageIndex: Int, widthPx: Int = 1400): Bitmap? {
        val doc = document() ?: return null
        val size = pageSizes().getOrNull(pageIndex) ?: return null
        // The multiplication is done in Long so large widths cannot overflow Int. For example,
        // 1400 px on a 612 × 792 pt page gives 1400 × 792 / 612 = 1811 px. The result is at least
        // 1 px for very wide pages.
        val heightPx = (widthPx.toLong() * size.height / size.width).toInt().coerceAtLeast(1)
        return runCatching {
            doc.render(PdfViewport.fit(pageIndex, size, widthPx, heightPx))
        }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
    }

    /** Crop a page region (PDF points) from a page render at [widthPx] wide,
     *  trimming near-white margins. Null when the document is not open or the
     *  region is degenerate. */
    suspend fun cropRegion(pageIndex: Int, region: RectF, widthPx: Int = 1400): Bitmap? =
        cropRegionWithBounds(pageIndex, region, widthPx)?.first

    /** The crop of [region] together with its page-space bounds. */
    private suspend fun cropRegionWithBounds(pageIndex: Int, region: RectF, widthPx: Int): Pair<Bitmap, RectF>? {
        val doc = document() ?: return null
        val size = pageSizes().getOrNull(pageIndex) ?: return null
        val heightPx = (widthPx.toLong() * size.height / size.width).toInt().coerceAtLeast(1)
        val viewport = PdfViewport.fit(pageIndex, size, widthPx, heightPx)
        val page = runCatching { doc.render(viewport) }.getOrNull() ?: return null
        val src = doc.pageRectToView(viewport, region)
        val clipped = src?.let {
            // The clip keeps left and top within [0, size-1] and right and bottom within [1,
            // size], so the sub-bitmap cut below stays inside the page render.
            Rect(
                it.left.coerceIn(0, page.width - 1),
                it.top.coerceIn(0, page.height - 1),
                it.right.coerceIn(1, page.width),
                it.bottom.coerceIn(1, page.height),
            )
        }
        // Regions smaller than 8 px on either side are rejected. The page render is recycled here
        // because nothing else holds it.
        if (clipped == null || clipped.width() < 8 || clipped.height() < 8) { page.recycle(); return null }
        // trimWhite scans many pixels, so it runs off the main thread.
        val inner = withContext(Dispatchers.Default) { trimWhite(page, clipped) }
        val out = Bitmap.createBitmap(page, inner.left, inner.top, inner.width(), inner.height())
        page.recycle()
        val topLeft = doc.viewToPage(viewport, inner.left.toFloat(), inner.top.toFloat())
        val bottomRight = doc.viewToPage(viewport, inner.right.toFloat(), inner.bottom.toFloat())
        // The result uses the same page-point convention as the regions here: top holds the larger
        // y and bottom the smaller one. min/max reorder the corners whatever direction viewToPage
        // maps.
        val bounds = if (topLeft != null && bottomRight != null) {
            RectF(
                minOf(topLeft.x, bottomRight.x),
                maxOf(topLeft.y, bottomRight.y),
                maxOf(topLeft.x, bottomRight.x),
                minOf(topLeft.y, bottomRight.y),
            )
        } else region
        return out to bounds
    }

    /** Shrink a crop to its content's bounding box (near-white background), keeping
     *  a 6 px margin; never grows past the input. */
    private fun trimWhite(bitmap: Bitmap, rect: Rect): Rect {
        var left = rect.right
        var top = rect.bottom
        var right = rect.left
        var bottom = rect.top
        val row = IntArray(rect.width())
        var y = rect.top
        while (y < rect.bottom) {
            bitmap.getPixels(row, 0, rect.width(), rect.left, y, rect.width(), 1)
            var x = 0
            while (x < row.size) {
                val p = row[x]
                val luma = ((p shr 16) and 0xFF) + ((p shr 8) and 0xFF) + (p and 0xFF)
                // 690 is out of a maximum channel sum of 3 × 255 = 765, so a pixel counts as
                // content below about 90 % of full white. Alpha is ignored.
                if (luma < 690) { // < ~90 % white across channels
                    if (rect.left + x < left) left = rect.left + x
                    if (rect.left + x > right) right = rect.left + x
                    if (y < top) top = y
                    if (y > bottom) bottom = y
                }
                // Because only every second column and row is sampled, content edges can be off by
                // one pixel. The 6 px margin added afterwards more than covers that gap.
                x += 2 // content boxes are big; sampling every 2nd px is plenty
            }
            y += 2
        }
        // The scan starts from inverted bounds (left at rect.right, right at rect.left), so if no
        // dark pixel is sampled, right <= left still holds and the drawn region is returned
        // unchanged. A single dark sample also leaves right == left and counts as blank.
        if (right <= left || bottom <= top) return rect // blank — keep the region as drawn
        val margin = 6
        return Rect(
            (left - margin).coerceAtLeast(rect.left),
            (top - margin).coerceAtLeast(rect.top),
            (right + margin).coerceAtMost(rect.right),
            (bottom + margin).coerceAtMost(rect.bottom),
        )
    }

    /** Frees the thumbnail and figure-crop caches. */
    fun close() {
        thumbCache.evictAll()
        figureCropCache.evictAll()
        figureCropBounds.clear()
    }

    companion object {
        private const val THUMB_CACHE_PAGES = 24

        /** The reader's structure services, with the structure lookup gated by the
         *  paywall for [freeSurface]. */
        fun forReader(
            scope: CoroutineScope,
            document: () -> OpenPdfDocument?,
            pageSizes: () -> List<Size?>,
            fileId: String,
            pdfFile: File?,
            cacheDir: File?,
            doi: () -> String?,
            freeSurface: () -> Boolean,
            structureFetch: suspend (StructureRequest) -> StructureResponse = okHttpStructureFetch,
        ): ReaderStructure = ReaderStructure(
            scope,
            document,
            pageSizes,
            fileId,
            pdfFile,
            cacheDir,
            doi = doi,
            networkLookup = { AppPrefs.renameNetworkLookup },
            mayOpenStructure = { Paywall.requireFor(GatedAction.VIEW_STRUCTURE, freeSurface()) },
            structuresUnlocked = {
                Paywall.blocked(BillingStore.entitlements, GatedAction.VIEW_STRUCTURE.reason, freeSurface()) == null
            },
            structureFetch = structureFetch,
        )
    }
}
