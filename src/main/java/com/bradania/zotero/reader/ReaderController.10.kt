package com.bradania.zotero.reader

import android.graphics.Rect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.pdf.OpenPdfDocument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Holds the reader's text selection and highlight selection, and turns the page view's gestures
// into selections and annotations.
internal class ReaderController(
    private val scope: CoroutineScope,
    private val geometry: ReaderPageGeometry,
    /**
     * Turns finished strokes into handwriting annotations and erases where asked - see [ReaderInk].
     */
    private val handwriting: ReaderInk,
) : NotesFolderSync.Source {
    private var document: OpenPdfDocument? = null
    private var selectionJob: Job? = null
    private var view: PdfPageView? = null

    // the current text selection, which may span neighbouring pages
    var selection: ActiveSelection? by mutableStateOf(null)
        private set
    var selectedHighlightId: String? by mutableStateOf(null)
        private set

    // Selects the word under the point; a tap on blank page drafts a sticky note instead.
    private fun beginSelection(viewX: Float, viewY: Float) {
        val doc = document ?: return
        val page = pageAt(viewX,viewY) ?: return
        // A newer gesture supersedes any pending lookup, so a slower result from an earlier tap
        // can never overwrite this one.
        selectionJob?.cancel()
        selectionJob = scope.launch {
            val point = geometry.pagePoint(doc,page,viewX,viewY) ?: return@launch
            val index = doc.charIndexAt(page,point)
            // A negative index means no character lies under the point.
            if (index < 0) {
                // A tap on blank page is a request for a sticky note at the tapped point.
                if (requirePaidEdit()) setPointDraft(PagePointDraft(kind = ArmedTool.PlaceKind.STICKY,page = page,pageX = point.x,pageY = point.y,),)
                return@launch
            }
            // When no word covers the character, the selection is left as it was.
            val range = doc.wordRangeAt(page,index,) ?: return@launch
            applySelection(
                doc,
                TextPoint(page,range.first,),
                TextPoint(page,range.last,),
            )
        }
    }

    // An armed markup hint annotates the selection as soon as it settles.
    private fun selectionSettled() {
        // The hint fires once: it is read, then disarmed before annotating, so a later settle with
        // the same selection adds nothing.
        val kind = markupHint ?: return
        if (selection == null) return
        disarm()
        annotateSelection(kind)
    }

    private fun extendSelection(viewX: Float, viewY: Float, movingStart: Boolean) {
        val doc = document ?: return
        val current = selection ?: return
        val knownFree = if (movingStart) current.end else current.start
        val stationaryPage = if (movingStart) current.start.page else current.end.page
        val pinnedPage = knownFree.page
        // the moving end may only cross to a page next to the fixed end
        val page = pageAt(viewX,viewY)?.takeIf {
                kotlin.math.abs(it - pinnedPage) <= 1
            } ?: stationaryPage
        // This check comes before cancelling, so a drag onto a page without a viewport leaves the
        // earlier lookup running.
        viewportFor(page) ?: return
        selectionJob?.cancel()
        selectionJob = scope.launch {
            val point = geometry.pagePoint(doc,page,viewX,viewY) ?: return@launch
            // Unlike the initial tap, a tolerance is passed so a handle dragged slightly off the
            // glyphs still lands on a character.
            val index = doc.charIndexAt(page,point,tolerance = 14.0,)
            if (index < 0) return@launch
            val next = CrossPageSelection.extend(
                current.start,
                current.end,
                TextPoint(page,index,),
                movingStart,) ?: return@launch
            applySelection(doc,next.first,next.second,)
        }
    }

    // Handlers behind the page view's callbacks.
    private fun clearSelection() {
        selection = null
    }

    private fun onSelectionSettled() = selectionSettled()

    private fun onHighlightSelected(view: PdfPageView, id: String?) { selectedHighlightId = id; view.setSelectedHighlight(id,); if (id != null && kindOf(id) == "sticky_note") openStickyPanel(id) }
    private fun onStickyMoved(id: String, viewX: Float, viewY: Float) = moveSticky(id,viewX,viewY,)
    private fun onAreaEdited(id: String, left: Float, top: Float, right: Float, bottom: Float) = editAreaGeometry(id, left, top, right, bottom,)
    private fun onHandwritingStroke(samples: List<PdfPageView.InkSample>) = handwriting.finishStroke(samples)
    private fun onMarkerStroke(samples: List<PdfPageView.InkSample>) = finishMarkerStroke(samples)
    private fun onEraseAt(viewX: Float, viewY: Float) = handwriting.eraseAt(viewX,viewY,)
    private fun onLongPress(viewX: Float, viewY: Float) = handwriting.longPress(viewX,viewY,)
    // the kind is read from the armed tool before it is disarmed
    private fun onAreaRectSelected(viewRect: Rect) { val tool = armedTool
            val kind = if (tool is ArmedTool.Area && tool.image) "image" else "highlight"
            disarm(); createAreaHighlight(viewRect, kind,) }

    /**
     * Any armed tool other than free-text placement places a sticky note here.
     */
    private fun onPlaceTapped(viewX: Float, viewY: Float) { val wasFreeText = armedTool == ArmedTool.Place(ArmedTool.PlaceKind.FREE_TEXT)
            disarm(); placeAt(kind = if (wasFreeText) ArmedTool.PlaceKind.FREE_TEXT else ArmedTool.PlaceKind.STICKY, viewX,viewY,) }

    private fun onFreeTextMoved(id: String, dx: Float, dy: Float) = moveFreeText(id,dx,dy,)

    private fun clearHighlightSelection() {
        selectedHighlightId = null
        view?.setSelectedHighlight(null)
    }

    fun deleteSelectedHighlight() {
        // Does nothing when no highlight is selected.
        selectedHighlightId?.let { id -> deleteAnnotation(id,); }
    }

    fun getSelectedHighlightText(): String? { return selectedRow?.displayText }
    fun getSelectedHighlightConflict(): String? { return selectedRow?.conflictKind }
}
