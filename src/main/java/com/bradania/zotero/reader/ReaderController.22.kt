package com.bradania.zotero.reader

import android.graphics.Rect
import android.graphics.RectF
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.ScrollMode
import com.bradania.zotero.pdf.SoftDarkAnnotationPalette
import com.bradania.zotero.ui.AppPrefs

class ReaderController : NotesFolderSync.Source {
    private var document: OpenPdfDocument? = null
    private var view: PdfPageView? = null
    private val geometry = ReaderPageGeometry()
    private val find = ReaderFindModel()

    /** Passage rects to tint while its page is visible. */
    private var passageTint: OpenPdfDocument.SearchHit? = null

    /** Landing flash: page index + its page rects. */
    private var flash: Pair<Int, List<RectF>>? = null
    suspend fun refreshSearchOverlay() {
        val view = this.view ?: return
        val doc = this.document ?: return
        getLastViewport() ?: return
        val submit = ArrayList<Rect>();
        val current = ArrayList<Rect>();
        val submitRecognized = ArrayList<Rect>();
        val currentRecognized = ArrayList<Rect>();
        val pulse = ArrayList<Rect>()
        for (page in visiblePages()) {
            val pv = viewportFor(page) ?: continue
            val (all, cur) = find.hitsOn(page)
            // Sort each hit's view rects by whether it is recognized and
            // whether it is the current hit.
            for (hit in all) {
                val rects = hit.rects.mapNotNull { doc.pageRectToView(pv, it) }
                when {
                    // The combined case must come first, or the recognized branch would claim the
                    // current hit. The current hit is matched by identity, not equality.
                    hit.recognized && hit === cur -> currentRecognized += rects
                    hit.recognized -> submitRecognized += rects
                    hit === cur -> current += rects
                    else -> submit += rects
                }
            }
            // The passage tint goes into the current-hit list, so it draws in the current-hit
            // colour.
            passageTint?.takeIf { it.pageIndex == page }?.let { hit ->
                current += hit.rects.mapNotNull { doc.pageRectToView(pv, it) }
            }
            flash?.takeIf { it.first == page }?.let { f ->
                pulse += f.second.mapNotNull { doc.pageRectToView(pv, it) }
            }
        }
        // Each call replaces all four lists, so hits on pages that scrolled away are dropped.
        view.setSearchHits(submit, current, submitRecognized, currentRecognized)
        // The landing flash uses the find-tint colour, adjusted for dark pages.
        val dark = AppPrefs.darkPdfPages
        view.setLanding(
            pulse,
            SoftDarkAnnotationPalette.highlightFill(AppPrefs.findTintColor.on(dark), dark),
        )
    }

    fun goToFirstPage() = goToPage(0)

    fun goToLastPage() = goToPage(pageCount - 1)

    /** One screen's worth of paging — whole spreads in two-up horizontal mode. */
    fun turnPage(delta: Int) {
        // In two-up horizontal mode one turn moves a whole spread, so delta 1 from page 4 lands on
        // page 6.
        val step = if (geometry.layout?.mode == ScrollMode.HORIZONTAL && twoUp()) 2 else 1
        val target =
            (pageIndex + delta * step).coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        if (target != pageIndex) showPage(target)
    }

    fun goToPage(index: Int, asCurrent: Boolean = false) {
        // Out-of-range indexes are ignored, so goToLastPage does nothing when pageCount is 0.
        if (index < 0 || index >= pageCount || index == pageIndex) return
        showPage(index, asCurrent)
    }

    fun toggleZoom() {
        view?.toggleZoom()
    }

    fun zoomIn() {
        view?.zoomStep(1.25f)
    }

    fun zoomOut() {
        view?.zoomStep(0.8f)
    }

    fun fitWidth() {
        view?.zoomToFit(pageIndex)
    }

    /**
     * Scrolls by [share] of the view's height; turns the page when the view
     * doesn't scroll. [share] negative scrolls up.
     */
    fun scrollByScreens(share: Float) {
        val v = view
        if (v == null || !v.scrollByPixels(v.height * share))
            turnPage(if (share > 0f) 1 else -1)
    }

    /** Scrolls by a fixed distance (60dp), turning the page when the view doesn't scroll. */
    fun scrollByLine(direction: Int) {
        val v = view
        // With density 2.75, a 60dp step is 165 pixels.
        val density = v?.resources?.displayMetrics?.density ?: 1f
        if (v == null || !v.scrollByPixels(60f * density * direction))
            turnPage(direction)
    }

    fun deselect() {
        clearSelection()
        clearHighlightSelection()
    }
}
