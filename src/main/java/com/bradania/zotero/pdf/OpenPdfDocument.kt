package com.bradania.zotero.pdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.ParcelFileDescriptor
import android.util.Size
import com.bradania.zotero.core.CorePageGlyphs
import com.bradania.zotero.core.CorePdf
import com.bradania.zotero.core.CorePdfDocument
import com.bradania.zotero.pdf.ocr.DisplayFrame
import com.bradania.zotero.pdf.ocr.OcrRecognizer
import com.bradania.zotero.pdf.ocr.OcrRect
import com.bradania.zotero.reading.SectionAnchor
import io.legere.pdfiumandroid.api.Meta
import io.legere.pdfiumandroid.suspend.PdfDocumentKt
import io.legere.pdfiumandroid.suspend.PdfPageKt
import io.legere.pdfiumandroid.suspend.PdfTextPageKt
import java.io.Closeable
import java.io.FileInputStream
import java.util.BitSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An open PDF on the pdfium engine, made by [PdfiumEngine.open]: its pages, their text, selection,
 * search, links and rendering. Every engine call runs on the engine's single thread. The
 * document owns [descriptor] and closes it with itself.
 */
class OpenPdfDocument(
    private val document: PdfDocumentKt,
    private val descriptor: ParcelFileDescriptor,
) : Closeable {

    /** One match of a search: where it starts, how long it is, the text around it and its rects. */
    data class SearchHit(
        val pageIndex: Int,
        val charIndex: Int,
        val charCount: Int,
        val snippet: String,
        val rects: List<RectF>,
        /** Found in the text recognised from the page's images. */
        val recognized: Boolean = false,
    )

    /** One entry of the document's outline, [depth] levels down. */
    data class OutlineEntry(val title: String, val pageIndex: Int, val depth: Int)

    /** A link box in page space: a page of this document (with the height to land at), or a URI. */
    data class PageLink(val bounds: RectF, val destPageIndex: Int?, val destY: Float?, val uri: String?)

    /** What the native probe read off one page: glyph clip, character styles, line rects, paint. */
    class ProbedPage(
        val glyphClip: IntArray?,
        val styles: CharStyles?,
        val lineRects: FloatArray?,
        val painted: FloatArray?,
    )

    /** The last pages' character boxes, read once for a tap, a drag and the copy after them. */
    private val boxes = CharBoxesCache()

    /** The core's glyphs of each page, handed in by the reading pass before the pages are scanned. */
    private val pageGlyphs = ConcurrentHashMap<Int, CorePageGlyphs>()

    /** Each page's scan, kept once made: the reading pass and the figure finder both read it. */
    private val evidence = ConcurrentHashMap<Int, PageScan>()

    /** Keeps the core's [glyphs] of a page for the scans that follow. */
    fun setPageGlyphs(pageIndex: Int, glyphs: CorePageGlyphs) {
        pageGlyphs[pageIndex] = glyphs
    }

    /** The page scanned into reading lines, through the core's glyphs where they were handed in. */
    suspend fun pageScan(
        pageIndex: Int,
        debug: ((String) -> Unit)? = null,
        coreGlyphs: CorePageGlyphs? = pageGlyphs[pageIndex],
        sectionAnchors: List<SectionAnchor> = emptyList(),
    ): PageScan = withText(pageIndex) { page, text ->
        scanPage(page, text, coreGlyphs, this, pageIndex, sectionAnchors, debug ?: {})
    }

    /** The page's scan, made once and kept; null when the page can't be scanned. */
    suspend fun ensureEvidence(pageIndex: Int): PageScan? = evidence[pageIndex] ?: try {
        pageScan(pageIndex).also { evidence[pageIndex] = it }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    /** The page's characters stamped into its margin (download notes, watermarks), as a mask. */
    suspend fun stampMask(pageIndex: Int): BitSet {
        val boxes = charBoxes(pageIndex)
        return withText(pageIndex) { page, text ->
            // Without the probe's line rects, the engine's own text rects stand in.
            val rects = probePage(page, text, false)?.lineRects ?: run {
                val n = text.textPageCountRects(0, text.textPageCountChars().coerceAtLeast(0))
                (0 until n).mapNotNull { text.textPageGetRect(it) }
                    .flatMap { listOf(it.left, it.top, it.right, it.bottom) }.toFloatArray()
            }
            StampMaskMask(rects, boxes)(page, text)
        }
    }

    /** The page's text with its margin stamps left out. */
    suspend fun pageTextWithoutStamps(pageIndex: Int): String {
        val mask = stampMask(pageIndex)
        return withText(pageIndex) { _, text -> pageTextWithoutStamps(text, mask) }
    }

    /** The number of pages. */
    suspend fun pageCount(): Int = document.getPageCount()

    /** The page's size as shown, in whole points. */
    suspend fun pageSizePoints(pageIndex: Int): Size =
        withPage(pageIndex) { Size(it.getPageWidthPoint(), it.getPageHeightPoint()) }

    /** The height of the page's visible box in PDF user space, before any rotation. */
    suspend fun userSpaceHeightPoints(pageIndex: Int): Double =
        withPage(pageIndex) { it.getPageBoundingBox().let { box -> (box.top - box.bottom).toDouble() } }

    /** The page's media box, top above bottom; null for a page the document lacks. */
    suspend fun mediaBox(pageIndex: Int): RectF? = onPage(pageIndex) { it.getPageMediaBox() }

    suspend fun documentMeta(): Meta = document.getDocumentMeta()

    /**
     * The outline, depth first; entries that point at no page are left out, their children kept.
     * The walk stops one past [MAX_OUTLINE_ENTRIES], so a caller can tell an outline that long.
     */
    suspend fun outline(): List<OutlineEntry> {
        val out = ArrayList<OutlineEntry>()
        fun walk(marks: List<PdfDocumentKt.Bookmark>, depth: Int) {
            for (mark in marks) {
                if (out.size > MAX_OUTLINE_ENTRIES) return
                if (mark.pageIdx >= 0) out += OutlineEntry(mark.title.trim(), mark.pageIdx, depth)
                walk(mark.children, depth + 1)
            }
        }
        walk(document.getTableOfContents(), 0)
        return out
    }

    /** The printed label of each page, empty where the document gives none. */
    suspend fun pageLabels(): List<String> = document.getPageLabels()

    /** The file's bytes, read from its start; null when the descriptor can't be read. */
    suspend fun corePdfBytes(): ByteArray? = pdfium {
        runCatching {
            // Closing this stream would close the descriptor the document owns.
            FileInputStream(descriptor.fileDescriptor).run {
                channel.position(0)
                readBytes()
            }
        }.getOrNull()
    }

    /** The native core's own reading of this file, for its glyphs; null when it can't open it. */
    suspend fun openCoreGlyphs(): CorePdfDocument? = corePdfBytes()?.let(CorePdf::open)

    /** Runs [block] on the engine's thread. */
    suspend fun <T> pdfium(block: suspend () -> T): T = withContext(PdfiumEngine.dispatcher) { block() }

    /** The number of characters on the page, generated spaces and line breaks included. */
    suspend fun charCount(pageIndex: Int): Int = withText(pageIndex) { page, text -> charCount(page, text) }

    /** The character at a page point, within [tolerance] points; -1 when there is none. */
    suspend fun charIndexAt(pageIndex: Int, point: PointF, tolerance: Double = 4.0): Int =
        withText(pageIndex) { page, text -> charIndexAt(page, text, point, tolerance) }

    /** The characters of the word holding character [index], or null off a word. */
    suspend fun wordRangeAt(pageIndex: Int, index: Int): IntRange? =
        withText(pageIndex, WordRangeAtLambda(index))

    /** The text of the characters in [range], as it is copied. */
    suspend fun selectedText(pageIndex: Int, range: IntRange): String {
        val boxes = charBoxes(pageIndex)
        return withText(pageIndex) { page, text -> SelectedText(range, boxes)(page, text) }
    }

    /** The page-space rects that the characters in [range] cover, one per stretch of a line. */
    suspend fun selectionRects(pageIndex: Int, range: IntRange): List<RectF> =
        withText(pageIndex) { page, text -> SelectionRects(range)(page, text) }

    /** Four floats per character, left, bottom, right, top in page space; no area for generated ones. */
    suspend fun charBoxes(pageIndex: Int): FloatArray = pdfium {
        boxes[pageIndex] ?: withText(pageIndex) { _, text ->
            val count = text.textPageCountChars().coerceAtLeast(0)
            val out = FloatArray(count * 4)
            for (i in 0 until count) {
                val box = text.textPageGetCharBox(i) ?: continue
                out[i * 4] = box.left
                out[i * 4 + 1] = box.bottom
                out[i * 4 + 2] = box.right
                out[i * 4 + 3] = box.top
            }
            out
        }.also { boxes[pageIndex] = it }
    }

    /** The whole page's text as the engine reads it. */
    suspend fun pageRawText(pageIndex: Int): String = withText(pageIndex) { page, text -> pageRawText(page, text) }

    /** How many characters of the page's text show: neither space, hyphen mark nor margin stamp. */
    suspend fun visibleTextCharacterCount(pageIndex: Int): Int {
        val text = pageRawText(pageIndex)
        // Margin stamps are no part of the page's own text.
        return MarginStamps.keptRuns(text.indices, stampMask(pageIndex)).sumOf { run ->
            VisibleTextStretch(text)(run).count { !it.isWhitespace() && it != PdfiumHyphen.PAGE_TEXT_CHAR }
        }
    }

    /** The matches of [query] on the page, at most 200. */
    suspend fun search(pageIndex: Int, query: String): List<SearchHit> =
        withText(pageIndex) { page, text -> SearchPage(query, pageIndex)(page, text) }

    /**
     * The page's characters that touch [region] (page space), with their boxes, sizes and weight;
     * generated characters are left out.
     */
    suspend fun regionChars(pageIndex: Int, region: RectF): List<PdfChar> = withText(pageIndex) { _, text ->
        val low = minOf(region.top, region.bottom)
        val high = maxOf(region.top, region.bottom)
        val boxes = charBoxes(pageIndex)
        (0 until boxes.size / 4).mapNotNull { i ->
            val left = boxes[i * 4]
            val bottom = boxes[i * 4 + 1]
            val right = boxes[i * 4 + 2]
            val top = boxes[i * 4 + 3]
            // Generated characters have no area and are no part of a region.
            if (right <= left || top <= bottom) return@mapNotNull null
            if (right < region.left || left > region.right || top < low || bottom > high) return@mapNotNull null
            PdfChar(
                index = i,
                left = left,
                bottom = bottom,
                right = right,
                top = top,
                size = text.getFontSize(i).toFloat(),
                isBold = text.textPageGetFontWeight(i) >= BOLD_WEIGHT,
                unicode = text.textPageGetUnicode(i).code,
            )
        }
    }

    /** The ruled lines in [region]: thin painted rects the probe read, joined where they touch. */
    suspend fun regionRules(pageIndex: Int, region: RectF): List<Rule> {
        val painted = paintedRects(pageIndex) ?: return emptyList()
        val low = minOf(region.top, region.bottom)
        val high = maxOf(region.top, region.bottom)
        val rules = painted.rects.filterIndexed { i, _ -> !painted.hidden[i] }.mapNotNull { rect ->
            val bottom = minOf(rect.top, rect.bottom)
            val top = maxOf(rect.top, rect.bottom)
            val width = rect.right - rect.left
            val height = top - bottom
            if (rect.right < region.left || rect.left > region.right || top < low || bottom > high) null
            else if (height <= RULE_MAX_THICKNESS && width > height) {
                Rule(rect.left, (top + bottom) / 2f, rect.right, (top + bottom) / 2f, height)
            } else if (width <= RULE_MAX_THICKNESS && height > width) {
                Rule((rect.left + rect.right) / 2f, bottom, (rect.left + rect.right) / 2f, top, width)
            } else {
                null
            }
        }
        return Rule.fold(rules)
    }

    /** Which characters draw which of the core's [glyphs]; null when the page can't be joined. */
    suspend fun glyphCharacters(pageIndex: Int, glyphs: CorePageGlyphs): PageGlyphCharacters? =
        withText(pageIndex) { page, text ->
            val styles = probePage(page, text, false)?.styles ?: return@withText null
            CoreGlyphJoin.of(styles, glyphs)?.let { join ->
                PageGlyphCharacters(join.glyphOfCharacter, IntArray(styles.count) { styles.unicode(it) })
            }
        }

    /** What the page's content paints, as the native probe reads it; null without the probe. */
    suspend fun paintedRects(pageIndex: Int): PaintOps? = withPage(pageIndex) { page ->
        val pointer = PdfiumPointers.page(page)
        // The probe reads the engine's own page; a page without a native handle has nothing to read.
        if (pointer == 0L) null else PdfiumProbe.paintedRects(pointer)?.let(PaintOps::of)
    }

    /**
     * The native probe's reading of a page, the glyph clip only [withClip]. Null when the engine
     * gives no native text page handle, as its replacement does, so the line engine reads the
     * text page.
     */
    internal suspend fun probePage(page: PdfPageKt, textPage: PdfTextPageKt, withClip: Boolean): ProbedPage? {
        val pagePointer = PdfiumPointers.page(page)
        val textPointer = PdfiumPointers.textPage(textPage)
        if (pagePointer == 0L || textPointer == 0L) return null
        return pdfium {
            ProbedPage(
                glyphClip = if (withClip) PdfiumProbe.glyphClip(textPointer, pagePointer) else null,
                styles = PdfiumProbe.charStyles(textPointer),
                lineRects = PdfiumProbe.lineRects(textPointer),
                painted = PdfiumProbe.paintedRects(pagePointer),
            )
        }
    }

    /** The page's links in page space. */
    suspend fun pageLinks(pageIndex: Int): List<PageLink> = withPage(pageIndex) { page ->
        page.getPageLinks().map { PageLink(it.bounds, it.destPageIdx, it.destY, it.uri) }
    }

    /** The web addresses the page links to. */
    suspend fun pageLinkUris(pageIndex: Int): List<String> = pageLinks(pageIndex).mapNotNull { it.uri }

    /**
     * The page as [viewport] shows it, on white; null for a page the document lacks or an empty
     * viewport.
     */
    suspend fun render(viewport: PdfViewport): Bitmap? {
        if (viewport.width <= 0 || viewport.height <= 0) return null
        return onPage(viewport.pageIndex) { page ->
            val f = frame(page, viewport)
            val bitmap = Bitmap.createBitmap(viewport.width, viewport.height, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            page.renderPageBitmap(bitmap, f[0], f[1], f[2], f[3], renderAnnot = true)
            bitmap
        }
    }

    /** The whole page, [widthPx] wide. */
    suspend fun renderThumbnail(pageIndex: Int, widthPx: Int): Bitmap? {
        val size = pageSizePoints(pageIndex)
        val heightPx = (widthPx.toLong() * size.height / size.width).toInt().coerceAtLeast(1)
        return render(PdfViewport.fit(pageIndex, size, widthPx, heightPx))
    }

    /**
     * The page rendered for text recognition at [scale], its longer side held to [maxLongSide]
     * pixels, with where the bitmap sits in page space.
     */
    internal suspend fun renderForRecognition(pageIndex: Int, scale: Float, maxLongSide: Int): Pair<Bitmap, DisplayFrame>? {
        val frame = displayFrame(pageIndex, scale, maxLongSide) ?: return null
        val size = pageSizePoints(pageIndex)
        val bitmap = render(PdfViewport(pageIndex, frame.widthPx.toFloat() / size.width, 0f, 0f, frame.widthPx, frame.heightPx))
            ?: return null
        return bitmap to frame
    }

    /** Where a recognition render of the page sits in page space. */
    internal suspend fun displayFrame(
        pageIndex: Int,
        scale: Float = OcrRecognizer.TARGET_SCALE,
        maxLongSide: Int = OcrRecognizer.MAX_LONG_SIDE_PX,
    ): DisplayFrame? = onPage(pageIndex) { page ->
        val width = page.getPageWidthPoint()
        val height = page.getPageHeightPoint()
        // A page too large for the cap is rendered smaller, keeping its proportions.
        val fitted = minOf(scale, maxLongSide.toFloat() / maxOf(width, height, 1))
        val box = page.getPageBoundingBox()
        DisplayFrame.forRotation(
            OcrRect(box.left.toDouble(), box.bottom.toDouble(), box.right.toDouble(), box.top.toDouble()),
            page.getPageRotation() * 90,
            (width * fitted).roundToInt().coerceAtLeast(1),
            (height * fitted).roundToInt().coerceAtLeast(1),
        )
    }

    /** The regions the soft dark look keeps in their own colours, in shown page points. */
    suspend fun softDarkRegions(pageIndex: Int): SoftDarkPageRegions = withPage(pageIndex) { page ->
        val pointer = PdfiumPointers.page(page)
        // The page objects come from the native probe, which needs the engine's own page.
        val objects = if (pointer == 0L) null else SoftDarkProbe.pageObjects(pointer)
        if (objects == null) return@withPage SoftDarkPageRegions.NONE
        val size = Size(page.getPageWidthPoint(), page.getPageHeightPoint())
        val m = affine(page, PdfViewport(pageIndex, 1f, 0f, 0f, size.width, size.height))
        SoftDarkPreserveRegions.filter(
            SoftDarkContentRegionScanner.scanPreserveRegions(objects),
            SoftDarkAffine(m[0], m[1], m[2], m[3], m[4], m[5]),
            size.width.toFloat(),
            size.height.toFloat(),
        )
    }

    /** A page-space rect in [viewport]'s pixels. */
    suspend fun pageRectToView(viewport: PdfViewport, rect: RectF): Rect? =
        onPage(viewport.pageIndex) { page -> pageRectToView(page, viewport, pageSize(page), rect) }

    /** The page point under view pixel ([x], [y]) of [viewport]. */
    suspend fun viewToPage(viewport: PdfViewport, x: Float, y: Float): PointF? =
        onPage(viewport.pageIndex) { page -> ViewToPageLambda(viewport, pageSize(page), x, y)(page) }

    /** The page-space to view-pixel transform of [viewport]. */
    suspend fun pageToViewMatrix(viewport: PdfViewport): Matrix? = onPage(viewport.pageIndex) { page ->
        val m = affine(page, viewport)
        Matrix().apply { setValues(floatArrayOf(m[0], m[2], m[4], m[1], m[3], m[5], 0f, 0f, 1f)) }
    }

    /**
     * Closes the document and its descriptor on the engine's thread, after the work already asked
     * of it, so no page is read from a closed file.
     */
    override fun close() {
        CoroutineScope(PdfiumEngine.dispatcher).launch {
            closeDocument(this) {
                runCatching {
                    document.close()
                    descriptor.close()
                }.isSuccess
            }
        }
    }

    /** [block] with the page open, on the engine's thread. */
    private suspend fun <T> withPage(pageIndex: Int, block: suspend (PdfPageKt) -> T): T = pdfium {
        document.openPage(pageIndex).use { block(it) }
    }

    /** [block] with the page and its text open, on the engine's thread. */
    private suspend fun <T> withText(pageIndex: Int, block: suspend (PdfPageKt, PdfTextPageKt) -> T): T =
        withPage(pageIndex) { page -> page.openTextPage().use { block(page, it) } }

    /** [block] with the page open; null for a page the document lacks. */
    private suspend fun <T> onPage(pageIndex: Int, block: suspend (PdfPageKt) -> T): T? =
        if (pageIndex !in 0 until pageCount()) null else withPage(pageIndex, block)

    private suspend fun pageSize(page: PdfPageKt) = Size(page.getPageWidthPoint(), page.getPageHeightPoint())

    /** The engine's drawing frame of [viewport]: start x, start y, drawn width, drawn height. */
    private suspend fun frame(page: PdfPageKt, viewport: PdfViewport): IntArray {
        val size = pageSize(page)
        return intArrayOf(
            (-viewport.offsetX).toInt(),
            (-viewport.offsetY).toInt(),
            (size.width * viewport.scale).toInt(),
            (size.height * viewport.scale).toInt(),
        )
    }

    /**
     * Page space to [viewport]'s pixels as a, b, c, d, e, f (x' = a x + c y + e, y' = b x + d y + f),
     * read off three mapped points; the frame is taken ten times larger so whole pixels lose little.
     */
    private suspend fun affine(page: PdfPageKt, viewport: PdfViewport): FloatArray {
        val f = frame(page, viewport)
        suspend fun map(x: Double, y: Double) =
            page.mapPageCoordsToDevice(f[0] * 10, f[1] * 10, f[2] * 10, f[3] * 10, 0, x, y)
        val origin = map(0.0, 0.0)
        val xAxis = map(UNIT, 0.0)
        val yAxis = map(0.0, UNIT)
        return floatArrayOf(
            (xAxis.x - origin.x) / (10 * UNIT).toFloat(),
            (xAxis.y - origin.y) / (10 * UNIT).toFloat(),
            (yAxis.x - origin.x) / (10 * UNIT).toFloat(),
            (yAxis.y - origin.y) / (10 * UNIT).toFloat(),
            origin.x / 10f,
            origin.y / 10f,
        )
    }

    companion object {
        /** The most outline entries shown as the document's own; a longer outline counts as estimated. */
        const val MAX_OUTLINE_ENTRIES = 500

        /** Font weight from which a character reads as bold. */
        private const val BOLD_WEIGHT = 600

        /** The thickest painted rect that still reads as a ruled line, in points. */
        private const val RULE_MAX_THICKNESS = 4f

        /** Length in points of the axis steps mapped to read the page transform. */
        private const val UNIT = 100.0

        /** The part of [text] that [range] covers, clamped to the text. */
        fun stretch(text: String, range: IntRange): String {
            val start = range.first.coerceIn(0, text.length)
            return text.substring(start, (range.last + 1).coerceIn(start, text.length))
        }
    }
}
