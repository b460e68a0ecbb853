package com.bradania.zotero.reader

import android.content.Context
import android.graphics.RectF
import android.os.ParcelFileDescriptor
import android.util.Size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.annotations.MarginStampCleanup
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.ReadingTally
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PdfiumEngine
import com.bradania.zotero.reader.citation.ReaderCitations
import com.bradania.zotero.reading.ReadingBookmarkStore
import com.bradania.zotero.reading.guide.ReadingGuideFind
import com.bradania.zotero.reading.guide.ReadingGuideSession
import com.bradania.zotero.reading.guide.ReadingGuideStore
import com.bradania.zotero.similar.PassageLanding
import com.bradania.zotero.sync.PaperSyncGate
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.PageColor
import com.bradania.zotero.zotero.ZoteroSyncContext
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class ReaderController(
    descriptor: ParcelFileDescriptor,
    private val pdfFile: File?,
    private val syncContext: ZoteroSyncContext?,
    private val initialPage: Int,
    private val paper: OpenPaper?,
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

    var error by mutableStateOf<String?>(null)
        private set
    var scrollMode by mutableStateOf(AppPrefs.scrollMode)
    private var pageSizes: List<Size> = emptyList()
    private val pages = ReaderPageRenderer(
        scope,
        { document },
        { pageSizes },
    )
    // Markup and drawing each have their own model and their own sidecar;
    // without a PDF file neither has a store.
    private val annotations = AnnotationDocModel(pdfFile?.let { AnnotationSidecarStore(it) })
    internal val ink = InkDocModel(pdfFile?.let { InkSidecarStore(it) })
    private val position = ReaderPositionTracker(
        scope, syncContext, appContext, pdfFile, mirror, ink,
        { pageIndex }, { pageCount }, { showPage(it) }, { pageLabels },
    )
    private val geometry = ReaderPageGeometry()

    var hidden by mutableStateOf<Set<String>>(emptySet())
    private val edits = ReaderUndo(
        ReaderSidecarReverter(
            annotations,
            ink,
            { refreshInkOverlay() },
            {
                annotationHistory = annotations.history
                afterAnnotationEdit()
            },
            { refreshCitationOverlay() },
        ),
        { pageIndex },
    )
    private val sessionTally = ReadingTally()

    init {
        // Records an undo snapshot before each annotation edit is applied.
        annotations.onBeforeEdit = { edits.capture(it) }
        annotations.onForeignChange = { scope.launch { refreshHighlightOverlay() } }
        annotations.tally = sessionTally
        ink.tally = sessionTally
        // Other readers of the same file hear about sidecar changes through the bus.
        pdfFile?.path?.let { path ->
            annotations.onChanged = { SidecarChangeBus.changed(path, this) }
            ink.onChanged = { SidecarChangeBus.changed(path, this) }
            // Notices from the bus about this file redraw only the ink overlay here.
            SidecarChangeBus.register(path, this) { refreshInkOverlay() }
        }
    }

    var readingMode by mutableStateOf(false)
    private val sessionStartedAt = System.currentTimeMillis()
    private val sessionModes = mutableSetOf("pdf")
    /** The document's file name without ".pdf", or "document" without a file. */
    val readingFileId: String =
        pdfFile?.name?.removeSuffix(".pdf") ?: "document"

    var sidebarShown by mutableStateOf(false)
    var sidebarTab by mutableStateOf(AppPrefs.sidebarTab)
    var armedTool by mutableStateOf<ReaderTool?>(null)
        private set
    var annotationHistory by mutableStateOf<List<AnnotationAction>>(emptyList())
        private set

    /** The number of blinks in one flash. */
    private val FLASH_BLINKS: Int = 3
    /** Width of one blink half-cycle, in milliseconds. */
    private val FLASH_BLINK_MILLIS: Long = 160
    var readingReveal by mutableStateOf<ReadingReveal?>(null)
        private set

    private val structure = ReaderStructure.forReader(
        scope,
        { document },
        { pageCount },
        readingFileId,
        pdfFile,
        appContext?.cacheDir,
        { pageLabels },
        { ocr },
    )

    private val translationRan = Analytics.TranslationRanOnce()
    var translationPaintSource by mutableStateOf<String?>(null)

    private val figureExport = ReaderFigureExport(
        scope,
        appContext,
        { document },
        pdfFile,
        { pageCount },
        structure,
    )
    val citations = ReaderCitations(scope, structure, appContext, readingFileId)
    val similar = ReaderSimilar(pdfFile, structure)
    var readingBlockRequest by mutableStateOf<Pair<FigureRefId, Int>?>(null)
        private set
    var textMargin by mutableStateOf<Pair<String, ZoteroPdfRect>?>(null)
    var firstCitationBox by mutableStateOf<Pair<String, ZoteroPdfRect>?>(null)

    private val anchoring = ReaderAnchoring(pdfFile, annotations, structure) { pageSizes }
    internal val sync = ReaderAnnotationSync(
        scope, syncContext, appContext, mirror, annotations, ink, anchoring,
        { refreshHighlightOverlay() },
        { refreshInkOverlay() },
        { edits.canUndo },
        { annotationsLoaded },
        edits::record,
    )

    private val export = ReaderExport(
        scope,
        { pageCount },
        annotations,
        ink,
        structure,
        paper,
        pdfFile,
        readingFileId,
        syncContext,
        appContext,
        { runCatching { citedPaper() }.getOrNull() },
        { pageIndex },
        { pageLabels },
        { showPage(it) },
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
    var readingBookmarks by mutableStateOf<List<ReadingBookmark>>(emptyList())
        private set
    var readingSplitWanted by mutableStateOf(AppPrefs.readingModeSplitPDF)
        private set
    var windowCompact by mutableStateOf(false)
        private set
    var readingScrollTarget by mutableStateOf<ReadingScrollTarget?>(null)
        private set
    var readingSourcePage by mutableIntStateOf(1)
        private set
    var readingUnavailableNotice by mutableStateOf(false)
        private set

    private val bookmarkStore = if (pdfFile != null) BookmarkStore(pdfFile) else null
    var bookmarks by mutableStateOf<Set<Int>>(emptySet())
        private set

    /**
     * OCR is enabled only outside mirror mode; cached page renders are invalidated when OCR
     * reports a change.
     */
    internal val ocr = ReaderOcr(pdfFile?.absolutePath, !mirror) {
        pages.invalidate()
    }

    private val find = ReaderFindModel(
        scope,
        { document },
        { pageCount },
        { pageIndex },
        { showPage(it) },
        { pageSizes },
        { pageLabels },
        { ocr },
        { annotations },
        { ink },
        inkSearch(),
        { inkSearchBoxes },
    )

    private var inkSearchBoxes: Map<Int, List<RectF>> = emptyMap()

    /** This reader as the sync gate sees it while the paper is open. */
    private val gateHandle =
        object : PaperSyncGate.OpenPaper {
            override suspend fun syncNow(): Boolean = sync.syncAndWait()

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
                    importArchiveInner(archive, annotations, ink, bindToSync)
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
                sync.takeOutMarginStamps { annotation -> scan.covers(annotation) }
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

    var selection by mutableStateOf<ReaderSelection?>(null)
    var selectedHighlightId by mutableStateOf<String?>(null)

    private var pageColor = PageColor.PAPER

    private val markupPress = Mutex()
    var selectedPaletteIndex by mutableStateOf(AppPrefs.penPaletteIndex)

    private val handwriting = ReaderInk(
        scope, ink, geometry, edits,
        { pageIndex },
        { pageSizes },
        { selectedPaletteIndex },
        { mirror },
        ::refreshInkOverlay,
        { pageCount },
        { document },
        { armedTool },
        { pageColor },
    )

    var highlightPenOutcome by mutableStateOf<HighlightPenOutcome?>(null)
    private val textUnderStroke: TextUnderStroke = PdfiumTextUnderStroke(
        { document },
        ocr.textUnderStroke,
    )

    var pointDraft by mutableStateOf<PointDraft?>(null)

    var stickyEdit by mutableStateOf<StickyEdit?>(null)
    var openStickyPanels by mutableStateOf<List<StickyEdit>>(emptyList())
    var stickiesOpeningToWrite by mutableStateOf<Set<String>>(emptySet())

    private val selectionTranslation = SelectionTranslation(appContext, scope)
    private val readingGuide: ReadingGuideSession? =
        if (BradaniaEdition.current.offersReadingGuide && ReadingGuideStore.shared != null) {
            ReadingGuideSession(
                scope,
                remindsByReadingPlan = BradaniaEdition.current.remindsByReadingPlan,
            )
        } else {
            null
        }
    private val guideFind = ReadingGuideFind()
    var pageLabels by mutableStateOf(PageLabels.NONE)
        private set
    private val noticeLine = ReaderNoticeLine(scope, 6000L)
    private val conflicts = ReaderConflicts(
        scope,
        annotations,
        syncContext,
        { block -> edits.grouped(block) },
        { afterAnnotationEdit() },
    )

    companion object
}
