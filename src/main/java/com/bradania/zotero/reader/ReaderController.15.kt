package com.bradania.zotero.reader

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ReaderController(
    prefs: SharedPreferences,
    annotationDao: AnnotationDao,
    pdfRectMapper: PdfRectMapper,
    modification: AnnotationModification,
    documentIdentity: DocumentIdentity,
) : NotesFolderSync.Source {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val annotations = AnnotationDocModel(
        documentId = ::documentId, dao = annotationDao, pdfRectMapper = pdfRectMapper,
        modification = modification, getDocument = { document },
        log = ::log, loadDocumentAnnotations = ::loadDocumentAnnotations, scope = scope,
    )
    private val position = ReaderPositionTracker(
        prefs = prefs, documentId = ::documentId, scope = scope,
        viewOf = { view }, lastViewportOf = { lastViewport }, getDocument = { document },
    )
    private val geometry = ReaderPageGeometry(
        getView = { view }, getDocument = { document },
        storedHighlights = { annotations.storedHighlights.value.values },
        pageSizeOf = { document?.pageSizePt(it) },
    )

    private var view: PdfPageView? = null

    // The open document.
    private var document: OpenPdfDocument? = null

    internal val handwriting = ReaderInk(
        prefs = prefs, document = documentIdentity, scope = scope, modification = modification,
        getView = { view },
        inkDocumentId = { inkDocumentId },
        penRgb = { ReaderPalette.penRgb(selectedPaletteIndex) },
        hideInk = { hideInk },
        onInkDisabled = { if (armedTool?.inks == true) disarm() },
        onPenChanged = { applyLivePen() },
        onInkStarted = {
            clearSelection()
            clearHighlightSelection()
        },
        onInkSaved = { if (canSync) HintCenter.offer(HintId.HANDWRITING_SYNC) },
        log = ::log,
        afterAnnotationEdit = ::afterAnnotationEdit,
        requirePaidEdit = ::requirePaidEdit,
    )
    var highlightPenOutcome: TextCaptureOutcome? by mutableStateOf(null)
        private set
    private val textUnderStroke = TextUnderStroke(
        prefs = prefs, getDocument = { document }, scope = scope,
    )
    private var previousInkTool: Boolean? = null

    private fun getMarkerRgb(): Triple<Int, Int, Int> = ReaderPalette.markerRgb(selectedPaletteIndex)

    var pointDraft: PagePointDraft? by mutableStateOf(null)
        private set

    private fun editAreaGeometry(id: String, left: Float, top: Float, right: Float, bottom: Float) {
        // Maps the edited view rect to page space; min/max keep the corners ordered.
        val pageIndex = row(id)?.pageIndex ?: pageAt((left + right) / 2f, (top + bottom) / 2f)
        val toPage = pageIndex?.let { geometry.viewToPage(it) }
        if (pageIndex == null || toPage == null) {
            scope.launch { refreshHighlightOverlay() } // restore the overlay
            return
        }
        if (!gate(GatedAction.EDIT_AREA)) {
            // The view has already moved the rect, so a refused edit also redraws the overlay to
            // put it back.
            scope.launch { refreshHighlightOverlay() }
            return
        }
        val pts = floatArrayOf(left, top, right, bottom)
        toPage.mapPoints(pts)
        // Top takes the larger y and bottom the smaller, so the position's page index is pageIndex
        // + 1.
        val position = AnnotationPosition(
            minOf(pts[0], pts[2]), maxOf(pts[1], pts[3]),
            maxOf(pts[0], pts[2]), minOf(pts[1], pts[3]), pageIndex + 1,
        )
        scope.launch {
            annotations.updateGeometry(id, listOf(position))
            afterAnnotationEdit()
        }
    }
    private fun refreshInkOverlay() { handwriting.refreshOverlay() }

    /** Applies the pen's stylus-only policy through the view. */
    fun applyStylusOnly(value: Boolean) { view?.setStylusOnlyInk(value) }

    /** Applies the e-ink optimized switch: fling is off while it is on. */
    fun applyEinkOptimized(value: Boolean) { view?.setFlingEnabled(!value) }

    /** Stylus button pressed: arms the tool the configured button action points to. */
    private fun onStylusButton() {
        val stylusButtonAction: StylusButtonAction = AppPrefs.stylusButtonAction
        val next = ArmedTool.stylusButtonTarget(
            setting = stylusButtonAction,
            current = armedTool,
            inkingArmed = handwriting.enabled,
            previousInking = previousInkTool,
        ) ?: return // nothing to arm
        when (stylusButtonAction) {
            StylusButtonAction.TOGGLE_ERASER -> Analytics.pencilGesture(Analytics.PencilGesture.ERASER)
            // Remember the pen mode so the button can switch back.
            StylusButtonAction.PREVIOUS_TOOL -> {
                Analytics.pencilGesture(Analytics.PencilGesture.PREVIOUS)
                // Assigned before arm(next), so it keeps the mode in force before the switch.
                previousInkTool = penMode
            }
            StylusButtonAction.NONE -> Unit
        }
        arm(next)
    }

    private fun finishMarkerStroke(samples: List<PdfPageView.InkSample>) {
        if (!requirePaidEdit()) { highlightPenOutcome = TextCaptureOutcome.NOT_ENTITLED; return }
        // samples must not be empty, since first() throws on an empty list. The first sample alone
        // picks the page, and the whole stroke is mapped with that page's transform.
        val pageIndex = pageAt(samples.first().x, samples.first().y) ?: return
        val toPage = geometry.viewToPage(pageIndex) ?: return
        // Interleaves the samples as x0, y0, x1, y1, so three samples give six floats, which
        // mapPoints converts in place.
        val points = FloatArray(samples.size * 2) { index ->
            samples[index / 2].let { if (index % 2 == 0) it.x else it.y }
        }
        toPage.mapPoints(points)
        val stroke = HighlightPenStroke.of(points) ?: return
        scope.launch {
            val capture = textUnderStroke.capture(pageIndex, listOf(stroke))
            if (capture == null) { // no text under the stroke
                // While OCR is still running, an empty capture reports RECOGNIZING rather than
                // NO_SELECTION.
                highlightPenOutcome =
                    if (ocr.recognizing) TextCaptureOutcome.RECOGNIZING else TextCaptureOutcome.NO_SELECTION
                return@launch
            }
            val id = createAnnotation(
                "highlight",
                capture.pageRects.map { rect -> AnnotationPosition.fromPageRect(rect, pageIndex) },
                capture.text,
                pageIndex,
                capture.pageRects,
                rgb = getMarkerRgb(),
            )
            highlightPenOutcome = if (id != null) TextCaptureOutcome.CREATED else TextCaptureOutcome.FAILED
            // Runs whether or not the annotation was created.
            afterAnnotationEdit()
        }
    }

    fun finishReadingMarkerStroke(markups: List<ReadingMarkup>) {
        // Entitlement is checked before emptiness, so an unentitled call with no markups reports
        // NOT_ENTITLED.
        if (!requirePaidEdit()) { highlightPenOutcome = TextCaptureOutcome.NOT_ENTITLED; return }
        if (markups.isEmpty()) {
            highlightPenOutcome = TextCaptureOutcome.NO_SELECTION
            return
        }
        addReadingMarkups("highlight", markups)
        // Set straight after addReadingMarkups, without waiting on any result from it.
        highlightPenOutcome = TextCaptureOutcome.CREATED
    }

    /** Applies the live-stroke preview: the marker's tint and width, or the pen's. */
    private fun applyLivePen() {
        // Before any viewport is known the preview assumes scale 2.
        val scale = lastViewport?.scale ?: 2f
        if (highlightPenArmed) {
            // Keeps the marker's RGB but forces alpha 0x59 (89 of 255, about 35%), so the live
            // stroke is see-through whatever alpha argbOf returns.
            val argb = (ReaderPalette.argbOf(getMarkerRgb()) and 0x00FFFFFF) or 0x59000000
            // The marker preview is 20 units times the scale, e.g. 40 px at scale 2. Its hover
            // ring gets half the width, while the pen's ring below gets twice it.
            val widthPx = scale * 20f
            view?.setLivePenColor(argb, widthPx)
            view?.setHoverRing(widthPx / 2f, ReaderPalette.argbOf(getMarkerRgb()))
        } else {
            val argb = ReaderPalette.argbOf(ReaderPalette.penRgb(selectedPaletteIndex))
            val widthPx = handwriting.penWidthPt * scale
            view?.setLivePenColor(argb, widthPx)
            view?.setHoverRing(widthPx * 2f, argb)
        }
    }

    companion object
}
