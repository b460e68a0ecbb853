package com.bradania.zotero.reader

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Size
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.pdf.DocViewport
import com.bradania.zotero.pdf.PdfViewport
import com.bradania.zotero.pdf.ScrollMode
import com.bradania.zotero.reading.ReadingBookmarkStore
import com.bradania.zotero.zotero.ZoteroSyncContext
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReaderController(
    descriptor: ParcelFileDescriptor,
    /** the PDF on disk; null for documents opened without a file */
    private val pdfFile: File? = null,
    /** the document's Zotero identity; null for documents that aren't synced */
    private val syncContext: ZoteroSyncContext? = null,
    /** a 0-based page to open on, or -1 when none was requested */
    startPage: Int = -1,
    /** the paper this PDF belongs to; null for a plain PDF */
    val paper: OpenPaper? = null,
    /** application context, used to re-index handwriting when ink changes; may be null */
    private val appContext: Context? = null,
    val mirror: Boolean = false,
) : NotesFolderSync.Source {
    enum class HideOption {
        MARKUP,
        STICKY,
        INK,
    }

    private var renderJob: Job? = null
    private var view: PdfPageView? = null
    /**
     * These lateinit fields throw UninitializedPropertyAccessException if read before they are
     * assigned, and the public properties below read through them.
     */
    private lateinit var scope: CoroutineScope
    private lateinit var pageCountState: MutableIntState
    internal lateinit var bottomDock: BottomDock
    private lateinit var pageIndexState: MutableIntState
    private lateinit var errorState: MutableState<String?>

    /** backing state for [scrollMode] */
    private lateinit var scrollModeState: MutableState<ScrollMode>
    private var pageSizes: List<Size>? = null
    private lateinit var pages: ReaderPageRenderer
    internal lateinit var annotations: AnnotationDocModel
    internal lateinit var ink: InkDocModel
    private lateinit var geometry: ReaderPageGeometry

    /** backing state for [hidden] */
    private lateinit var hiddenState: MutableState<Set<HideOption>>

    /** the shared undo/redo history */
    private lateinit var edits: ReaderUndo
    private lateinit var sync: ReaderAnnotationSync
    private var readingBookmarkStore: ReadingBookmarkStore? = null
    private var bookmarkStore: BookmarkStore? = null
    private lateinit var find: ReaderFindModel
    private lateinit var handwriting: ReaderInk

    /**
     * current rendered page count
     */
    var pageCount: Int
        get() = pageCountState.intValue
        private set(value) { pageCountState.intValue = value }

    /**
     * current zero-based page index
     */
    var pageIndex: Int
        get() = pageIndexState.intValue
        private set(value) { pageIndexState.intValue = value }

    /**
     * null if the document opened cleanly, else a user-facing message
     */
    var error: String?
        get() = errorState.value
        private set(value) { errorState.value = value }

    /**
     * the current scroll direction
     */
    var scrollMode: ScrollMode
        get() = scrollModeState.value
        private set(value) { scrollModeState.value = value }

    /**
     * the annotation layers the page currently hides; empty when everything is shown
     */
    var hidden: Set<HideOption>
        get() = hiddenState.value
        private set(value) { hiddenState.value = value }

    /** true when the page view is zoomed in */
    val pageIsZoomed: Boolean get() = view?.isZoomed == true

    /**
     * switch the scroll direction and re-show the current page on the new axis; picking the
     * current mode again does nothing
     */
    fun selectScrollMode(mode: ScrollMode) {
        // Re-picking the current mode returns early so the page is not re-shown.
        if (mode == scrollMode) return
        scrollMode = mode
        // The same page index is shown again so the reader stays in place after the axis changes.
        showPage(pageIndex)
    }

    /**
     * the synced attachment's key, or null when the document is not synced
     */
    internal val inkDocumentId: String? get() = syncContext?.attachmentKey

    /** true when annotation sync is enabled for this document */
    val canSync: Boolean get() = sync.enabled
    private val lastViewport: DocViewport? get() = geometry.viewport

    private fun viewportFor(i: Int): PdfViewport? = geometry.viewportFor(i)

    /**
     * the page under a view point, or null when there is none
     */
    private fun pageAt(viewX: Float, viewY: Float): Int? = geometry.pageAt(viewX, viewY)

    /**
     * indices of the pages currently in view
     */
    private fun visiblePages(): List<Int> = geometry.visiblePages()

    /** true when the ink layer is hidden */
    private val hideInk: Boolean get() = hidden.contains(HideOption.INK)

    /** sticky notes and text annotations follow STICKY; every other kind follows MARKUP */
    private fun isHidden(kind: String): Boolean =
        if (kind == "sticky_note" || kind == "text") hidden.contains(HideOption.STICKY)
        else hidden.contains(HideOption.MARKUP)

    /** un-hide markup and redraw the highlight overlay */
    internal fun showMarkup() {
        // Nothing is redrawn when markup is already shown.
        if (HideOption.MARKUP !in hidden) return
        hidden = hidden - HideOption.MARKUP
        scope.launch { refreshHighlightOverlay() }
    }

    /**
     * if anything is hidden, show everything; otherwise hide the given kinds. Both overlays are redrawn afterwards.
     */
    fun toggleHidden(kinds: Set<HideOption>) {
        // Any hidden layer means everything is shown again and the passed kinds are ignored, so
        // with INK already hidden, asking to hide MARKUP only reveals INK.
        hidden = if (hidden.isNotEmpty()) emptySet() else kinds
        // The selection is cleared because the selected highlight may now be hidden.
        clearHighlightSelection()
        // Both overlays are redrawn because the change can touch markup, sticky notes and ink
        // together.
        scope.launch {
            refreshHighlightOverlay()
            refreshInkOverlay()
        }
    }

    /** whether the shared edit history can step back or forward */
    val canUndo get() = edits.canUndo
    val canRedo get() = edits.canRedo

    /** undo the most recent edit */
    fun undo() = scope.launch { edits.undo() }

    /**
     * Redo steps forward in the same shared history as undo and returns the launched Job.
     */
    fun redo() = scope.launch { edits.redo() }

    /** re-read annotations, ink and bookmarks from their sidecars, redraw, then publish and sync */
    private fun reloadFromSidecars() {
        // Order matters: marks load before the overlays repaint, and the notes folder and sync see
        // only the reloaded data.
        scope.launch {
            annotations.load()
            ink.load()
            // A store that is null is skipped, so its list keeps its current contents.
            bookmarkStore?.let { setBookmarks(it.load()) }
            readingBookmarkStore?.let { setReadingBookmarks(it.load()) }
            // repaint both overlays with the reloaded marks
            refreshHighlightOverlay()
            refreshInkOverlay()
            setAnnotationHistory(annotations.history)
            NotesFolderSync.capture(this@ReaderController)
            // Sync runs last, only when enabled for this document.
            if (canSync) syncAnnotations()
        }
    }

    /**
     * leave reader focus: a transient armed tool is disarmed, the stroke menu dismissed and find closed
     */
    fun leaveFocus() {
        // Only a transient tool is disarmed; a tool armed on purpose stays armed.
        armedTool?.let { if (it.transient) disarm() }
        handwriting.dismissStrokeMenu()
        find.close()
    }

    /**
     * stop rendering, clear and drop the view, and release the displayed pages
     */
    fun detach() {
        // Rendering is cancelled first so a pending render cannot draw into the view after it is
        // cleared.
        renderJob?.cancel()
        view?.clearAll()
        // With the view dropped, pageIsZoomed reads false until a view is set again.
        view = null
        pages.releaseDisplayed()
    }
}
