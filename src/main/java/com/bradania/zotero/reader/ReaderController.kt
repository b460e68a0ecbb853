package com.bradania.zotero.reader

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Rect
import android.graphics.RectF
import android.os.ParcelFileDescriptor
import android.util.Size
import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.bradania.zotero.R
import com.bradania.zotero.ai.AndroidOnDeviceAI
import com.bradania.zotero.ai.AndroidPaperCards
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.ai.PaperCard
import com.bradania.zotero.ai.PaperCardSidecar
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationKind
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.annotations.MarginStampCleanup
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.annotations.StructuralAnchor
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.requireFor
import com.bradania.zotero.cite.CitationCopy
import com.bradania.zotero.cite.CitationStylePreference
import com.bradania.zotero.cite.CitedPaper
import com.bradania.zotero.cite.CitedPapers
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.handwriting.HandwritingIndexer
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintId
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.ink.NoteStroke
import com.bradania.zotero.ink.StoredStroke
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.LayoutFingerprintReporter
import com.bradania.zotero.observability.ReadingTally
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.onboarding.TrialTryCard
import com.bradania.zotero.pdf.DocViewport
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PageLayout
import com.bradania.zotero.pdf.PdfViewport
import com.bradania.zotero.pdf.PdfiumEngine
import com.bradania.zotero.pdf.ScrollMode
import com.bradania.zotero.pdf.SoftDarkAnnotationPalette
import com.bradania.zotero.reader.citation.CitationOverlay
import com.bradania.zotero.reader.citation.ReaderCitations
import com.bradania.zotero.reading.ReadingBookmark
import com.bradania.zotero.reading.ReadingBookmarkStore
import com.bradania.zotero.reading.ReadingScrollTarget
import com.bradania.zotero.reading.ReadingTranslationGate
import com.bradania.zotero.reading.citation.CitationMention
import com.bradania.zotero.reading.guide.ReadingGuide
import com.bradania.zotero.reading.guide.ReadingGuideAIPlaces
import com.bradania.zotero.reading.guide.ReadingGuideContext
import com.bradania.zotero.reading.guide.ReadingGuideFind
import com.bradania.zotero.reading.guide.ReadingGuidePrefs
import com.bradania.zotero.reading.guide.ReadingGuideSession
import com.bradania.zotero.reading.guide.ReadingGuideStore
import com.bradania.zotero.search.LibraryTextIndex
import com.bradania.zotero.similar.PassageLanding
import com.bradania.zotero.similar.SimilarQuery
import com.bradania.zotero.sync.PaperSyncGate
import com.bradania.zotero.text.CjkText
import com.bradania.zotero.translation.OverlayTextMeasureAndroid
import com.bradania.zotero.translation.SelectionTranslationState
import com.bradania.zotero.translation.TranslationModelStore
import com.bradania.zotero.translation.TranslationSourceLanguage
import com.bradania.zotero.translation.TranslationTarget
import com.bradania.zotero.translation.TranslationTextFitting
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.PageColor
import com.bradania.zotero.zotero.ZoteroSyncContext
import java.io.File
import kotlin.math.abs
import kotlin.math.min
import kotlin.text.Charsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Holds the state that drives the reader view: rendering, selection,
 * annotations, bookmarks and the reading guide.
 */
class ReaderController(
    descriptor: ParcelFileDescriptor,
    /** the PDF on disk; null for documents opened without a file */
    val pdfFile: File?,
    /** the document's Zotero identity; null for documents that aren't synced */
    val syncContext: ZoteroSyncContext?,
    /** a 0-based page to open on, or -1 when none was requested */
    private val initialPage: Int,
    /** the paper this PDF belongs to; null for a plain PDF */
    val paper: OpenPaper?,
    /** application context, used to re-index handwriting when ink changes; may be null */
    private val appContext: Context?,
    /** Mirror mode: no sidecar stores and no sync. */
    val mirror: Boolean,
) : NotesFolderSync.Source {
    private var annotationsLoaded = false
    private var document: OpenPdfDocument? = null
    private var renderJob: Job? = null
    var splitRequested = false
        private set

    /**
     * With a SupervisorJob, one failing child coroutine does not cancel the others or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 0 while the document loads. */
    var pageCount by mutableIntStateOf(0)
        private set

    val bottomDock = BottomDock()
    /** 0-based. */
    var pageIndex by mutableIntStateOf(0)
        private set

    /** null if the document opened cleanly, else a user-facing message */
    var error by mutableStateOf<String?>(null)
        private set
    /** the current scroll direction */
    var scrollMode by mutableStateOf(AppPrefs.scrollMode)
        private set
    private var pageSizes: List<Size> = emptyList()
    private val pages = ReaderPageRenderer(scope, { pageSizes }, { pageCount })
    // Markup and drawing each have their own model and their own sidecar;
    // without a PDF file neither has a store.
    val annotations = AnnotationDocModel(pdfFile?.let { AnnotationSidecarStore(it) })
    internal val ink = InkDocModel(pdfFile?.let { InkSidecarStore(it) })
    private val position: ReaderPositionTracker = ReaderPositionTracker(
        scope, syncContext, appContext, pdfFile, mirror, ink,
        { pageCount }, { pageIndex }, { showPage(it) }, { sync.inkSuspended },
    )
    private val geometry = ReaderPageGeometry()

    /** the annotation layers the page currently hides; empty when everything is shown */
    var hidden by mutableStateOf(emptySet<HideOption>())
        private set
    /** the shared undo/redo history */
    private val edits = ReaderUndo(
        ReaderSidecarReverter(
            annotations,
            ink,
            { inkDocumentId.orEmpty() },
            {
                annotationHistory = annotations.history
                afterAnnotationEdit()
            },
            { refreshInkOverlay() },
        ),
    )
    private val sessionTally = ReadingTally()

    init {
        // Records an undo snapshot before each annotation edit is applied.
        annotations.onBeforeEdit = { edits.record(ReaderUndo.Edit.Annotations(it)) }
        annotations.onForeignChange = { scope.launch { refreshHighlightOverlay() } }
        annotations.tally = sessionTally
        ink.tally = sessionTally
        // Other readers of the same file hear about sidecar changes through the bus; the notes
        // folder captures the paper's notes after each annotation change.
        pdfFile?.path?.let { path ->
            annotations.onChanged = {
                SidecarChangeBus.notify(path, this)
                NotesFolderSync.capture(this)
            }
            ink.onChanged = {
                SidecarChangeBus.notify(path, this)
                appContext?.let { HandwritingIndexer.inkDidChange(it, pdfFile) }
            }
            // Notices from the bus about this file redraw only the ink overlay here.
            SidecarChangeBus.register(path, this) { refreshInkOverlay() }
        }
    }

    var readingMode by mutableStateOf(false)
    /**
     * Wall-clock time taken when the controller is built, so the session begins at construction
     * rather than at the first render.
     */
    private val sessionStartedAt = System.currentTimeMillis()
    private val sessionModes = mutableSetOf("pdf")
    /** Figures pinned during this session. */
    private var sessionFigurePins = 0
    /** The document's file name without ".pdf", or "document" without a file. */
    val readingFileId: String =
        pdfFile?.name?.removeSuffix(".pdf") ?: "document"

    private var sidebarShown by mutableStateOf(false)
    var sidebarTab by mutableStateOf(AppPrefs.sidebarTab)
        private set
    /** The single armed per-touch tool (see [ArmedTool]); null when none is armed. */
    var armedTool by mutableStateOf<ArmedTool?>(null)
        private set
    /** The annotation store's history rows, as of the last [refreshAnnotationHistory]. */
    var annotationHistory by mutableStateOf<List<AnnotationDocModel.HistoryRow>>(emptyList())
        private set

    /** The number of blinks in one flash. */
    private val FLASH_BLINKS: Int = 3
    /** Width of one blink half-cycle, in milliseconds. */
    private val FLASH_BLINK_MILLIS: Long = 160

    internal val structure = ReaderStructure.forReader(
        scope,
        { document },
        { pageSizes },
        readingFileId,
        pdfFile,
        appContext?.cacheDir,
        { paper?.doi },
        { freeSurface },
    )

    internal val translationRan = Analytics.TranslationRanOnce()

    val figureExport = ReaderFigureExport(scope, appContext, { paper }, pdfFile, { document }, structure)
    val citations = ReaderCitations(scope, structure, appContext, readingFileId)
    internal val similar = ReaderSimilar(pdfFile, structure)

    private val anchoring = ReaderAnchoring(pdfFile, annotations, structure) { document }
    internal val sync: ReaderAnnotationSync = ReaderAnnotationSync(
        scope, syncContext, appContext, mirror, annotations, ink, anchoring,
        { refreshHighlightOverlay() },
        { annotationHistory = annotations.history },
        { refreshInkOverlay() },
        { position.sidecarRoundCarriedPosition() },
        adoptPass = SyncAdoptReference(edits)::invoke,
    )

    internal val export = ReaderExport(
        scope,
        { document },
        annotations,
        ink,
        structure,
        paper,
        pdfFile,
        readingFileId,
        syncContext,
        appContext,
        { runCatching { citedPaper() }.getOrNull() },
        { pageLabels },
        { canSync },
        { status -> sync.post(status) },
        {
            refreshHighlightOverlay()
            refreshInkOverlay()
            annotationHistory = annotations.history
            // Sync after an export runs only when canSync holds.
            if (canSync) syncAnnotations()
        },
    )

    private val readingBookmarkStore =
        if (pdfFile != null) ReadingBookmarkStore(pdfFile) else null
    private val bookmarkStore = if (pdfFile != null) BookmarkStore(pdfFile) else null

    /**
     * OCR is enabled only outside mirror mode.
     */
    internal val ocr: ReaderOcr = ReaderOcr(pdfFile?.absolutePath, !mirror) {
        // New recognized text: refresh the search and the figures.
        find.refreshAfterRecognition()
        structure.refreshFiguresAfterRecognition()
    }

    /** The find-in-document model. */
    val find: ReaderFindModel = ReaderFindModel(
        scope,
        { document },
        { pageCount },
        { pageIndex },
        { goToPage(it) },
        { scope.launch { refreshSearchOverlay() } },
        { annotations.highlights },
        { sessionSearches++ },
        { ocr.layer() },
        { ocr.status },
        inkSearch(),
        {
            // The ink hits were emptied, so their boxes go too.
            inkSearchBoxes = emptyMap()
            scope.launch { refreshInkSearchOverlay() }
        },
    )

    // Boxes of ink matches per page index.
    private var inkSearchBoxes: Map<Int, List<RectF>> = emptyMap()

    /** This reader as the sync gate sees it while the paper is open. */
    private val gateHandle =
        object : PaperSyncGate.OpenPaper {
            override suspend fun syncNow(): Boolean? = sync.syncAndWait()

            override fun unsentBecause() = sync.leftUnsent
            override fun syncThrew() = sync.passThrew
            override suspend fun importArchive(
                archive: ByteArray,
                annotations: Boolean,
                ink: Boolean,
                bindToSync: Boolean,
            ): Boolean? {
                // Null rather than false: a mirror reader has no sidecar stores to import into.
                if (mirror) return null
                // Runs on Main, the same dispatcher as this controller's scope, which also touches
                // the models.
                return withContext(Dispatchers.Main) {
                    ImportArchiveJob(this@ReaderController, archive, annotations, ink, bindToSync).run()
                }
            }

            override suspend fun keepPaperCard(cardJson: ByteArray): Boolean? {
                if (mirror) return null
                return keepPaperCardInInk(cardJson)
            }
        }

    init {
        // Opens the document, loads its sidecars, restores the page and
        // starts the per-document services.
        scope.launch {
            try {
                // Because && short-circuits, a mirror reader never calls take, so these one-shot
                // open requests stay pending for a non-mirror reader of the same file.
                val unsolicitedReader = !mirror && ReadingModeOpenRequest.take(pdfFile?.absolutePath)
                val inkRequested = !mirror && InkOpenRequest.take(pdfFile?.absolutePath)
                splitRequested = !mirror && SplitOpenRequest.take(pdfFile?.absolutePath)
                val opened = PdfiumEngine.open(descriptor)
                document = opened
                pageCount = opened.pageCount()
                // Page sizes are read once here; the renderer, anchoring and find read this list
                // through lambdas, so they see it only after the open. A zero-page document gives
                // an empty list.
                pageSizes = (0 until pageCount).map { opened.pageSizePoints(it) }
                pdfFile?.let { PaperSyncGate.opened(it, gateHandle) }
                annotations.load()
                ink.load()
                bookmarkStore?.let { bookmarks = it.load() }
                position.noteOpened()
                // A negative initialPage means no page was asked for, so the saved position is
                // used; only then is the remote position pulled as well.
                val saved = if (initialPage >= 0) initialPage else position.resumePageIndex()
                // coerceIn throws when the upper bound is below the lower one, so the upper bound
                // is kept at 0 or more; a zero-page document lands on page 0. With 10 pages, a
                // saved index of 12 becomes 9.
                showPage(saved.coerceIn(0, (pageCount - 1).coerceAtLeast(0)))
                pageLabels = PageLabels.of(opened)
                // Set only after the sidecars are loaded and the first page is shown; sync reads
                // this flag through a lambda.
                annotationsLoaded = true
                NotesFolderSync.opened(this@ReaderController)

                if (initialPage < 0) position.pullRemote()

                // The lambda reports whether a render job is active or pages are prefetching.
                ocr.start(appContext, opened, pdfFile) {
                    (renderJob?.isActive == true) || pages.prefetching
                }
                val lastOpenReading =
                    if (mirror) null else AppPrefs.lastOpenReading(readingFileId)
                // A per-file choice wins over the app default; a mirror reader always uses the
                // default.
                val opensReading = lastOpenReading ?: AppPrefs.defaultOpenReading
                // A split request always suppresses the reading mode opening here.
                if (
                    !splitRequested &&
                        ReadingModeOpenRequest.opensReadingMode(
                            unsolicitedReader,
                            opensReading,
                            BillingStore.entitlements.isUnlocked,
                            freeSurface,
                        )
                ) {
                    openReadingMode()
                }
                if (inkRequested) armPenForTryCard()
                if (!mirror) {
                    PassageLanding.take(pdfFile?.absolutePath)?.let { landOnPassage(it) }
                }
                citations.load { refreshCitationOverlay() }
                sync.settleAnchors()
                if (canSync) syncAnnotations(Analytics.SyncTrigger.OPEN)
                // The margin stamp scan is read from the opened document and then applied to both
                // the synced annotations and the notes.
                val scan = MarginStampCleanup.PageStamps.of(opened)
                sync.takeOutMarginStamps { pages -> scan.on(pages) }
                takeMarginStampsOutOfNotes(scan)
            } catch (cancelled: CancellationException) {
                // Cancellation is not a failed open.
                throw cancelled
            } catch (failure: Throwable) {
                // A throwable without a message still leaves a non-null error.
                error = failure.message ?: "open failed"
            }
        }
    }

    private var pageColor = PageColor.PAPER

    // serialises markup presses so one finishes before the next starts
    private val markupPress = Mutex()

    internal val handwriting = ReaderInk(
        scope, ink, geometry, edits,
        view = { view },
        inkDocumentId = { inkDocumentId.orEmpty() },
        penRgb = { ReaderPalette.penRgb(selectedPaletteIndex) },
        hidden = { hideInk },
        requirePaidEdit = ::requirePaidEdit,
        onDisabled = { if (armedTool?.inks == true) disarm() },
        onPenChanged = { applyLivePen() },
        onMenuOpened = {
            clearSelection()
            clearHighlightSelection()
        },
        onStroke = { if (canSync) HintCenter.offer(HintId.HANDWRITING_SYNC) },
    )

    /**
     * Text highlights drawn with the marker read the text under the stroke from the document,
     * falling back to recognised text on scanned pages.
     */
    private val textUnderStroke: TextUnderStroke = PdfiumTextUnderStroke(
        { document },
        ocr.textUnderStroke,
    )

    internal val selectionTranslation = SelectionTranslation(appContext, scope)
    internal val readingGuide: ReadingGuideSession? =
        if (BradaniaEdition.current.offersReadingGuide && ReadingGuideStore.shared != null) {
            ReadingGuideSession(
                scope,
                plans = BradaniaEdition.current.remindsByReadingPlan,
            )
        } else {
            null
        }
    internal val guideFind = ReadingGuideFind()
    internal val noticeLine = ReaderNoticeLine(scope, NOTICE_MILLIS)
    internal val conflicts = ReaderConflicts(
        scope,
        annotations,
        syncContext,
        { block -> edits.grouped(block) },
        { afterAnnotationEdit() },
    )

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
            bookmarkStore?.let { bookmarks = it.load() }
            readingBookmarkStore?.let { readingBookmarks = it.load() }
            // repaint both overlays with the reloaded marks
            refreshHighlightOverlay()
            refreshInkOverlay()
            annotationHistory = annotations.history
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

    /** Page positions of every annotation mark and every inked page. Memoized on the
     *  highlight list and the ink revision so repeated reads don't rebuild it. */
    private var pageMarksMemo: Triple<List<StoredHighlight>, Int, List<PageMark>>? = null
    val pageMarks: List<PageMark>
        get() {
            val highlights = annotations.highlights
            val inkRevision = ink.revision
            // The highlight list is compared by identity, not contents, so any new list from the
            // store rebuilds the marks even when equal. The ink revision catches ink edits, which
            // do not change the list.
            pageMarksMemo?.let { (memoHighlights, memoRevision, memoMarks) ->
                if (memoHighlights === highlights && memoRevision == inkRevision) return memoMarks
            }
            // Highlights and ink pages feed one list, so a page with both kinds shows both marks.
            val fresh = PageMarks.merging(
                PageMarks.aggregate(
                    highlights.map { Triple(it.id, it.pageIndex, it.colorArgb) },
                ),
                // a failing ink scan only drops the ink marks
                PageMarks.fromInkPages(runCatching { ink.inkedPageColors() }.getOrDefault(emptyMap())),
            )
            pageMarksMemo = Triple(highlights, inkRevision, fresh)
            return fresh
        }

    /** Number of annotations, each id counted once. */
    val annotationCount: Int get() =
        annotations.highlights
            .distinctBy { it.id }
            .size
    /** Number of annotations, each id counted once, that carry a conflict. */
    val conflictCount: Int get() =
        annotations.highlights
            .distinctBy { it.id }
            .count { it.conflictKind != null }

    /** Local annotation changes not yet pushed. */
    val pendingSyncCount: Int get() = annotations.pendingPushCount
    /** Pages carrying ink. */
    val inkedPageCount: Int get() = ink.inkedPageCount



    /** Whether this paper is read on the free surface. */
    val freeSurface: Boolean get() =
        Paywall.isFreeSurface(paper)

    internal fun requirePaidEdit(): Boolean {
        return Paywall.require(
            Analytics.PaywallGate.ANNOTATE,
            freeSurface = freeSurface,
        )
    }

    private fun gate(action: GatedAction): Boolean =
        Paywall.requireFor(action, freeSurface)

    /** Opens reading mode once the paid-surface gate lets it through. */
    fun enterReadingMode() {
        if (Paywall.requirePaidSurface(
                gate = Analytics.PaywallGate.READING_MODE,
                freeSurface = freeSurface,
            )
        ) {
            openReadingMode()
        }
    }
    private fun openReadingMode() {
        // a mirror never resumes from the stored page
        val resume = if (mirror) null else AppPrefs.readingModeResumePage(readingFileId)
        // The reading source page is 1-based while pageIndex is 0-based: pageIndex 4 starts
        // reading at page 5. sidebarCurrentPageIndex subtracts the 1 again.
        readingSourcePage = resume ?: (pageIndex + 1)
        readingMode = true
        sessionModes += "reading"
        // Only the user's own library papers tick the checklist; a null paper skips it.
        paper?.takeIf(OpenPaper::isOwnLibraryPaper)?.let { FirstStepsChecklist.noteReadingDone() }
    }

    /** Pins a figure; a successful pin is counted for the session and metered. */
    fun pinFigure(figureId: String) {
        scope.launch {
            // The count and the meter move only after the pin succeeds, inside the launched
            // coroutine, so the count lags the call.
            if (structure.pinFigure(figureId)) {
                sessionFigurePins++
                UsageMeter.figurePinned()
            }
        }
    }


    val openDocument: OpenPdfDocument? get() = document
    /** Sync identity of the document, if it has one. */
    val documentId: String? get() = syncContext?.documentId
    /** The document's file hash; null when absent or empty. */
    val filehash: String? get() = syncContext?.filehash?.takeIf(String::isNotEmpty)
    /** Group library the document belongs to, if any. */
    val groupId: String? get() = syncContext?.groupId

    /** The paper as the paper-card sidecar sees it; null without a sync identity or file,
     *  or when the card would not be kept. */
    val paperCardPaper: PaperCardSidecar.Paper?
        get() {
            val documentId = documentId ?: return null
            val pdfFile = pdfFile ?: return null
            val title = paper?.title ?: pdfFile.nameWithoutExtension
            val card = PaperCardSidecar.Paper(
                documentId,
                pdfFile,
                title,
                paper?.authors.orEmpty(),
                paper?.year,
                isSample = paper?.isSample == true,
                groupId = groupId,
            )
            // A card that would not be kept gives null, the same as a paper without a sync
            // identity or file.
            return if (card.keepsCard) card else null
        }

    /** Showing the sidebar reports the current tab once. */
    var sidebarVisible: Boolean
        get() = sidebarShown
        set(value) {
            // Only a hidden-to-shown change reports, so setting true again while shown reports
            // nothing.
            if (value && !sidebarShown) noteSidebarTab(sidebarTab)
            sidebarShown = value
        }
    private fun noteSidebarTab(tab: SidebarTab) {
        Analytics.featureUsed(
            when (tab) {
                SidebarTab.THUMBNAILS -> Analytics.Feature.THUMBNAILS_OPENED
                SidebarTab.OUTLINE -> Analytics.Feature.OUTLINE_OPENED
                // This return leaves noteSidebarTab before featureUsed runs, so the annotations
                // and figures tabs are never reported.
                SidebarTab.ANNOTATIONS -> return
                SidebarTab.FIGURES -> return
            },
            surface = Analytics.Surface.PDF,
        )
    }
    /** Switches tabs, reporting a change while the sidebar is shown, and stores the choice. */
    fun selectSidebarTab(tab: SidebarTab) {
        // A hidden sidebar reports nothing here; the report comes when it is shown.
        if (tab != sidebarTab && sidebarShown) noteSidebarTab(tab)
        sidebarTab = tab
        AppPrefs.updateSidebarTab(tab)
    }
    /** The page the sidebar treats as current; in reading mode, the reading source page. */
    val sidebarCurrentPageIndex: Int
        get() = if (readingMode) readingSourcePage - 1 else pageIndex

    fun showSidebar(tab: SidebarTab) {
        // The tab is selected while the sidebar may still be hidden, so showing it reports the new
        // tab once. Showing first would report the old tab and then the new one.
        selectSidebarTab(tab)
        sidebarVisible = true
    }

    /** Arms a tool. Returns false when the pen is disabled or the tool's gate refuses.
     *  Arming clears selections the tool would conflict with and unhides what it reveals. */
    fun arm(tool: ArmedTool): Boolean {
        // The pen is refused while handwriting is off; armPenForTryCard turns handwriting on first
        // so that this check passes.
        if (tool == ArmedTool.Pen && !handwriting.enabled) return false
        // Both refusals return before any selection or hidden state changes, so a refused tool
        // leaves the reader untouched.
        tool.gate?.let { if (!gate(it)) return false }
        // The eraser keeps every selection. A markup-hint tool clears only the highlight selection
        // and keeps the text selection. Every other tool clears both.
        if (tool != ArmedTool.Eraser) {
            if (tool is ArmedTool.MarkupHint) clearHighlightSelection() else {
                clearSelection()
                clearHighlightSelection()
            }
        }
        // A tool over a hidden kind would draw invisibly: unhide everything instead.
        tool.reveals?.let { reveal -> if (reveal in hidden) toggleHidden(hidden) }
        when {
            tool == ArmedTool.Marker -> {
                // Re-arming the marker drops any earlier pen outcome. The feature is counted only
                // when the marker was not already armed.
                highlightPenOutcome = null
                if (armedTool != ArmedTool.Marker) Analytics.featureUsed(Analytics.Feature.HL_PEN, surface = Analytics.Surface.PDF)
            }
        }
        applyArmedTool(tool)
        return true
    }

    /** Enables handwriting if needed, arms the pen and offers the ink hint. */
    private fun armPenForTryCard() {
        if (!handwriting.enabled) handwriting.toggleEnabled(true)
        if (arm(ArmedTool.Pen)) HintCenter.offer(HintId.TRY_INK)
    }

    /** Arms the tool that toggling [tool] leads to, or disarms when there is none. */
    fun toggle(tool: ArmedTool) {
        val next = ArmedTool.toggled(armedTool, tool)
        // If arm refuses next, it returns false and the current tool stays armed; it is not
        // disarmed.
        if (next != null) {
            arm(next)
            return
        }
        disarm()
    }

    fun disarm() {
        applyArmedTool(null)
    }

    /** Stores the armed tool and mirrors it onto the page view. */
    private fun applyArmedTool(tool: ArmedTool?) {
        // Leaving the marker for any other tool, or for none, drops its outcome.
        if (armedTool == ArmedTool.Marker && tool != ArmedTool.Marker) highlightPenOutcome = null
        // Ink counts as tried only on a change into the pen, not when the pen is re-armed.
        if (tool == ArmedTool.Pen && armedTool != ArmedTool.Pen) TrialTryCard.noteInkTried()
        armedTool = tool
        // Without a page view the tool is still stored in armedTool.
        view?.setArmedTool(tool)
        applyLivePen()
    }

    /** True when nothing is selected, no stroke menu is open and no armed tool owns touches. */
    val chromeIdle: Boolean
        get() = selection == null && selectedHighlightId == null &&
            handwriting.strokeMenu == null && armedTool?.ownsTouch != true

    val penMode: Boolean get() = armedTool == ArmedTool.Pen
    val eraserMode: Boolean get() = armedTool == ArmedTool.Eraser

    val highlightPenArmed: Boolean get() = armedTool == ArmedTool.Marker

    /** The markup kind of the armed markup-hint tool; null for every other (or no) tool. */
    val markupHint: String?
        get() = (armedTool as? ArmedTool.MarkupHint)?.kind

    /** Underlying store rows, including hidden kinds. */
    val annotationRows: List<StoredHighlight> get() = annotations.highlights
    /** Store rows without the hidden kinds. Memoized on the row list and the hidden set. */
    private var visibleRowsMemo: Triple<List<StoredHighlight>, Set<HideOption>, List<StoredHighlight>>? = null
    val visibleAnnotationRows: List<StoredHighlight>
        get() {
            val rows = annotations.highlights
            val hidden = hidden
            // With nothing hidden the store list is returned as is, and the memo is left
            // unchanged.
            if (hidden.isEmpty()) return rows
            // The memo matches on the identity of the row list and the equality of the hidden set.
            // Either a new list or a changed set recomputes it.
            visibleRowsMemo?.let { (memoRows, memoHidden, projected) ->
                if (memoRows === rows && memoHidden == hidden) return projected
            }
            return rows.filterNot { isHidden(it.kind) }.also { visibleRowsMemo = Triple(rows, hidden, it) }
        }

    /** Lands the rows' glyph addresses through the anchoring. */
    suspend fun landGlyphAddresses(rows: List<StoredHighlight>): List<StoredHighlight> =
        anchoring.land(rows)

    val inkHidden: Boolean get() = hideInk

    fun refreshAnnotationHistory() {
        annotationHistory = annotations.history
    }

    /**
     * Restores the annotation state recorded by history entry [entryId], then
     * refreshes the history list.
     */
    fun restoreFromHistory(entryId: String) {
        // Returns before the analytics call, so a refused action is never counted.
        if (!gate(GatedAction.RESTORE_FROM_HISTORY)) return
        Analytics.featureUsed(
            Analytics.Feature.HISTORY_RESTORE, surface = Analytics.Surface.PDF,
        )
        scope.launch {
            // The history list is refreshed only after the restore has finished.
            annotations.restoreFromHistory(entryId)
            annotationHistory = annotations.history
            afterAnnotationEdit()
        }
    }

    // ---- Reveal ---------------------------------------------------------

    /**
     * Shows the highlight [id] on [pageIndex]. In reading mode this only
     * jumps to the page; otherwise it also selects the highlight.
     */
    fun revealAnnotation(id: String, pageIndex: Int) {
        if (readingMode) {
            jumpToPage(pageIndex)
            return
        }
        goToPage(pageIndex)
        selectedHighlightId = id
        view?.setSelectedHighlight(id)
    }

    internal fun notify(text: String) {
        showNotice(text)
    }

    /** Rects currently flashing on a page, or null when nothing flashes. */
    private var flash: Pair<Int, List<android.graphics.RectF>>? = null

    /** Cancelled-and-replaced on each new flash so two blink sequences
     *  don't interleave. */
    private var flashJob: Job? = null


    /**
     * Shared blink runner. Blinks [rects] on [pageIndex] [FLASH_BLINKS] times,
     * holds them visible for 2.5 s, then clears them. A new call cancels any
     * in-flight sequence.
     */
    private fun flashRects(pageIndex: Int, rects: List<android.graphics.RectF>) {
        flashJob?.cancel()
        flashJob = scope.launch {
            // Even phases show the rects and odd ones clear them, so with 3 blinks there are 6
            // phases, ending cleared before the hold.
            for (i in 0 until FLASH_BLINKS * 2) {
                flash = if (i % 2 == 0) pageIndex to rects else null
                refreshSearchOverlay()
                delay(FLASH_BLINK_MILLIS)
            }
            // Hold the rects visible, then clear them.
            flash = pageIndex to rects
            refreshSearchOverlay()
            delay(2_500L)
            flash = null
            refreshSearchOverlay()
        }
    }

    /**
     * Navigates to [target] and flashes what it points at: a stored
     * annotation, located words, or just the page. Returns true when
     * something was found to flash.
     */
    suspend fun revealTarget(target: ReaderTarget): Boolean {
        val doc = document ?: return false
        // Clamps into the page range; with zero pages the upper bound becomes 0, because coerceIn
        // throws when its maximum is below its minimum.
        val page = target.page.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        // Polls every 50 ms for up to 3 s; on timeout it carries on with whatever highlights are
        // loaded by then.
        withTimeoutOrNull(ANNOTATIONS_WAIT_MILLIS) {
            while (!annotationsLoaded) delay(50)
        }
        // De-duplicate highlights by id before picking the landing.
        val pool = annotations.highlights.distinctBy { it.id }
        val pick = ThemeReveal.pdfLanding(
            target,
            pool.map { h -> h.id to h.remoteKey.orEmpty() },
        )
        when (pick) {
            is ThemeReveal.PdfLanding.Annotation -> {
                val hits = annotations.highlights.filter { it.id == pick.id }
                // Prefers the entry on the requested page, falling back to the first entry with
                // that id.
                val hit = hits.firstOrNull { it.pageIndex == page } ?: hits.firstOrNull()
                    ?: return false
                val rects = hits
                    .filter { it.pageIndex == hit.pageIndex }
                    .flatMap { it.pageRects }
                // Lowest edge of the highlight's rects on the page.
                val lineTop = rects.takeIf { it.isNotEmpty() }?.maxOf { maxOf(it.top, it.bottom) }
                // Navigation happens only when showsPageLine reports the line as not already
                // shown.
                if (!showsPageLine(hit.pageIndex, lineTop)) {
                    goToPage(hit.pageIndex)
                    if (lineTop != null) {
                        revealReadingSource(hit.pageIndex, lineTop, THEME_REVEAL_LEAD_PT)
                    }
                }
                // Sticky notes open through the list path instead of being selected.
                if (hit.kind == "sticky_note") {
                    openAnnotationFromList(hit.id, hit.pageIndex)
                } else {
                    revealAnnotation(hit.id, hit.pageIndex)
                }
                if (rects.isNotEmpty()) flashRects(hit.pageIndex, rects)
                return true
            }
            ThemeReveal.PdfLanding.Page -> {
                goToPage(page)
                // Navigates but returns false, since nothing is flashed.
                return false
            }
            is ThemeReveal.PdfLanding.Words -> {
                val rects = locateWords(doc, page, pick)
                // Lowest edge of the located words on the page.
                val lineTop = rects.takeIf { it.isNotEmpty() }?.maxOf { maxOf(it.top, it.bottom) }
                if (!showsPageLine(page, lineTop)) {
                    goToPage(page)
                    // With no located words this still navigates, but reports false.
                    if (lineTop == null) return false
                    revealReadingSource(page, lineTop, THEME_REVEAL_LEAD_PT)
                }
                if (rects.isEmpty()) return false
                flashRects(page, rects)
                return true
            }
        }
    }


    /**
     * Compose state, so setting a new request recomposes readers.
     */
    var readingReveal: ReadingRevealRequest? by mutableStateOf(null)

    internal var translationPaintSource by mutableStateOf<ReaderTranslation?>(null)



    /**
     * Rects for a word landing: the stored range if its text still matches the quote,
     * else the first search hit for one of the quote's needles.
     */
    private suspend fun locateWords(
        doc: OpenPdfDocument,
        pageIndex: Int,
        landing: ThemeReveal.PdfLanding.Words,
    ): List<RectF> =
        // The stored range is trusted only while its text still matches the quote.
        landing.range
            ?.takeIf { range ->
                ThemeReveal.rangeStillSays(
                    runCatching { doc.selectedText(pageIndex, range) }.getOrDefault(""),
                    landing.quote,
                )
            }
            ?.let { range ->
                runCatching { doc.selectionRects(pageIndex, range) }.getOrNull()?.takeIf(List<RectF>::isNotEmpty)
            }
            ?: ThemeReveal
                .needles(landing.quote)
                .firstNotNullOfOrNull { needle ->
                    runCatching { doc.search(pageIndex, needle) }.getOrNull()
                        ?.firstOrNull()?.rects?.takeIf(List<RectF>::isNotEmpty)
                }
            ?: emptyList()

    /**
     * An annotation chosen from the list: reveal it, and open a sticky note's panel
     * like a tap would.
     */
    fun openAnnotationFromList(
        id: String,
        pageIndex: Int,
    ) {
        revealAnnotation(id, pageIndex)
        // Reveal runs first, so the sticky note's panel opens on an annotation already brought
        // into view.
        if (kindOf(id) == "sticky_note") openStickyPanel(id)
    }

    /** Created lazily by [translation]; never in mirror mode or without a context and file. */
    private var translationEngine: ReaderTranslation? = null

    internal val translation: ReaderTranslation?
        get() {
            // The engine is built at most once; mirror, appContext and pdfFile never change, so if
            // they rule it out on first access the engine stays null for good.
            if (translationEngine == null &&
                !mirror &&
                appContext != null &&
                pdfFile != null
            ) {
                translationEngine = ReaderTranslation(this, appContext, scope)
            }
            return translationEngine
        }

    fun showPdfTranslation(on: Boolean) {
        // With no engine, turning translation on or off does nothing and leaves the paint source
        // unchanged.
        val translation = translation ?: return
        translation.showsInPlace = on
        // The engine is kept when turned off; only the paint source is cleared, which stops the
        // overlay being drawn.
        translationPaintSource = if (on) translation else null
        repaintTranslation()
    }

    /** Recomputes the translation patches for the visible pages. */
    fun repaintTranslation() {
        // The refresh runs in a coroutine, so the patches change after this returns, not during
        // it.
        scope.launch { refreshTranslationOverlay() }
    }

    /** Maps the translation overlay's items on the visible pages to view-space patches. */
    internal suspend fun refreshTranslationOverlay() {
        // Without a view there is nothing to paint or clear.
        val view = view ?: return
        val engine = translationPaintSource
        val overlay = engine?.overlay
        val doc = document
        // Any missing piece clears the patches, so a closed overlay or document never leaves stale
        // text painted.
        if (engine == null || overlay == null || doc == null || lastViewport == null) {
            view.setTranslationPatches(emptyList())
            return
        }
        view.setTranslationPatches(
            visiblePages().flatMap { page ->
                val viewport = viewportFor(page) ?: return@flatMap emptyList()
                // The box is built with top at maxY and bottom at minY, so page space has y
                // growing upward; an item whose rect cannot be mapped to the view is dropped.
                overlay.itemsByPage[page].orEmpty().mapNotNull { item ->
                    val rect =
                        doc.pageRectToView(
                            viewport,
                            RectF(
                                item.rect.minX,
                                item.rect.maxY,
                                item.rect.maxX,
                                item.rect.minY,
                            ),
                            ) ?: return@mapNotNull null
                    // Measure the text at the usable box's width, then how far it spreads past the box's height.
                    val usable = TranslationTextFitting.usableBox(item.rect)
                    // Height is measured at the usable width, so the spread reflects wrapping at
                    // the width actually drawn.
                    val measured =
                        OverlayTextMeasureAndroid.height(item.text, item.fontSize, usable.w)
                    val spread = TranslationTextFitting.spreadMultiple(measured, usable.h)
                    PdfPageView.TranslationPatch(
                        rect = rect,
                        text = item.text,
                        scale = viewport.scale,
                        fontSizePts = item.fontSize,
                        spreadMultiple = spread,
                        labelRange = item.labelRange,
                        scripts = item.scripts,
                        cautionRange = item.cautionRange,
                    )
                }
            },
        )
    }

    private var passageTint: OpenPdfDocument.SearchHit? = null
    private var textMarginAsked = false


    fun askSimilarToSelection() {
        selection?.let { similar.askAboutSelection(it) }
    }

    val canAskSimilarToAnnotation: Boolean
        get() {
            val row = selectedRow
            // Only conflict-free highlights and underlines can seed a similarity query.
            return row != null && row.conflictKind == null &&
                (row.kind == "highlight" || row.kind == "underline")
        }

    fun askSimilarToSelectedAnnotation() {
        val row = selectedRow ?: return
        similar.askAboutAnnotation(row, SimilarQuery.Mode.PDF)
    }

    var readingBlockRequest: PassageLanding? by mutableStateOf(null)

    fun landOnPassage(landing: PassageLanding) {
        if (landing.mode == SimilarQuery.Mode.READING) {
            // The request is stored before entering reading mode and dropped again only if entry
            // fails.
            readingBlockRequest = landing
            if (!readingMode) {
                enterReadingMode()
            }
            // Reading mode could not be entered: fall back to the page.
            if (!readingMode) {
                readingBlockRequest = null
                goToPage(landing.page)
            }
            return
        }
        // A PDF landing always leaves reading mode before moving the page.
        if (readingMode) {
            readingMode = false
        }
        goToPage(landing.page)
        scope.launch {
            // Without an open document the landing moves the page but tints nothing.
            val doc = document ?: return@launch
            // Only the first hit is tinted; a failed search leaves no tint.
            passageTint = runCatching { doc.search(landing.page, landing.tintWords) }
                .getOrNull()
                ?.firstOrNull()
            refreshSearchOverlay()
        }
    }

    private fun clearPassageTint() {
        // Nothing to clear, so no overlay refresh is launched.
        if (passageTint == null) return
        passageTint = null
        scope.launch { refreshSearchOverlay() }
    }

    var textMargin: ReaderPdfTextMargin? by mutableStateOf(null)
        private set

    fun measureTextMargin() {
        if (textMarginAsked) return
        val doc = document ?: return
        // The flag is set only once a document exists, so an early call does not use up the single
        // measurement.
        textMarginAsked = true
        scope.launch {
            textMargin = try {
                // Only the first three pages are scanned.
                ReaderPdfTextMargin.measure(
                    (0 until min(pageCount, 3)).map { page ->
                        val size = pageSizes.getOrNull(page)
                        // A page without a known size is measured as 0 by 0.
                        val width = size?.width?.toFloat() ?: 0f
                        val height = size?.height?.toFloat() ?: 0f
                        val lines = doc.pageScan(page).lines.map { line ->
                            ReaderPdfTextMargin.Line(
                                line.rect.left,
                                line.rect.right,
                                abs(line.rect.top - line.rect.bottom),
                            )
                        }
                        ReaderPdfTextMargin.Page(width, height, lines)
                    },
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; only other failures
                // become NOMINAL.
                throw e
            } catch (e: Throwable) {
                // Any scan failure gives the nominal margin, and since the flag stays set it is
                // never retried.
                ReaderPdfTextMargin.NOMINAL
            }
        }
    }

    var firstCitationBox: Rect? by mutableStateOf(null)
        private set


    fun syncAnnotations(trigger: Analytics.SyncTrigger = Analytics.SyncTrigger.EDIT) {
        sync.sync(trigger = trigger)
    }


    var readingBookmarks: List<ReadingBookmark> by mutableStateOf(emptyList())
        private set

    // Number of searches run in this session; bumped by the find model.
    private var sessionSearches = 0

    fun loadReadingBookmarks() {
        val store = readingBookmarkStore ?: return
        scope.launch {
            // The loaded list replaces the in-memory one, so toggles made before loading finishes
            // are overwritten.
            readingBookmarks = store.load()
        }
    }

    fun toggleReadingBookmark(blockId: String, excerpt: String, sourcePage: Int) {
        val store = readingBookmarkStore ?: return
        // Only the add transition is counted.
        if (readingBookmarks.none { it.blockId == blockId }) {
            Analytics.featureUsed(Analytics.Feature.BOOKMARK_ADDED, surface = Analytics.Surface.READING)
        }
        readingBookmarks = if (readingBookmarks.any { it.blockId == blockId }) {
            readingBookmarks.filter { it.blockId != blockId }
        } else {
            // The stored excerpt is capped at 80 characters.
            readingBookmarks + ReadingBookmark(blockId, excerpt.take(80), sourcePage)
        }
        scope.launch { store.save(readingBookmarks) }
    }

    // Whether the user wants the PDF shown beside the reading flow.
    private var readingSplitWanted by mutableStateOf(AppPrefs.readingModeSplitPDF ?: true)

    // Whether the window is too narrow to show the split.
    private var windowCompact by mutableStateOf(false)

    /** Effective split for rendering: the wanted preference, never shown in a compact window. */
    val readingSplit: Boolean
        get() = CompactWidthSplit.readingSplitShown(readingSplitWanted, windowCompact)

    /** Whether the split preference may be switched on in the current window. */
    val readingSplitOffered: Boolean
        get() = CompactWidthSplit.offered(windowCompact)

    /** Sets the split preference; `persist = false` keeps the change in memory only. */
    fun setReadingSplit(shown: Boolean, persist: Boolean) {
        // Switching the split off is always accepted; switching it on only when the window is not
        // compact.
        if (!shown || readingSplitOffered) {
            readingSplitWanted = shown
            if (persist) AppPrefs.updateReadingModeSplitPDF(shown)
            // Entering the split: bring the PDF to the page being read.
            if (shown && readingMode) {
                // readingSourcePage is 1-based and goToPage takes a 0-based index: page 5 goes to
                // index 4.
                goToPage(readingSourcePage - 1)
            }
        }
    }

    /** Updates the compact-width gate; no preference is written. */
    var compactWidth: Boolean
        get() = windowCompact
        set(compact) {
            if (compact != windowCompact) {
                windowCompact = compact
                // A width change can reveal the split, so the PDF is brought to the page being read.
                if (readingSplit && readingMode) {
                    goToPage(readingSourcePage - 1)
                }
            }
        }

    /** Pending scroll target for the reading flow. */
    var readingScrollTarget by mutableStateOf<ReadingScrollTarget?>(null)

    // In reading mode the flow scrolls to the page; otherwise the PDF navigates.
    fun jumpToPage(index: Int) {
        if (readingMode) {
            // ReadingScrollTarget.Page takes a 1-based page, so index 0 becomes Page(1).
            readingScrollTarget = ReadingScrollTarget.Page(index + 1)
        } else {
            goToPage(index)
        }
    }

    /** The 1-based PDF page the reading flow is at. */
    var readingSourcePage by mutableIntStateOf(1)
        private set

    fun noteReadingSourcePage(page: Int) {
        if (readingMode && pageCount > 0) {
            // Out-of-range pages are clamped: page 12 of a 10-page file is stored as 10.
            readingSourcePage = page.coerceIn(1, pageCount)
            val index = readingSourcePage - 1
            // The current page is only noted when the flow has crossed into a different PDF page.
            if (index != pageIndex) {
                noteCurrentPage(index)
            }
        }
    }

    // Leaves reading mode and shows the PDF at the page being read.
    fun closeReadingMode() {
        if (readingMode) {
            saveReadingModePosition()
            if (!mirror) AppPrefs.saveLastOpenMode(readingFileId, false)
            // With no pages the upper bound becomes 0, not -1, so coerceIn gets a valid range;
            // reading page 1 of 0 pages gives index 0.
            val index = (readingSourcePage - 1).coerceIn(0, (pageCount - 1).coerceAtLeast(0))
            // The pending target is dropped so it does not stay queued after reading mode closes.
            readingScrollTarget = null
            readingMode = false
            if (pageCount > 0) {
                // When already on the target page, the page is shown directly instead of navigated
                // to.
                if (index != pageIndex) {
                    goToPage(index)
                } else {
                    showPage(index)
                }
            }
        }
    }

    fun jumpToOutline(entry: OpenPdfDocument.OutlineEntry) {
        if (readingMode) {
            readingScrollTarget = ReadingScrollTarget.Outline(entry)
        } else {
            goToPage(entry.pageIndex)
        }
    }

    fun openFigureInPdf(pageIndex: Int, splitAvailable: Boolean) {
        if (readingSplit) {
            goToPage(pageIndex)
            return
        }
        if (splitAvailable) {
            // Keep the reading flow from pulling the PDF back on the next follow.
            suppressNextReadingFollow = true
            setReadingSplit(true, false)
            goToPage(pageIndex)
            return
        }
        // Without a split the PDF is only visible outside reading mode, so reading mode is closed
        // first.
        closeReadingMode()
        goToPage(pageIndex)
    }

    internal var suppressNextReadingFollow = false

    fun noteReadingModeShown() {
        if (!mirror && readingMode) {
            AppPrefs.saveLastOpenMode(readingFileId, true)
        }
        noteLayoutFingerprint()
    }

    private fun noteLayoutFingerprint() {
        if (mirror) return
        val doc = document ?: return
        // The envelope is computed on the Default dispatcher, off the main thread.
        scope.launch(Dispatchers.Default) {
            try {
                val envelope = structure.readingEnvelope()
                if (envelope != null) {
                    LayoutFingerprintReporter.readingModeOpened(doc, readingFileId, envelope)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // The fingerprint report is best-effort; failures are dropped.
            }
        }
    }

    /** Leaves reading mode when it cannot be shown and raises the notice. */
    fun readingModeUnavailable() {
        if (readingMode) {
            readingMode = false
            readingUnavailableNotice = true
            // Redraws the PDF at the current page once reading mode is dropped.
            if (pageCount > 0) showPage(pageIndex)
        }
    }

    var readingUnavailableNotice by mutableStateOf(false)

    /** Persists the 1-based reading position for this file. */
    private fun saveReadingModePosition() {
        // Nothing is saved for a mirror or a document with no pages.
        if (!mirror && pageCount > 0) AppPrefs.updateReadingModeResumePage(readingFileId, readingSourcePage)
    }

    // Bookmarked page indices.
    var bookmarks by mutableStateOf<Set<Int>>(emptySet())
        private set

    val currentPageBookmarked: Boolean get() = pageIndex in bookmarks

    fun toggleBookmark() {
        val store = bookmarkStore ?: return
        // Only the add transition is counted.
        if (pageIndex !in bookmarks) Analytics.featureUsed(Analytics.Feature.BOOKMARK_ADDED, surface = Analytics.Surface.PDF)
        // A Set holds each page once, so adding twice cannot create a duplicate.
        bookmarks = if (pageIndex in bookmarks) {
            bookmarks - pageIndex
        } else {
            bookmarks + pageIndex
        }
        scope.launch { store.save(bookmarks) }
    }


    // Ink search needs both the file and a context; otherwise there is none.
    private fun inkSearch(): ReaderFindModel.InkSearch? {
        // Returns null unless both the file and the context are present.
        val file = pdfFile ?: return null
        val context = appContext ?: return null
        return ReaderFindModel.InkSearch(
            { query -> InkSearchIndex.search(context, file, query) },
            { InkSearchIndex.build(context, file) },
        )
    }

    /** The attached reading surface, or null when none is showing. */
    private var view: PdfPageView? = null

    /** Called when the page view reports a tap on a blank area. */
    var onBlankTap: ((Boolean) -> Unit)? = null

    /** Set while rendering is paused; cleared when a view is attached. */
    private var renderingPaused = false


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
        scope.launch { takeMarginStampsOutOfNotes(ctx, this@ReaderController, stamps) }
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
        view.setOnSelectionExtend { x, y, flag -> extendSelection(x, y, flag) }
        view.setOnSelectionCleared { clearSelection() }
        view.setOnSelectionSettled { onSelectionSettled() }
        view.setOnStylusButton { onStylusButton() }
        view.setStylusOnlyInk(AppPrefs.stylusOnlyInk)
        view.setOnHighlightTap { key -> onHighlightSelected(view, key) }
        view.setOnStickyMoved { key, cx, cy -> onStickyMoved(key, cx, cy) }
        view.setOnAreaEdited { key, l, t, r, b -> onAreaEdited(key, l, t, r, b) }
        view.setOnInkStrokeFinished { outline -> onHandwritingStroke(outline) }
        view.setOnMarkerStrokeFinished { outline -> onMarkerStroke(outline) }
        view.setArmedTool(armedTool)
        view.setOnEraseAt { x, y -> onEraseAt(x, y) }
        view.setOnInkLongPress { x, y -> onLongPress(x, y) }
        view.setOnRectSelected { rect -> onAreaRectSelected(rect) }
        view.setOnPlacementTap { x, y -> onPlaceTapped(x, y) }
        view.setOnFreeTextMoved { key, l, t -> onFreeTextMoved(key, l, t) }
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

    private var selectionJob: Job? = null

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
                if (requirePaidEdit()) pointDraft = PagePointDraft(kind = ArmedTool.PlaceKind.STICKY,pageIndex = page,pageX = point.x.toDouble(),pageY = point.y.toDouble(),)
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

    val selectedHighlightText: String? get() = selectedRow?.displayText
    val selectedHighlightConflict: String? get() = selectedRow?.conflictKind

    // Resolves the spans between start and end, extracts their text and shows the
    // selection overlay. Character counts are only needed when the selection
    // crosses pages; stamp masks are read for every page in the range.
    private suspend fun applySelection(doc: OpenPdfDocument, start: TextPoint, end: TextPoint) {
        clearPassageTint()
        val charCounts = if (start.page == end.page) emptyMap()
            else (start.page..end.page).associateWith { doc.charCount(it) }
        val stampMasks = (start.page..end.page).associateWith { doc.stampMask(it) }
        val spans = CrossPageSelection.spans(start, end,
            { p -> stampMasks[p] },
            { p -> charCounts[p] ?: 0 })
        // With no spans, nothing is stored or drawn, but the passage tint cleared above stays
        // cleared.
        if (spans.isEmpty()) return
        val text = CjkText.collapseSpaces(spans.map { spanText(doc, it) }.joinToString("\n"))
        val sel = ActiveSelection(start, end, spans, text)
        selection = sel
        showSelectionOverlay(doc, sel)
    }

    // Each span's text is the text of its runs, one run per line.
    private suspend fun spanText(doc: OpenPdfDocument, span: SelectionSpan): String {
        return span.runs.map { doc.selectedText(span.pageIndex, it) }.joinToString("\n")
    }

    /**
     * Collects the rects of every run in the span, kept in run order, into one list.
     */
    private suspend fun spanRects(doc: OpenPdfDocument, span: SelectionSpan): List<RectF> {
        val out = mutableListOf<RectF>()
        for (piece in span.runs) {
            val rects = doc.selectionRects(span.pageIndex, piece)
            out += HighlightPen.selectionLineRects(rects, piece) { doc.charBoxes(span.pageIndex) }
        }
        return out
    }

    // Maps every span of the selection to view rects; spans whose page has no viewport are skipped.
    private suspend fun showSelectionOverlay(
        doc: OpenPdfDocument,
        sel: ActiveSelection,
    ) {
        val rects = mutableListOf<Rect>()
        for (span in sel.spans) {
            val viewport = viewportFor(span.pageIndex) ?: continue
            for (f in spanRects(doc, span)) {
                // A rect that pageRectToView cannot map is dropped by itself, so one unmappable
                // rect does not cancel the rest of the overlay.
                doc.pageRectToView(viewport, f)?.let(rects::add)
            }
        }
        view?.showSelection(rects)
    }

    /** Clears the selection and its on-page overlay. */
    fun clearSelection() {
        selection = null
        // Passing an empty list removes the drawn rects. With no view set, there is nothing to
        // clear.
        view?.showSelection(emptyList())
    }

    /** Annotates the selection as a highlight. */
    fun highlightSelection() {
        annotateSelection("highlight")
    }

    /** Annotates the selection as an underline. */
    fun underlineSelection() {
        annotateSelection("underline")
    }

    /**
     * Adds a text markup annotation of the given kind over the current selection.
     */
    private fun annotateSelection(kind: String) {
        if (!requirePaidEdit()) return
        val doc = document ?: return
        if (selection == null) return
        scope.launch {
            // One markup press at a time.
            markupPress.withLock {
                // The selection is read again under the lock because it can change or be cleared
                // between launch and lock acquisition; the earlier check only avoids launching
                // needlessly.
                val sel = selection ?: return@withLock
                val lines = sel.spans.mapNotNull { span ->
                    val quads = spanRects(doc, span)
                    // Spans that yield no rectangles are dropped, so a selection with none ends
                    // the press without any edit.
                    if (quads.isEmpty()) return@mapNotNull null
                    // A single span takes the whole selection text, while several spans each keep
                    // only their own text.
                    Triple(span.pageIndex, quads, if (sel.spans.size == 1) sel.text else spanText(doc, span))
                }
                if (lines.isEmpty()) return@launch
                // Asks how to treat positions that may already carry this kind of markup.
                val same = lines.flatMap { (page, rects, _) ->
                    rects.map { AnnotationPosition.fromPageRect(it, page) }
                }
                when (answerRepeatedMarkup(kind, same)) {
                    // This outcome leaves the selection in place, unlike the others.
                    MarkupRepeat.Decision.AlreadyMarked -> return@launch
                    is MarkupRepeat.Decision.Remove, is MarkupRepeat.Decision.Recolor -> {
                        clearSelection()
                        afterAnnotationEdit()
                    }
                    MarkupRepeat.Decision.Create -> {
                        edits.grouped(AnnotateSelectionParts(lines, this@ReaderController, kind)::invoke)
                        HintCenter.featureUsed(HintId.READER_BASICS)
                        clearSelection()
                        afterAnnotationEdit()
                    }
                }
            }
        }
    }

    // Index of the chosen pen colour in the reader palette.
    var selectedPaletteIndex by mutableStateOf<Int?>(null)
        private set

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
            selection = positions,
            rgb = MarkupRepeat.rgb(rec),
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
            edits.grouped(AnswerRepeatedMarkupRole(ids, this, becomes)::invoke)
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
                edits.grouped(AnswerRepeatedMarkupDelete(decision, this)::invoke)
                // Without a context the removal still happens; only the notice is skipped.
                appContext?.let {
                    val what = it.getString(
                        if (kind == "underline") R.string.reader_underline else R.string.reader_highlight
                    )
                    showNotice(it.getString(R.string.reader_markup_removed, what))
                }
            }
            is MarkupRepeat.Decision.Recolor ->
                edits.grouped(AnswerRepeatedMarkupRecolor(decision, this, rec)::invoke)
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

    internal var highlightPenOutcome: TextCaptureOutcome? by mutableStateOf(null)
        private set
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
            minOf(pts[0], pts[2]).toDouble(), maxOf(pts[1], pts[3]).toDouble(),
            maxOf(pts[0], pts[2]).toDouble(), minOf(pts[1], pts[3]).toDouble(), pageIndex + 1,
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
            action = stylusButtonAction,
            current = armedTool,
            inkEnabled = handwriting.enabled,
            previousWasPen = previousInkTool,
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
                defaultColor = getMarkerRgb(),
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
                        draft.pageIndex, listOf(draft.pointRect), fontSize = FREE_TEXT_FONT_SIZE,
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
            (minOf(rect.left, rect.right) + delta.x).toDouble(),
            (maxOf(rect.top, rect.bottom) + delta.y).toDouble(),
            (maxOf(rect.left, rect.right) + delta.x).toDouble(),
            (minOf(rect.top, rect.bottom) + delta.y).toDouble(),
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
    internal fun stickyStrokes(id: String): List<StoredStroke> {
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
        return ink.writeNote(note.id, note.remoteKey.orEmpty(), added, erased)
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
            edits.grouped(StickyPanelSave(newText, newColor, this@ReaderController, id)::invoke)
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

    private var guideRevealSerial = 0

    /** Marks a reading-mode selection as one gesture. Holding [markupPress] across
     *  consult-write-attach keeps each answer about repeated markup true at the moment it
     *  takes effect; a selection that is already marked writes nothing. */
    fun markReadingSelection(kind: String, markups: List<ReadingMarkup>) {
        // Empty input or a refused paid edit returns before any coroutine or lock is taken.
        if (markups.isEmpty() || !requirePaidEdit()) return
        scope.launch {
            markupPress.withLock {
                val positions = markups.flatMap { it.positions }
                when (val decision = answerRepeatedMarkup(kind, positions)) {
                    // An existing mark writes nothing and skips the after-edit step entirely.
                    MarkupRepeat.Decision.AlreadyMarked -> return@withLock
                    MarkupRepeat.Decision.Create -> {
                        writeReadingMarkups(kind, markups)
                        afterAnnotationEdit()
                    }
                    is MarkupRepeat.Decision.Remove, is MarkupRepeat.Decision.Recolor ->
                        afterAnnotationEdit()
                }
            }
        }
    }

    /** Deletes an annotation behind the gate, first dropping its selection and sticky panel. */
    fun deleteAnnotation(id: String, fromReadingMode: Boolean = false) {
        if (!gate(if (fromReadingMode) GatedAction.READING_MODE_DELETE else GatedAction.DELETE_ANNOTATION)) return
        // The selection and panel are dropped at once, before the deletion is launched, so neither
        // keeps pointing at the removed id.
        if (selectedHighlightId == id) clearHighlightSelection()
        closeStickyPanel(id)
        scope.launch {
            annotations.delete(id)
            afterAnnotationEdit()
        }
    }

    /** Recolor an annotation with a palette entry; an unknown index changes nothing. */
    fun setAnnotationColor(id: String, paletteIndex: Int, fromReadingMode: Boolean = false) {
        // The palette lookup runs before the gate, so an unknown index returns without checking
        // the gate.
        val rgb = ReaderPalette.rgb(paletteIndex) ?: return
        if (!gate(if (fromReadingMode) GatedAction.READING_MODE_RECOLOR else GatedAction.RECOLOR_ANNOTATION)) return
        scope.launch {
            annotations.setColor(id, rgb)
            afterAnnotationEdit()
        }
    }

    /** Text under the active selection or the open highlight, as a clipboard would expect. */
    fun getCopyableText(): String? =
        selection?.text?.takeIf { it.isNotBlank() } ?: selectedHighlightText?.takeIf { it.isNotBlank() }

    /** Lands on a guide-chosen source: in reading mode it becomes a reveal request for the
     *  reading view, otherwise the target is revealed directly. */
    fun landOnGuide(landing: ReadingGuideContext.Landing, annotationId: String? = null) {
        val target = ReaderTarget(
            page = landing.page,
            mode = if (readingMode) NoteSource.Mode.READING else NoteSource.Mode.PDF,
            annotationId = annotationId,
            blockId = landing.blockId,
            null,
            quote = landing.quote,
        )
        if (readingMode) {
            // The serial grows with every reading-mode landing, starting at 1, so landing twice on
            // the same target still gives a distinct request.
            readingReveal = ReadingRevealRequest(target, ++guideRevealSerial)
        } else {
            scope.launch { revealTarget(target) }
        }
    }

    /** The document structure as JSON, or null when it can't be read or parsed. */
    internal suspend fun guideAst(): JSONObject? {
        val bytes = try {
            structure.astBytes()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the broad catch below never swallows it; any other
            // failure to read counts as no structure.
            throw e
        } catch (e: Throwable) {
            null
        } ?: return null
        // Malformed UTF-8 is decoded with replacement characters; only a JSON parse failure yields
        // null.
        return runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
    }

    /** The open paper's locally stored card for guide context. Sample papers, and editions
     *  that don't keep cards for own PDFs, give none. */
    internal fun guideCard(): PaperCard? {
        val ctx = appContext ?: return null
        // A null paper counts as not a sample here.
        return if (BradaniaEdition.current.keepsCardsForOwnPDFs && paper?.isSample != true) {
            // A failing local store gives no card rather than an error.
            runCatching { AndroidPaperCards.localStore(ctx).card(readingFileId)?.card }.getOrNull()
        } else null
    }

    /**
     * Lets the reading guide offer and run the translation of a quoted
     * passage. Null without a context.
     */
    internal fun guideQuoteTranslator(): ReadingGuideSession.QuoteTranslator? {
        val context = appContext ?: return null
        return ReadingGuideSession.QuoteTranslator(
            { quote ->
                val paperLanguage = readingGuide?.context?.paperLanguage ?: "en"
                ReadingGuide.offersQuoteTranslation(
                    ReadingTranslationGate.missing(context) == null,
                    TranslationTarget.translating?.code,
                    TranslationSourceLanguage.detect(quote, paperLanguage),
                )
            },
            { quote, done ->
                val target = TranslationTarget.translating
                val answer = ReadingTranslationGate.ask(context, paper).selectionAnswer
                // A missing target or any answer other than START ends in Declined, so done is
                // always called.
                if (target != null && answer == SelectionTranslationState.Answer.START) {
                    scope.launch { GuideQuoteTranslationJob(done, context, quote, target).run() }
                } else {
                    done(ReadingGuideSession.QuoteTranslator.Outcome.Declined)
                }
            },
        )
    }

    /**
     * Why the guide should explain where its AI runs, or null when there is
     * nothing to show. Returning a reason marks it as shown.
     */
    internal fun guideAIPlacesReason(): ReadingGuideAIPlaces.Reason? {
        val context = appContext ?: return null
        val reason = ReadingGuideAIPlaces.reason(
            isSample = paper?.isSample == true,
            mainland = OwnKey.live?.isMainland == true,
            status = AndroidOnDeviceAI.status(context),
            deviceCapable = TranslationModelStore.modelRuns(context, false),
            ownKeyOffered = OwnKey.live?.isOffered == true,
            shown = ReadingGuidePrefs.aiPlacesShown,
        )
        // The flag is set only when a reason comes back, so a null result leaves later calls free
        // to show it.
        if (reason != null) {
            ReadingGuidePrefs.aiPlacesShown = true
        }
        return reason
    }

    fun translateSelection(surface: Analytics.Surface = Analytics.Surface.PDF) {
        val text = copyablePassage?.text ?: return
        translateSelectionText(text, surface)
    }

    fun translateSelectionText(text: String, surface: Analytics.Surface) {
        // The feature is recorded only when the ask reports true.
        if (paper != null && selectionTranslation.ask(paper, text)) {
            Analytics.featureUsed(Analytics.Feature.TRANSLATE, Analytics.Via.BUTTON, surface)
        }
    }

    /**
     * The passage to copy: exactly what Translate reads, from the drawn
     * selection or else the selected highlight. Null when there is nothing
     * readable.
     */
    val copyablePassage: QuotedPassage? get() {
        val drawn = selection
        if (drawn != null) {
            // A blank drawn selection returns null and does not fall back to the selected
            // highlight.
            val text = drawn.text.takeIf { it.isNotBlank() } ?: return null
            return QuotedPassage(text, listOf(drawn.pageIndex), pageLabels)
        }
        // The selected highlight is read only when no selection is drawn.
        val id = selectedHighlightId ?: return null
        return markupPassage(id)
    }

    /** The stored highlight behind [id] as a quoted passage. */
    fun markupPassage(id: String): QuotedPassage? = QuotedPassage.ofMarkup(
        annotations.highlights.filter { it.id == id }, pageLabels)

    /** Records the use, then copies [passage] with a citation in the current style. */
    fun copyWithCitation(passage: QuotedPassage, surface: Analytics.Surface,
                         via: Analytics.Via = Analytics.Via.BUTTON) {
        // The use is recorded before the context check, so it is counted even when no copy
        // follows.
        Analytics.featureUsed(Analytics.Feature.COPY_CITATION, via, surface)
        val context = appContext ?: return
        val style = CitationStylePreference.current
        // The style is read at tap time, so a change made while the job runs does not affect this
        // copy.
        scope.launch { CopyWithCitationJob(context, this@ReaderController, passage, style).run() }
    }

    /** A copy with its page: marks the hint as used and records the feature. */
    fun noteCopiedWithPage(surface: Analytics.Surface, via: Analytics.Via = Analytics.Via.BUTTON) {
        HintCenter.featureUsed(HintId.COPY_WITH_PAGE)
        Analytics.featureUsed(Analytics.Feature.COPY_WITH_PAGE, via, surface)
    }

    /** A plain copy: offers the copy-with-page hint. */
    fun noteCopiedPlain() {
        HintCenter.offer(HintId.COPY_WITH_PAGE)
    }

    /** The status line's current text, held by [noticeLine]. */
    val notice: String get() = noticeLine.text

    /**
     * Goes through the single status-line writer as a non-lasting notice.
     */
    fun announce(text: String) = showNotice(text)

    /** Shows the language-data prompt on the status line. */
    fun announceLanguageData(text: String, source: String, target: String) =
        noticeLine.showLanguageData(text, source, target)

    /** Withdraws the language-data prompt. */
    fun withdrawLanguageData() = noticeLine.withdrawLanguageData()

    /** The one writer for the status line. */
    internal fun showNotice(text: String, lasting: Boolean = false) = noticeLine.show(text, lasting)

    internal suspend fun citedPaper(): CitedPaper? {
        val context = appContext ?: return null
        val file = pdfFile ?: return null
        // The title falls back to the file's base name, so "smith2020.pdf" gives "smith2020".
        return CitedPapers.ofOpen(
            context, file,
            paper?.title ?: file.nameWithoutExtension,
            paper,
            syncContext?.documentId,
            syncContext?.groupId,
        )
    }

    fun copyCitation(kind: CitationCopy.Kind, messages: CitationCopy.Messages) {
        val context = appContext ?: return
        scope.launch { CopyCitationAction(context, kind, messages, this@ReaderController)() }
    }

    /**
     * Labels start empty and can only be replaced from inside this class.
     */
    var pageLabels: PageLabels by mutableStateOf(PageLabels(emptyList()))
        private set

    val copyableCitation: String? get() = copyablePassage?.withPage


    override fun notesSnapshot(): NotesFolderSync.Snapshot? {
        // A mirror never supplies a snapshot, and neither does a controller whose annotations have
        // not loaded yet, because its highlight list could still be incomplete.
        if (mirror || !annotationsLoaded) return null
        val file = pdfFile ?: return null
        return NotesFolderSync.Snapshot(
            file,
            paper?.title ?: file.nameWithoutExtension,
            paper,
            syncContext?.documentId,
            syncContext?.groupId,
            annotations.highlights,
            pageLabels,
        )
    }

    fun cancelStickyEdit() { stickyEdit = null }

    fun confirmStickyEdit(text: String) {
        val (id, initial) = stickyEdit ?: return
        // Unchanged text closes the editor without passing the gate or saving, so a no-op edit
        // never spends a gated action.
        if (text == initial) { stickyEdit = null; return }
        // The gated action follows the annotation's kind
        val verb = when (kindOf(id)) {
            "text" -> GatedAction.EDIT_FREE_TEXT
            in AnnotationKind.BODY_IN_TEXT -> GatedAction.EDIT_STICKY
            else -> GatedAction.EDIT_COMMENT
        }
        // A refused gate returns with the edit still open, so the typed text is not lost.
        if (!gate(verb)) return
        // A blank body is not saved for kinds whose body is their text
        if (text.isBlank() && kindOf(id) in AnnotationKind.BODY_IN_TEXT) {
            stickyEdit = null; return
        }
        // The editor closes before the save starts. The save runs later on the scope, and
        // afterAnnotationEdit follows updateText in the same coroutine.
        stickyEdit = null
        scope.launch { annotations.updateText(id, text); afterAnnotationEdit() }
    }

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
    internal suspend fun createAnnotation(
        type: String,
        positions: List<AnnotationPosition>,
        pageText: String?,
        pageIndex: Int,
        rects: List<RectF>,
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
            type, positions, pageText.orEmpty(), pageIndex, rects,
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
            selectedHighlightId = id
            view?.setSelectedHighlight(id)
        }
    }

    /** Common tail of every annotation edit. */
    private suspend fun afterAnnotationEdit() {
        refreshHighlightOverlay()
        // The overlay is always redrawn; sync runs only when allowed.
        if (canSync) syncAnnotations()
    }

    /** Re-applies highlights to the visible page views. Never wipes annotations. */
    private suspend fun refreshHighlightOverlay() {
        val doc = document ?: return
        // Used only as a gate: nothing is drawn until some viewport exists, and the returned value
        // is ignored.
        lastViewport ?: return
        val boxes = mutableListOf<PdfPageView.HighlightBox>()
        for (i in visiblePages()) {
            // A visible page with no viewport yet is skipped; the other pages still get their
            // highlights.
            val pvp = viewportFor(i) ?: continue
            // Rects that don't map into view coordinates are dropped without being drawn.
            boxes += annotations.highlights
                .filter { it.pageIndex == i && !isHidden(it.kind) }
                .flatMap { h -> h.pageRects.mapNotNull { rectF -> doc.pageRectToView(pvp, rectF)?.let { AnnotationPainter.box(h, it, pvp.scale) } } }
        }
        view?.showHighlights(boxes)
        // Drop a selection whose highlight no longer exists.
        if (annotations.highlights.none { it.id == selectedHighlightId }) clearHighlightSelection()
    }

    suspend fun refreshSearchOverlay() {
        val view = this.view ?: return
        val doc = this.document ?: return
        lastViewport ?: return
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
        view?.zoomStep(KEY_ZOOM_STEP)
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
        if (v == null || !v.scrollByPixels(KEY_LINE_DP * density * direction))
            turnPage(direction)
    }

    fun deselect() {
        clearSelection()
        clearHighlightSelection()
    }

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
        return PageLayout.twoUp(view.width.toFloat(), view.height.toFloat(), pageCount)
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

    /** A text selection between two points, with its spans and text. */
    data class ActiveSelection(
        val start: TextPoint,
        val end: TextPoint,
        val spans: List<SelectionSpan>,
        val text: String,
    ) {
        /** The page the selection starts on. */
        val pageIndex: Int
            get() = start.page
    }

    /** One pending point placement: the page and point. */
    data class PagePointDraft(
        val kind: ArmedTool.PlaceKind,
        val pageIndex: Int,
        val pageX: Double,
        val pageY: Double,
    ) {

        /** A zero-area position at the point (page numbers are 1-based). */
        val position: AnnotationPosition
            get() = AnnotationPosition(pageX, pageY, pageX, pageY, pageIndex + 1)

        /** The degenerate rect at the point. */
        val pointRect: RectF
            get() = RectF(pageX.toFloat(), pageY.toFloat(), pageX.toFloat(), pageY.toFloat())
    }

    /**
     * Markup made while reading: its positions, its text, its rects by page, and
     * optionally the block and range it came from.
     */
    class ReadingMarkup(
        val positions: List<AnnotationPosition>,
        val text: String,
        val rectsByPage: Map<Int, List<RectF>>,
        val sourceBlockId: String? = null,
        val blockRange: IntRange? = null,
    )

    /**
     * Not a data class, so two requests compare by identity even when target and serial match; the
     * serial is the only field that tells apart requests for the same target.
     */
    class ReadingRevealRequest(
        val target: ReaderTarget,
        val serial: Int,
    )

    /**
     * Declaration order gives each tab its ordinal.
     */
    enum class SidebarTab { THUMBNAILS, ANNOTATIONS, OUTLINE, FIGURES }

    /** A kind of annotation that can be hidden in the reader. */
    enum class HideOption { MARKUP, STICKY, INK }

    companion object {
        // 3000 ms is 3 s.
        private const val ANNOTATIONS_WAIT_MILLIS = 3000L
        private const val FREE_TEXT_FONT_SIZE = 14.0
        private const val KEY_LINE_DP = 60.0f
        private const val KEY_ZOOM_STEP = 1.25f
        // 6000 ms is 6 s.
        private const val NOTICE_MILLIS = 6000L
        private const val THEME_REVEAL_LEAD_PT = 150.0f
    }
}
