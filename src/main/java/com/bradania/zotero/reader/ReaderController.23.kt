package com.bradania.zotero.reader

import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.ReadingTally
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.pdf.DocViewport
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PageLayout
import com.bradania.zotero.pdf.ScrollMode
import com.bradania.zotero.reader.citation.CitationOverlay
import com.bradania.zotero.reader.citation.ReaderCitations
import com.bradania.zotero.reading.citation.CitationMention
import com.bradania.zotero.sync.PaperSyncGate
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// This file shows part of the ReaderController class. This part covers revealing pages and
// citation targets, following links, laying out and rendering the visible pages, and closing the
// controller. Members used here but declared elsewhere in the class:
//   val pageCount: Int
//   var pageIndex: Int private set
//   val scrollMode: ScrollMode
//   private val lastViewport: DocViewport?
//   private fun visiblePages(): List<Int>
//   val readingMode: Boolean
//   val armedTool: ArmedTool?
//   internal suspend fun refreshTranslationOverlay()
//   var firstCitationBox: Rect? private set
//   private fun saveReadingModePosition()
//   internal suspend fun refreshInkSearchOverlay()
//   val selection: ActiveSelection?
//   private fun clearHighlightSelection()
//   private suspend fun showSelectionOverlay(doc: OpenPdfDocument, sel: ActiveSelection)
//   fun clearSelection()
//   private fun refreshInkOverlay()
//   private fun applyLivePen()
//   private suspend fun refreshHighlightOverlay()
//   internal suspend fun refreshSearchOverlay()
//   fun goToPage(pageIndex: Int, asCurrent: Boolean = false)
class ReaderController : NotesFolderSync.Source {

    private var document: OpenPdfDocument? = null
    private var renderJob: Job? = null

    /** While set, no render starts. */
    private var renderingPaused = false
    private var sessionFigurePins = 0
    private var sessionSearches = 0
    private var translationEngine: ReaderTranslation? = null
    private var view: PdfPageView? = null
    internal val pdfFile: File?
    private val mirror: Boolean
    private val scope: CoroutineScope
    private var pageSizes: List<Size>
    private val pages: ReaderPageRenderer
    private val position: ReaderPositionTracker
    private val geometry: ReaderPageGeometry
    private val sessionTally: ReadingTally
    private val sessionStartedAt: Long
    private val sessionModes: Set<String>
    private val structure: ReaderStructure
    private val citations: ReaderCitations
    private val anchoring: ReaderAnchoring
    private val sync: ReaderAnnotationSync
    private val ocr: ReaderOcr
    private val gateHandle: PaperSyncGate.OpenPaper
    private val selectionTranslation: SelectionTranslation

    /**
     * Out-of-range pages are ignored. Without a lineTop the target is the page top (0). An unknown
     * page height gives a null y, which jumps to the whole page.
     */
    fun revealReadingSource(pageIndex: Int, lineTop: Float?, leadPt: Float? = null) {
        if (pageIndex < 0 || pageIndex >= pageCount) return
        val yFromTop = pageHeight(pageIndex)?.let { height ->
            if (lineTop != null) {
                if (leadPt != null) ReaderLinks.pageYFromTop(height, lineTop, leadPt)
                else ReaderLinks.pageYFromTop(height, lineTop)
            } else {
                0f
            }
        }
        revealPagePoint(pageIndex, yFromTop)
    }

    private fun pageHeight(pageIndex: Int): Float? =
        pageSizes.getOrNull(pageIndex)?.height?.toFloat()

    /** The page's bounds with top at the page height and bottom at 0. */
    private fun pageBounds(pageIndex: Int): RectF? =
        pageSizes.getOrNull(pageIndex)?.let { size ->
            RectF(0f, size.height.toFloat(), size.width.toFloat(), 0f)
        }

    private fun showsPageLine(pageIndex: Int, lineTop: Float?): Boolean {
        // False for a null line, an out-of-range page, an unknown height or no view.
        if (lineTop == null || pageIndex < 0 || pageIndex >= pageCount) return false
        val height = pageHeight(pageIndex) ?: return false
        return view?.showsPagePoint(pageIndex, ReaderLinks.pageYFromTop(height, lineTop, 0f)) == true
    }

    /**
     * Scrolls in place only in vertical mode, with a view and a known y, and only if the view
     * accepts the point. Every other case falls back to goToPage, which jumps to the whole page.
     */
    private fun revealPagePoint(pageIndex: Int, yFromTop: Float?) {
        val view = this.view
        if (yFromTop != null && scrollMode == ScrollMode.VERTICAL && view != null &&
            view.scrollToPagePoint(pageIndex, yFromTop)
        ) {
            // The page is noted only when it changes, so the position tracker isn't told about the
            // same page again.
            if (pageIndex != this.pageIndex) noteCurrentPage(pageIndex)
            return
        }
        goToPage(pageIndex)
    }

    private fun followLink(target: LinkTarget) {
        when (target) {
            is LinkTarget.External -> {
                view?.context?.let { ReaderLinks.openExternal(it, target.uri) }
            }
            is LinkTarget.Page -> {
                // A null pageY or an unknown page height leaves y null, so the link opens the page
                // at its default position.
                val yFromTop = target.pageY?.let { pageY ->
                    pageHeight(target.pageIndex)?.let { height -> ReaderLinks.pageYFromTop(height, pageY) }
                }
                revealPagePoint(target.pageIndex, yFromTop)
            }
        }
    }

    private fun refreshCitationOverlay() {
        val boxes = citations.boxes(visiblePages(), geometry.visiblePageToView())
        view?.setCitations(boxes)
        // Only REFERENCE mentions count. The box is null when none is visible, and its edges are
        // truncated toward zero.
        val box = boxes.firstOrNull { it.mention.kind == CitationMention.Kind.REFERENCE }
        firstCitationBox = box?.let {
            Rect(it.left.toInt(), it.top.toInt(), it.right.toInt(), it.bottom.toInt())
        }
    }

    /**
     * Without a view, a viewport scale or the page height, no y can be worked out, and the jump
     * goes to the whole page.
     */
    fun revealCitationTarget(targetPage: Int, top: Float) {
        val view = this.view
        val scale = lastViewport?.scale
        val height = pageHeight(targetPage)
        revealPagePoint(
            targetPage,
            if (view != null && scale != null && height != null) {
                CitationOverlay.jumpPageY(height, top, view.height, scale)
            } else {
                null
            },
        )
    }

    private fun twoUp(): Boolean {
        val view = this.view ?: return false
        return PageLayout.twoUp(view.width, view.height, pageCount)
    }

    private fun noteCurrentPage(index: Int) {
        pageIndex = index
        position.pageChanged(index)
    }

    /**
     * The page is noted and the selections are cleared even when there is no view or no page sizes
     * yet. Only the layout step is skipped then.
     */
    private fun showPage(index: Int, asCurrent: Boolean = false) {
        noteCurrentPage(index)
        clearSelection()
        clearHighlightSelection()
        val view = this.view
        if (view == null || pageSizes.isEmpty()) return
        when (scrollMode) {
            ScrollMode.VERTICAL -> {
                // Reuse the current column layout; rebuild it when missing or not vertical.
                val layout = geometry.layout?.takeIf { it.mode == ScrollMode.VERTICAL }
                    ?: PageLayout.column(pageSizes).also { geometry.layout = it }
                view.setLayout(layout, index, true, asCurrent)
            }
            ScrollMode.HORIZONTAL -> {
                // In two-up, the spread starts on the even page.
                val first = if (twoUp()) index - index % 2 else index
                val layout = PageLayout.screen(first, pageSizes, twoUp())
                geometry.layout = layout
                view.setLayout(layout)
            }
            ScrollMode.PAGED -> {
                val layout = PageLayout.screen(index, pageSizes, false)
                geometry.layout = layout
                view.setLayout(layout)
            }
        }
    }

    fun pauseRendering() {
        renderingPaused = true
        // The running job and the prefetch are cancelled here. Later render calls return early
        // while the flag is set.
        renderJob?.cancel()
        pages.cancelPrefetch()
    }

    /**
     * Does nothing while rendering is paused or before a document and layout exist. Any earlier
     * render job is cancelled, so only the newest viewport's tiles and overlays reach the view.
     */
    private fun render(viewport: DocViewport) {
        if (renderingPaused) return
        val doc = document ?: return
        val layout = geometry.layout ?: return
        geometry.viewport = viewport
        // Only the vertical layout derives the current page from the viewport; other modes keep
        // the page set by showPage.
        if (layout.mode == ScrollMode.VERTICAL) {
            layout.dominantPage(viewport)?.let { page ->
                if (page != pageIndex) noteCurrentPage(page)
            }
        }
        renderJob?.cancel()
        renderJob = scope.launch {
            val tiles = pages.tiles(doc, layout, viewport)
            view?.setTiles(tiles, viewport)
            // Geometry is prepared for the visible pages before the overlays below are refreshed,
            // since they and the link boxes map page points through geometry.visiblePageToView().
            geometry.prepare(doc, layout.visiblePages(viewport))
            if (armedTool == ArmedTool.Pen || armedTool == ArmedTool.Marker) {
                applyLivePen()
            }
            refreshHighlightOverlay()
            refreshInkOverlay()
            refreshSearchOverlay()
            refreshInkSearchOverlay()
            view?.let { v ->
                v.setLinks(
                    ReaderLinks.boxesFor(
                        doc,
                        layout.visiblePages(viewport),
                        geometry.visiblePageToView(),
                        pageCount,
                    ),
                )
            }
            refreshCitationOverlay()
            refreshTranslationOverlay()
            translationEngine?.takeIf { it.wanted }?.noteVisiblePages(layout.visiblePages(viewport))
            selection?.let { showSelectionOverlay(doc, it) }
            // Neighbour prefetch runs last so it doesn't delay the visible pages.
            pages.prefetchNeighbours(doc, layout, viewport, pageIndex)
        }
    }

    fun close() {
        selectionTranslation.hide()
        pdfFile?.let { PaperSyncGate.closed(it, gateHandle) }
        // The reading-mode position is saved before the position tracker is closed.
        if (readingMode) saveReadingModePosition()
        position.close()
        // Mirror controllers report no session analytics or usage.
        if (!mirror) {
            Analytics.readingSession(
                System.currentTimeMillis() - sessionStartedAt,
                sessionModes,
                sessionSearches,
                sessionFigurePins,
                sessionTally,
            )
            UsageMeter.flush()
        }
        SidecarChangeBus.unregister(this)
        NotesFolderSync.closed(this)
        sync.close()
        ocr.close()
        // The scope is cancelled before the page renderer and the document are closed. The
        // document is closed last and cleared, so a second close() doesn't close it again.
        scope.cancel()
        pages.close()
        structure.close()
        anchoring.close()
        document?.close()
        document = null
    }
}
