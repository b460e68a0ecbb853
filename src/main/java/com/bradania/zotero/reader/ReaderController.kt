package com.bradania.zotero.reader

import android.content.Context
import android.graphics.RectF
import android.util.Size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.ReadingTally
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reader.citation.ReaderCitations
import com.bradania.zotero.reading.ReadingBookmarkStore
import com.bradania.zotero.reading.guide.ReadingGuideFind
import com.bradania.zotero.reading.guide.ReadingGuideSession
import com.bradania.zotero.ui.PageColor
import com.bradania.zotero.zotero.ZoteroSyncContext
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Holds the state that drives the reader view: rendering, selection,
 * annotations, bookmarks and the reading guide.
 */
class ReaderController(
    val pdfFile: File,
    val syncContext: ZoteroSyncContext,
    private val initialPage: Int,
    private val paper: OpenPaper,
    private val appContext: Context,
    private val mirror: Boolean,
    private val scope: CoroutineScope,
) : NotesFolderSync.Source {

    /**
     * Values held in hidden; the visible-rows memo is keyed on that set too, so a changed set does
     * not reuse the rows filtered for the old one.
     */
    enum class HideOption {
        MARKUP,
        STICKY,
        INK,
    }

    private var annotationsLoaded = false
    private var document: OpenPdfDocument? = null
    var flash: Pair<Int, List<RectF>>? = null // rects to pulse briefly after "Show in PDF"
    private var flashJob: Job? = null
    private var guideRevealSerial = 0
    var onBlankTap: ((Boolean) -> Unit)? = null

    // page marks cached against the highlights and page they were built from
    private var pageMarksMemo: Triple<List<StoredHighlight>, Int, List<PageMark>>? = null
    private var passageTint: OpenPdfDocument.SearchHit? = null
    private var previousInkTool: Boolean? = null
    private var renderJob: Job? = null
    private var renderingPaused = false
    private var selectionJob: Job? = null
    private var sessionFigurePins = 0
    private var sessionSearches = 0
    private var splitRequested = false
    var suppressNextReadingFollow = false
    private var textMarginAsked = false
    private var translationEngine: ReaderTranslation? = null
    var view: PdfPageView? = null

    // visible rows cached against the highlights and hide options they were filtered from
    private var visibleRowsMemo: Triple<List<StoredHighlight>, Set<HideOption>, List<StoredHighlight>>? = null

    /**
     * Stays 0 until a page count is assigned, so loops over pages do nothing before that.
     */
    var pageCount by mutableIntStateOf(0)
    private val bottomDock = BottomDock()
    /**
     * Starts on the same page given to the position tracker, so both agree before any scrolling.
     */
    var pageIndex by mutableIntStateOf(initialPage)
    var error by mutableStateOf<String?>(null)
    var scrollMode by mutableStateOf(false)
    private var pageSizes: List<Size>? = null

    /**
     * The lambda reads the document field each time it runs, so the renderer sees whatever
     * document is open at that moment, and null before one is open or after it is cleared.
     */
    private val pages = ReaderPageRenderer(appContext, scope, ReaderPageCache()) { document }
    val annotations = AnnotationDocModel(pdfFile)
    private val ink = InkDocModel(pdfFile)
    private val position = ReaderPositionTracker(initialPage)
    private val geometry = ReaderPageGeometry()
    /**
     * Empty means no annotation kind is hidden.
     */
    var hidden by mutableStateOf(emptySet<HideOption>())
    private val edits = ReaderUndo()
    private val sessionTally = ReadingTally()
    var readingMode by mutableStateOf(false)
    /**
     * Wall-clock time taken when the controller is built, so the session begins at construction
     * rather than at the first render.
     */
    private val sessionStartedAt = System.currentTimeMillis()
    private val sessionModes = mutableSetOf<String>()
    /**
     * Absolute path, not canonical, so two paths that reach the same file through a symlink give
     * two different ids.
     */
    private val readingFileId: String = pdfFile.absolutePath
    var sidebarShown by mutableStateOf(false)
    var sidebarTab by mutableStateOf(SidebarTab.Outline)
    var armedTool by mutableStateOf<ReaderTool?>(null)
    var annotationHistory by mutableStateOf(Pair(false, false))
    private val FLASH_BLINKS = 2
    private val FLASH_BLINK_MILLIS = 170L
    var readingReveal by mutableStateOf<Int?>(null)
    private val structure = ReaderStructure()
    private val translationRan = Analytics.TranslationRanOnce()
    var translationPaintSource by mutableStateOf(false)
    private val figureExport = ReaderFigureExport(appContext, scope)
    private val citations = ReaderCitations(appContext, scope)
    private val similar = ReaderSimilar(appContext, scope)
    var readingBlockRequest by mutableStateOf<ReadingBlockRequest?>(null)
    var textMargin by mutableStateOf<Float?>(null)
    var firstCitationBox by mutableStateOf<Pair<Int, RectF>?>(null)
    private val anchoring = ReaderAnchoring()
    private val sync = ReaderAnnotationSync(appContext, scope)
    private val export = ReaderExport(appContext, scope)
    private val readingBookmarkStore = ReadingBookmarkStore(appContext)
    var readingBookmarks by mutableStateOf(emptySet<Int>())
    var readingSplitWanted by mutableStateOf(false)
    var windowCompact by mutableStateOf(false)
    var readingScrollTarget by mutableStateOf<Int?>(null)
    var readingSourcePage by mutableIntStateOf(0)
    var readingUnavailableNotice by mutableStateOf(false)
    private val bookmarkStore = BookmarkStore(appContext)
    var bookmarks by mutableStateOf(emptySet<Int>())
    private val ocr = ReaderOcr(appContext, scope)
    private val find = ReaderFindModel(scope)
    private var inkSearchBoxes: Map<Int, List<RectF>> = emptyMap()
    /**
     * Overrides nothing, so every gate takes the default that ReaderGestures.Gates itself
     * provides.
     */
    private val gateHandle = object : ReaderGestures.Gates {}
    /**
     * Reading this before it is first assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var pageColor: PageColor
    var selection by mutableStateOf<Pair<Int, List<RectF>>?>(null)
    var selectedHighlightId by mutableStateOf<String?>(null)

    // serialises markup presses so one finishes before the next starts
    private val markupPress = Mutex()
    var selectedPaletteIndex by mutableStateOf(0)
    private val handwriting = ReaderInk()
    var highlightPenOutcome by mutableStateOf<HighlightPenOutcome?>(null)

    /**
     * Finished strokes are handed back through finishTextHighlight, so text highlights drawn with
     * the pen go through the same path as the rest of this controller.
     */
    private val textUnderStroke = TextUnderStroke(scope) { page, touchedChars, proposed, committed ->
        finishTextHighlight(page, touchedChars, proposed, committed)
    }
    var pointDraft by mutableStateOf<Pair<Int, Offset>?>(null)
    var stickyEdit by mutableStateOf<Pair<Int, String>?>(null)
    var openStickyPanels by mutableStateOf(emptySet<Int>())
    var stickiesOpeningToWrite by mutableStateOf(emptySet<Int>())
    private val selectionTranslation = SelectionTranslation(appContext, scope)
    private val readingGuide = ReadingGuideSession()
    private val guideFind = ReadingGuideFind()
    var pageLabels by mutableStateOf<List<String>?>(null)
    private val noticeLine = ReaderNoticeLine(scope)
    private val conflicts = ReaderConflicts()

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
