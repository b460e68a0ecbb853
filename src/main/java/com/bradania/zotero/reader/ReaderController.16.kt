package com.bradania.zotero.reader

import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintId
import com.bradania.zotero.pdf.OpenPdfDocument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReaderController(
    private val scope: CoroutineScope,
    internal val annotations: AnnotationDocModel,
    private val geometry: ReaderPageGeometry,
) : NotesFolderSync.Source {

    private var document: OpenPdfDocument? = null

    private val position = ReaderPositionTracker(scope)

    /**
     * Resolves the tapped view point to a page point and opens a point draft
     * of the given kind there. Taps off any page are ignored.
     */
    private fun placeAt(kind: ArmedTool.PlaceKind, viewX: Float, viewY: Float) {
        val doc = document ?: return
        val pageIndex = pageAt(viewX, viewY) ?: return
        scope.launch {
            // The draft appears only after the page point resolves. A null point leaves no draft.
            val point = geometry.pagePoint(doc, pageIndex, viewX, viewY) ?: return@launch
            pointDraft = PagePointDraft(kind, pageIndex, point.x.toDouble(), point.y.toDouble())
        }
    }

    /** Discards the pending point draft without creating anything. */
    fun cancelPointDraft() {
        pointDraft = null
    }

    /**
     * Commits the pending point draft: a sticky note (empty unless [text] is
     * given, skipped when blank and not [toWriteByHand]) or a free text with
     * the trimmed [text] as body, which needs a paid edit.
     */
    fun confirmPointDraft(text: String, toWriteByHand: Boolean = false) {
        val draft = pointDraft ?: return
        // The draft is cleared before any check, so a blank sticky, an empty free text or a denied
        // paid edit still discards it.
        pointDraft = null
        when (draft.kind) {
            ArmedTool.PlaceKind.STICKY -> {
                // A blank sticky is kept only when it is opened for handwriting. Its body is then
                // stored as an empty string.
                if (text.isBlank() && !toWriteByHand) return
                scope.launch {
                    val id = createAnnotation(
                        "sticky_note", listOf(draft.position), text.ifBlank { null } ?: "",
                        draft.pageIndex, listOf(draft.pointRect),
                    )
                    HintCenter.featureUsed(HintId.READER_BASICS)
                    if (toWriteByHand && id != null && stickyInkAvailable) {
                        // Open the new sticky straight for handwriting.
                        stickiesOpeningToWrite += id
                        openStickyPanel(id)
                    } else {
                        HintCenter.offer(HintId.STICKY_MOVE)
                    }
                    afterAnnotationEdit()
                }
            }
            ArmedTool.PlaceKind.FREE_TEXT -> {
                val body = text.trim()
                if (body.isEmpty()) return
                // The empty check comes first, so blank input never triggers the paid-edit prompt.
                if (!requirePaidEdit()) return
                scope.launch {
                    val id = createAnnotation(
                        "text", listOf(draft.position), body,
                        draft.pageIndex, listOf(draft.pointRect), fontSize = 14.0,
                    )
                    // Repaint first so the new free text exists before it is selected.
                    refreshHighlightOverlay()
                    selectCreated(id)
                    if (canSync) syncAnnotations()
                }
            }
        }
    }

    /**
     * The selected free text's rotation in degrees (0 when unset), or null
     * when the selection is not a free text.
     */
    val selectedFreeTextRotation: Double?
        get() = selectedRow?.takeIf { it.kind == "text" }?.let { it.rotation ?: 0.0 }

    /** Rotates the selected free text by [delta] degrees. */
    fun rotateSelectedFreeText(delta: Double) {
        // Unset rotation counts as 0, so the first rotation by 15 gives 15.
        val rotation = selectedFreeTextRotation ?: return
        setSelectedFreeTextRotation(rotation + delta)
    }

    /** Sets the selected free text's absolute rotation in degrees. */
    fun setSelectedFreeTextRotation(degrees: Double) {
        val id = selectedHighlightId ?: return
        // Checked before the gate so that a selection that is not a free text never reaches the
        // paid prompt.
        selectedFreeTextRotation ?: return
        if (!gate(GatedAction.ROTATE_FREE_TEXT)) return
        scope.launch {
            // Positions are passed as null, so only the rotation changes.
            annotations.updateGeometry(id, null, FreeTextRotation.normalizeDegrees(degrees))
            afterAnnotationEdit()
        }
    }

    /**
     * Shifts a free text's first page rect by the view delta converted to
     * page space. When the move can't be applied or is denied, the overlay
     * is repainted instead.
     */
    private fun moveFreeText(id: String, dxView: Float, dyView: Float) {
        val row = row(id)?.takeIf { it.kind == "text" }
        val rect = row?.pageRects?.firstOrNull()
        val delta = row?.let { geometry.pageVector(it.pageIndex, dxView, dyView) }
        // Repainting shows the stored geometry again in place of the dragged position.
        if (row == null || rect == null || delta == null) {
            scope.launch { refreshHighlightOverlay() }
            return
        }
        if (!gate(GatedAction.MOVE_FREE_TEXT)) {
            scope.launch { refreshHighlightOverlay() }
            return
        }
        // Corners are reordered so left < right and top > bottom whatever the stored order. The
        // page number is 1-based. For example, a rect with left 100, right 50, top 200, bottom 300
        // and a delta of (10, -5) becomes (60, 295, 110, 195).
        val moved = AnnotationPosition(
            minOf(rect.left, rect.right) + delta.x,
            maxOf(rect.top, rect.bottom) + delta.y,
            maxOf(rect.left, rect.right) + delta.x,
            minOf(rect.top, rect.bottom) + delta.y,
            row.pageIndex + 1,
        )
        scope.launch {
            annotations.updateGeometry(id, listOf(moved))
            afterAnnotationEdit()
        }
    }

    /** Drop a sticky note at page coordinates from any origin. */
    fun placeReadingSticky(pageIndex: Int, pageX: Double, pageY: Double) {
        if (armedTool is ArmedTool.Place) disarm()
        pointDraft = PagePointDraft(ArmedTool.PlaceKind.STICKY, pageIndex, pageX, pageY)
    }
}
