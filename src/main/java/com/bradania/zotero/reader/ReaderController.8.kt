package com.bradania.zotero.reader

import android.content.Context
import android.graphics.RectF
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.LayoutFingerprintReporter
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reading.ReadingBookmark
import com.bradania.zotero.reading.ReadingBookmarkStore
import com.bradania.zotero.reading.ReadingScrollTarget
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File

class ReaderController(
    internal val pdfFile: File?,
    /** The app context; null when the controller has no recognition or ink search. */
    private val appContext: Context? = null,
    /** Whether this controller backs a mirror window. A mirror does not persist
     *  the last-open mode, the resume position or the layout fingerprint. */
    private val mirror: Boolean = false,
    internal val annotations: AnnotationDocModel,
    val readingFileId: String,
    val structure: ReaderStructure,
    private val readingBookmarkStore: ReadingBookmarkStore? = null,
    private val bookmarkStore: BookmarkStore? = null,
) : NotesFolderSync.Source {
    companion object

    /**
     * SupervisorJob keeps one failed child from cancelling the others; Main keeps the state writes
     * on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // The open document, or null before it opens.
    private var document: OpenPdfDocument? = null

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
    fun setCompactWidth(compact: Boolean) {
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

    internal val ocr = ReaderOcr(appContext, scope) {
        // New recognized text: refresh the search and the figures.
        find.refreshAfterRecognition()
        structure.refreshFiguresAfterRecognition()
    }

    val find = ReaderFindModel(
        { document },
        { pageCount },
        { pageIndex },
        { goToPage(it) },
        { scope.launch { ocr.recognizeAll() } },
        { annotations.highlights },
        { sessionSearches++ },
        { ocr.layer() },
        { ocr.status },
        {
            inkSearchBoxes = emptyMap()
            // Old boxes are cleared first so earlier matches are not kept while this search runs;
            // the result replaces the whole map.
            scope.launch { inkSearchBoxes = find.searchInk() }
        },
        inkSearch(),
    )

    // Boxes of ink matches per page index.
    private var inkSearchBoxes: Map<Int, List<RectF>> = emptyMap()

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
}
