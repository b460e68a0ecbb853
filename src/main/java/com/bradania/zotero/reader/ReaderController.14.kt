package com.bradania.zotero.reader

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.R
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reading.guide.ReadingGuideFind
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReaderController : NotesFolderSync.Source {
    private var document: OpenPdfDocument? = null
    private var appContext: Context? = null
    private lateinit var scope: CoroutineScope

    // The current annotations of the open document.
    internal val annotations = AnnotationDocModel()

    private lateinit var position: ReaderPositionTracker

    // Page geometry used to convert view coordinates to page coordinates.
    private lateinit var geometry: ReaderPageGeometry

    // The undo stack annotation writes are grouped into.
    private lateinit var edits: ReaderUndo

    // Index of the chosen pen colour in the reader palette.
    var selectedPaletteIndex by mutableStateOf<Int?>(null)
        private set

    private lateinit var guideFind: ReadingGuideFind

    companion object

    /**
     * Decides what a repeated highlight/underline over already marked text does:
     * remove the existing mark, recolor it, report it as already marked, or create a new one.
     */
    private suspend fun answerRepeatedMarkup(
        kind: String,
        positions: List<AnnotationPosition>,
    ): MarkupRepeat.Decision {
        val rec = MarkupRepeat.colorInHand(kind, ReaderPalette.rgb(selectedPaletteIndex))
        val decision = MarkupRepeat.decide(
            edits = positions,
            colorInHand = MarkupRepeat.rgb(rec),
            marks = MarkupRepeat.marks(kind, visibleAnnotationRows),
        )
        // Under the reading guide, both Remove and Recolor become a recolor, so a repeated mark is
        // never deleted here.
        if (guideFind.takesExisting(kind) &&
            (decision is MarkupRepeat.Decision.Remove || decision is MarkupRepeat.Decision.Recolor)
        ) {
            // With the reading guide, a repeated mark always recolors the existing one.
            val ids = if (decision is MarkupRepeat.Decision.Remove) decision.ids
            else (decision as MarkupRepeat.Decision.Recolor).ids
            // Uses the pen colour when the guide gives no colour for this kind.
            val becomes = guideFind.colorFor(kind, rec) ?: rec
            edits.grouped {
                annotations.recolor(ids, becomes)
            }
            // Only the first recolored id is passed to the guide, and only if it is found among
            // the highlights.
            annotations.highlights.firstOrNull { it.id == ids.first() }
                ?.let { guideFind.made(it) }
            // Reports Recolor even when the decision was Remove, so the caller sees the mark as
            // kept.
            return MarkupRepeat.Decision.Recolor(ids)
        }
        when (decision) {
            is MarkupRepeat.Decision.Remove -> {
                // A removed mark must not stay selected or keep its sticky panel open.
                if (decision.ids.contains(selectedHighlightId)) clearHighlightSelection()
                decision.ids.forEach(::closeStickyPanel)
                // Grouping makes a multi-mark removal a single undo step.
                edits.grouped {
                    annotations.remove(decision.ids)
                }
                // Without a context the removal still happens; only the notice is skipped.
                appContext?.let {
                    val what = it.getString(
                        if (kind == "underline") R.string.reader_underline else R.string.reader_highlight
                    )
                    showNotice(it.getString(R.string.reader_markup_removed, what))
                }
            }
            is MarkupRepeat.Decision.Recolor ->
                edits.grouped {
                    annotations.recolor(decision.ids, rec)
                }
            MarkupRepeat.Decision.AlreadyMarked -> appContext?.let {
                showNotice(it.getString(R.string.reader_markup_already))
            }
            // Nothing is changed here; the returned Create tells the caller to make a new mark.
            MarkupRepeat.Decision.Create -> Unit
        }
        return decision
    }

    fun selectPalette(index: Int) {
        selectedPaletteIndex = index
        // The chosen index is saved to preferences before the live pen is updated.
        AppPrefs.updatePenPaletteIndex(index)
        applyLivePen()
    }

    fun setSelectedAnnotationColor(index: Int) {
        // A local copy keeps the id fixed for the null check and the call.
        val selectedHighlightId = selectedHighlightId
        if (selectedHighlightId != null) {
            setAnnotationColor(selectedHighlightId, index)
        }
    }

    /** Creates an area annotation of [kind] over the page region under [viewRect]. */
    private fun createAreaHighlight(viewRect: Rect, kind: String = "highlight") {
        if (!requirePaidEdit()) return
        val doc = document ?: return
        // The page is picked by the rectangle's centre, and both corners are converted against
        // that one page.
        val page = pageAt(viewRect.exactCenterX(), viewRect.exactCenterY()) ?: return
        scope.launch {
            val topLeft = geometry.pagePoint(doc, page, viewRect.left.toFloat(), viewRect.top.toFloat())
            val bottomRight = geometry.pagePoint(doc, page, viewRect.right.toFloat(), viewRect.bottom.toFloat())
            // If either corner cannot be mapped to the page, nothing is created.
            if (topLeft == null || bottomRight == null) return@launch
            val rect = AreaHighlightEdit.areaRect(
                RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y),
                pageBounds(page),
            )
            val position = AnnotationPosition.fromPageRect(rect, page)
            val id = createAnnotation(kind, listOf(position), null, page, listOf(rect))
            refreshHighlightOverlay()
            selectCreated(id)
            // Syncing runs only when it is allowed; otherwise the annotation stays local.
            if (canSync) {
                syncAnnotations()
            }
        }
    }
}
