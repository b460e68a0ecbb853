package com.bradania.zotero.reader

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import com.bradania.zotero.annotations.MarginStampCleanup
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reader.citation.ReaderCitations
import com.bradania.zotero.search.LibraryTextIndex
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.PageColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReaderController(context: Context, private val mirror: Boolean = false) : NotesFolderSync.Source {
    /**
     * Mirrors get no application context, so citations receive null and margin-stamp cleanup never
     * runs for them.
     */
    private val appContext: Context? = if (mirror) null else context.applicationContext
    private var document: OpenPdfDocument? = null

    /** The attached reading surface, or null when none is showing. */
    private var view: PdfPageView? = null

    /** Called when the page view reports a tap on a blank area. */
    var onBlankTap: ((Boolean) -> Unit)? = null

    /** Set while rendering is paused; cleared when a view is attached. */
    private var renderingPaused = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val pages = ReaderPageRenderer(context, scope)
    private val ink = InkDocModel(context, scope, mirror)
    private val citations = ReaderCitations(appContext, scope)

    /**
     * Writes the paper card into the ink document and syncs when it was
     * stored. Returns whether the card was set.
     */
    private suspend fun keepPaperCardInInk(cardJson: ByteArray): Boolean {
        // Set for any non-null ink bytes, even when the card changes nothing, so the result can be
        // true while nothing was stored.
        var kept = false
        ink.adoptFrom { bytes ->
            if (bytes == null) {
                null
            } else {
                val with = BradaniaCore.inkSetPaperCard(bytes, cardJson)
                kept = true
                // An unchanged result hands back null, so an identical card is not stored and
                // triggers no sync.
                if (with.contentEquals(bytes)) null else with
            }
        }.let { stored ->
            if (stored) withContext(Dispatchers.Main) { if (canSync) syncAnnotations() }
        }
        return kept
    }

    /** The find-in-document model. */
    val find = ReaderFindModel()
    private var inkSearchBoxes: Map<Int, List<RectF>> = emptyMap()

    private var pageColor: PageColor? = null

    fun focusInkHit(hit: LibraryTextIndex.InkHit) {
        val page = hit.displayPage
        // PDF space has y growing upward, so maxY is the top edge and minY the bottom.
        val pdfBoxes = hit.page.matchBounds(find.query).map { RectF(it.minX, it.maxY, it.maxX, it.minY) }
        // No match on the page clears every ink search box, including those of other pages.
        inkSearchBoxes = if (pdfBoxes.isEmpty()) emptyMap() else mapOf(page to pdfBoxes)
        goToPage(page)
        // Launched after the page change, so the overlay reads the boxes just set.
        scope.launch { refreshInkSearchOverlay() }
    }

    suspend fun refreshInkSearchOverlay() {
        val v = view ?: return
        val doc = document ?: return
        // Nothing is drawn until a viewport has been reported.
        lastViewport ?: return
        val rects = ArrayList<Rect>()
        for (page in visiblePages()) {
            val pdfBoxes = inkSearchBoxes[page] ?: continue
            val vp = viewportFor(page) ?: continue
            for (box in pdfBoxes) {
                val view = doc.pageRectToView(vp, box) ?: continue
                // Pads each hit 6 px sideways and 4 px vertically; a box of (100, 200, 150, 220)
                // becomes (94, 196, 156, 224).
                rects.add(Rect(view.left - 6, view.top - 4, view.right + 6, view.bottom + 4))
            }
        }
        v.setInkSearchHits(rects)
    }

    /** Removes margin stamps from the notes in the background; mirrors skip this. */
    private fun takeMarginStampsOutOfNotes(stamps: MarginStampCleanup.PageStamps) {
        if (mirror) return
        val ctx = appContext ?: return
        scope.launch { removeMarginStampsFromNotes(ctx, this@ReaderController, stamps) }
    }

    /** Flipping day/night flips the rendered content too. */
    fun setPageDark(value: Boolean) {
        view?.setDarkened(value)
        // Re-renders only when the renderer reports that the dark state changed and a viewport
        // exists.
        if (pages.setDark(value)) lastViewport?.let(::render)
    }

    fun setPageColor(value: PageColor) {
        pageColor = value
        view?.setPageColor(value)
    }

    /** Mounts a page view: wires its callbacks to this controller and shows
     *  the current page, once more after the first layout if the view has
     *  no size yet. */
    fun attach(view: PdfPageView) {
        this.view = view
        renderingPaused = false
        view.setDarkened(pages.dark)
        view.setPageColor(pageColor)
        view.setOnPageTurn { turnPage(it) }
        view.setOnBlankTap { onBlankTap?.invoke(it) }
        view.setOnLinkTap { target -> followLink(target) }
        view.setOnCitationTap { box ->
            citations.tap(box, view.left, view.top)
        }
        view.setOnViewportChanged { render(it) }
        // Fling is off on e-ink displays.
        view.setFlingEnabled(!AppPrefs.einkOptimized)
        view.setOnSelectionStart { x, y -> beginSelection(x, y) }
        view.setOnSelectionExtend { x, y, flag -> extendSelection(this, x, y, flag) }
        view.setOnSelectionCleared { clearSelection(this) }
        view.setOnSelectionSettled { settleSelection(this) }
        view.setOnStylusButton { stylusButtonPressed(this) }
        view.setStylusOnlyInk(AppPrefs.stylusOnlyInk)
        view.setOnHighlightTap { key -> highlightTapped(this, view, key) }
        view.setOnStickyMoved { key, cx, cy -> stickyMoved(this, key, cx, cy) }
        view.setOnAreaEdited { key, l, t, r, b -> areaEdited(this, key, l, t, r, b) }
        view.setOnInkStrokeFinished { outline -> inkStrokeFinished(this, outline) }
        view.setOnMarkerStrokeFinished { outline -> markerStrokeFinished(this, outline) }
        view.setArmedTool(armedTool)
        view.setOnEraseAt { x, y -> eraseAt(this, x, y) }
        view.setOnInkLongPress { x, y -> inkLongPress(this, x, y) }
        view.setOnRectSelected { rect -> rectSelected(this, rect) }
        view.setOnPlacementTap { x, y -> placementTapped(this, x, y) }
        view.setOnFreeTextMoved { key, l, t -> freeTextMoved(this, key, l, t) }
        // With no pages the callbacks stay wired but nothing is shown.
        if (pageCount <= 0) return
        // Captured so the delayed re-show uses this page even if the index moves meanwhile.
        val p = pageIndex
        showPage(p)
        // A view without a size yet shows the page again once it is laid out,
        // as long as it is still the attached one.
        if (view.width == 0) {
            // Already laid out with no layout pending, no layout change will come, so it shows
            // again right away.
            if (view.isLaidOut && !view.isLayoutRequested) {
                if (this.view === view) showPage(p)
            } else {
                view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int,
                    ) {
                        // One-shot: removed on the first layout.
                        v.removeOnLayoutChangeListener(this)
                        // Skipped if another view was attached before this layout.
                        if (this@ReaderController.view === view) showPage(p)
                    }
                })
            }
        }
    }
}
