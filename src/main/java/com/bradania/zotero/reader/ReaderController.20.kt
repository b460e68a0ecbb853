package com.bradania.zotero.reader

import android.graphics.RectF
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.annotations.StructuralAnchor
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintId
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reading.guide.ReadingGuideFind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReaderController(
    private val scope: CoroutineScope,
    private val annotations: AnnotationDocModel,
    private val geometry: ReaderPageGeometry,
    private val anchoring: ReaderAnchoring,
    private val sync: ReaderAnnotationSync,
    private val guideFind: ReadingGuideFind,
    internal val conflicts: ReaderConflicts,
) : NotesFolderSync.Source {

    private var view: PdfPageView? = null
    private var document: OpenPdfDocument? = null

    /** A sticky note was dragged to a new spot. */
    private fun moveSticky(id: String, viewX: Float, viewY: Float) {
        // With no open document the marker is not redrawn either.
        val opened = document ?: return
        val pageIndex = pageAt(viewX, viewY) ?: run {
            // Dropped outside any page: redraw the overlay so the marker
            // returns to its stored spot.
            scope.launch { refreshHighlightOverlay() }
            return
        }
        // The action is refused: the move is dropped and the marker snaps back.
        if (!gate(GatedAction.MOVE_STICKY)) {
            scope.launch { refreshHighlightOverlay() }
            return
        }
        scope.launch {
            val point = geometry.pagePoint(opened, pageIndex, viewX, viewY)
            // Not persistent, or the drop point maps to no page coordinate: redraw so the marker
            // returns to its stored spot, and record no edit.
            if (!annotations.persistent || point == null) {
                refreshHighlightOverlay()
                return@launch
            }
            // The stored page number is one above the view's zero-based page index, so page 0 is
            // stored as 1.
            annotations.moveSticky(id, pageIndex + 1, point.x.toDouble(), point.y.toDouble())
            HintCenter.featureUsed(HintId.STICKY_MOVE)
            afterAnnotationEdit()
        }
    }

    /** Resolve the selected annotation's conflict, keeping the local copy when [keepLocal] is set. */
    fun resolveSelectedConflict(keepLocal: Boolean) {
        val id = selectedHighlightId ?: return
        if (selectedHighlightConflict == null) return
        // The id was captured above, so clearing the selection first still resolves the right
        // annotation.
        clearHighlightSelection()
        conflicts.resolve(listOf(id), keepLocal = keepLocal)
    }

    // ---- adding annotations -----------------------------------------------

    /** Add an annotation from gathered positions and return the id of the
     *  highlight it created, or null. The color comes from the reading guide,
     *  given [defaultColor]. */
    private suspend fun createAnnotation(
        type: String,
        positions: List<AnnotationPosition>,
        pageText: String,
        pageIndex: Int,
        rects: List<RectF>?,
        anchor: StructuralAnchor? = null,
        defaultColor: Triple<Int, Int, Int>? =
            if (type == "sticky_note") null else ReaderPalette.rgb(selectedPaletteIndex),
        fontSize: Double? = null,
    ): String? {
        // Resolve the anchor unless the caller supplied one.
        val resolvedAnchor = anchor ?: anchoring.anchorForNew(type, positions, pageText)
        // Snapshot the ids before adding, so the one new id afterwards identifies the highlight
        // this call created.
        val before = annotations.highlights.mapTo(HashSet(), StoredHighlight::id)
        annotations.add(
            type, positions, pageText, pageIndex, rects,
            guideFind.colorFor(type, defaultColor), fontSize, resolvedAnchor,
        )
        // Backfill anchors when none could be resolved for the new annotation.
        sync.backfillAnchors(resolvedAnchor == null)
        // If the add stored nothing new, this is null, the guide is not told, and null is
        // returned.
        val created = annotations.highlights.firstOrNull { it.id !in before }
        created?.let(guideFind::made)
        return created?.id
    }

    /** Select a newly created marker. */
    private fun selectCreated(id: String?) {
        if (id != null) {
            setSelectedHighlightId(id)
            view?.setSelectedHighlight(id)
        }
    }

    /** Common tail of every annotation edit. */
    private suspend fun afterAnnotationEdit() {
        refreshHighlightOverlay()
        // The overlay is always redrawn; sync runs only when allowed.
        if (canSync) syncAnnotations()
    }
}
