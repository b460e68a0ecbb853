package com.bradania.zotero.reader

import android.graphics.RectF
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.NoteStroke
import com.bradania.zotero.ink.StoredStroke
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReaderController(
    internal val annotations: AnnotationDocModel,
    private val ink: InkDocModel,
    private val edits: ReaderUndo,
    private val anchoring: ReaderAnchoring,
    private val scope: CoroutineScope,
) : NotesFolderSync.Source {

    companion object

    /** Add an area annotation on [pageIndex] from page coordinates (an image annotation when the
     *  armed area tool captures images). The rectangle is adjusted by [AreaHighlightEdit.areaRect]
     *  against the page bounds. Returns false when editing isn't allowed. */
    fun addReadingArea(pageIndex: Int, minX: Double, minY: Double, maxX: Double, maxY: Double): Boolean {
        // The gate is checked before any work, so a refused edit creates nothing and reports
        // false.
        if (!requirePaidEdit()) return false
        // The image kind applies only when the armed tool is an area tool that captures images;
        // any other armed tool, or none, makes a highlight.
        val kind = if ((armedTool as? ArmedTool.Area)?.image == true) "image" else "highlight"
        // RectF takes (left, top, right, bottom), so top holds maxY and bottom holds minY, the
        // same corner order as the position built below.
        val rect = RectF(minX.toFloat(), maxY.toFloat(), maxX.toFloat(), minY.toFloat())
        val pageRect = AreaHighlightEdit.areaRect(rect, pageBounds(pageIndex))
        // Keep the exact input coordinates when the rectangle wasn't adjusted.
        val position = if (pageRect == rect) AnnotationPosition(minX, maxY, maxX, minY, pageIndex + 1)
        else AnnotationPosition.fromPageRect(pageRect, pageIndex)
        scope.launch {
            // The rectangle list carries the adjusted rect, even when the position keeps the raw
            // input coordinates.
            createAnnotation(kind, listOf(position), null, pageIndex, listOf(pageRect))
            afterAnnotationEdit()
        }
        // True means the edit was accepted; the annotation is written later in the launched
        // coroutine.
        return true
    }

    var stickyEdit: Pair<String, String>? by mutableStateOf(null)
        private set

    /** Open the edit field for the selected note; this is the explicit
     *  "edit this annotation" entry point. */
    fun beginEditSelectedNote() {
        val id = selectedHighlightId ?: return
        openNoteEditor(id)
    }

    /** Open whatever editor fits the annotation: a sticky opens its floating
     *  panel, everything else the note edit field. */
    fun openNoteEditor(id: String) {
        if (kindOf(id) == "sticky_note") openStickyPanel(id)
        else beginEditNote(id)
    }

    var openStickyPanels: List<String> by mutableStateOf(emptyList())
        private set

    /** Open a floating edit panel for a sticky note (several can be open when
     *  the multi-open preference is on). */
    private fun openStickyPanel(id: String) {
        // Counted only when the panel isn't already open, so tapping an open sticky again logs
        // nothing.
        if (id !in openStickyPanels) Analytics.featureUsed(Analytics.Feature.STICKY_PANEL_OPENED, surface = Analytics.Surface.PDF)
        // An already-open id leaves the list and its order untouched; otherwise multi-open appends
        // and single-open replaces.
        openStickyPanels = when {
            id in openStickyPanels -> openStickyPanels
            AppPrefs.stickyPanelMultiOpen -> openStickyPanels + id
            else -> listOf(id)             // one at a time
        }
    }

    /** Close a sticky's panel. */
    fun closeStickyPanel(id: String) {
        openStickyPanels = openStickyPanels - id
        // Closing also clears any pending open-to-write state for that sticky.
        stickiesOpeningToWrite = stickiesOpeningToWrite - id
    }

    var stickiesOpeningToWrite: Set<String> by mutableStateOf(emptySet())
        private set

    // --- Handwriting on a sticky body -----------------------------------------
    // Strokes are stored per note in [InkDocModel], keyed by the sticky's id and remote key.

    /** True when per-note ink can be persisted. */
    val stickyInkAvailable: Boolean get() = ink.persistent

    /** The current handwriting on [id]'s body, to render beneath its panel and to erase against. */
    fun stickyStrokes(id: String): List<StoredStroke> {
        @Suppress("UNUSED_EXPRESSION") ink.revision          // re-read when handwriting changes
        val note = row(id) ?: return emptyList()
        return ink.noteStrokes(note.id, note.remoteKey)
    }

    /** ARGB for the color currently armed for ink, so the sticky pen matches the page pen. */
    val stickyPenArgb: Int get() = ReaderPalette.argbOf(ReaderPalette.penRgb(selectedPaletteIndex))

    /** Gate a handwriting gesture on a sticky's body. Returns false when the action isn't allowed. */
    fun beginStickyHandwriting(): Boolean = gate(GatedAction.EDIT_STICKY)

    /** Commit one sticky write — additions and/or erased strokes. Returns whether anything was
     *  written (and so whether the caller should sync). */
    suspend fun writeStickyInk(id: String, added: List<NoteStroke>, erased: Set<String>): Boolean {
        // A missing row reports false, so the caller skips syncing.
        val note = row(id) ?: return false
        return ink.writeNote(note.id, note.remoteKey, added, erased)
    }

    /** Event per handwriting session, not per committed stroke. */
    fun stickyHandwritingUsed() {
        Analytics.featureUsed(Analytics.Feature.STICKY_HANDWRITING, surface = Analytics.Surface.PDF)
    }

    /** End of a sticky handwriting session: one sync if anything was written. */
    fun stickyHandwritingDone(wrote: Boolean) {
        // Several strokes in a session lead to at most one sync, and none when nothing was
        // written.
        if (wrote && canSync) syncAnnotations()
    }

    /** Persist an edited sticky: its text and its color together. Only a change is written:
     *  blank or unchanged text is left alone, as is the color when no palette entry is given.
     *  One undoable group. */
    fun saveStickyPanel(id: String, text: String, paletteIndex: Int?) {
        val row = row(id) ?: return
        // A null stored text counts as "", so whitespace-only input never replaces it.
        val newText = text.takeIf { it.isNotBlank() && it != (row.text ?: "") }
        val newColor = ReaderPalette.rgb(paletteIndex)
        // A no-op save returns before the gate, so nothing is prompted or logged when there is no
        // change.
        if (newText == null && newColor == null) return
        if (!gate(GatedAction.EDIT_STICKY)) return
        scope.launch {
            // Text and color go in one group, so a single undo reverts both.
            edits.grouped { annotations.editSticky(id, newText, newColor) }
            afterAnnotationEdit()
        }
    }

    /** A tappable body page link scrolls to [pageNumber] (1-indexed). */
    fun openPageLink(pageNumber: Int) = goToPage(pageNumber - 1)

    private fun beginEditNote(id: String) {
        val row = row(id) ?: return
        // The editor is seeded with the markup text when the body lives there, otherwise with the
        // comment; a null body becomes "".
        stickyEdit = row.id to (if (row.bodyInText) row.text else row.comment).orEmpty()
    }

    /** The selected annotation's body is the markup text rather than a
     *  separate comment. */
    val selectedHighlightBodyInText: Boolean
        get() = selectedRow?.bodyInText ?: false

    /** The canonical kind of an annotation (`sticky_note`, `highlight`, …), or null when gone. */
    fun kindOf(id: String): String? = row(id)?.kind

    /** Look up an annotation row by its id. */
    private fun row(id: String): StoredHighlight? = annotations.highlights.firstOrNull { it.id == id }

    private val selectedRow: StoredHighlight? get() = selectedHighlightId?.let { row(it) }

    /** Commit reading markups (e.g. underline / strikethrough) from a text selection: one
     *  annotation per markup, placed on the first page it spans. */
    fun addReadingMarkups(kind: String, markups: List<ReadingMarkup>) {
        // An empty list returns before the gate, so no paid-edit check runs for nothing.
        if (markups.isEmpty() || !requirePaidEdit()) return
        // afterAnnotationEdit runs once after all markups, not per markup.
        scope.launch { writeReadingMarkups(kind, markups); afterAnnotationEdit() }
    }

    private suspend fun writeReadingMarkups(kind: String, markups: List<ReadingMarkup>) {
        // A markup with no page entries is skipped; only its first page's rects are used, and an
        // anchor is made only when both block id and range are present.
        markups.forEach { markup ->
            val (page, rects) = markup.rectsByPage.entries.firstOrNull() ?: return@forEach
            val anchor = if (markup.sourceBlockId != null && markup.blockRange != null) {
                anchoring.anchorForSelection(markup.sourceBlockId, markup.blockRange)
            } else null
            createAnnotation(kind, markup.positions, markup.text, page, rects, anchor)
        }
    }
}
