package com.bradania.zotero.reader

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.ai.PaperCardSidecar
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.requireFor
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintId
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.onboarding.TrialTryCard
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.ZoteroSyncContext
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * State and logic of the PDF reader for one open paper.
 */
class ReaderController internal constructor(
    val pdfFile: File?,
    val syncContext: ZoteroSyncContext?,
    private val paper: OpenPaper?,
    private val mirror: Boolean,
    /** Scope the controller's coroutines are launched in. */
    private val scope: CoroutineScope,
    /** Highlight/note store for this document. */
    val annotations: AnnotationDocModel,
    /** Pen annotations for this document. */
    private val ink: InkDocModel,
    readingModeState: MutableState<Boolean>,
    private val sessionModes: MutableSet<String>,
    val readingFileId: String,
    sidebarShownState: MutableState<Boolean>,
    sidebarTabState: MutableState<SidebarTab>,
    /** The single armed per-touch tool (see [ArmedTool]); null when none is armed. */
    armedToolState: MutableState<ArmedTool?>,
    annotationHistoryState: MutableState<List<AnnotationDocModel.HistoryRow>>,
    val structure: ReaderStructure,
    private val anchoring: ReaderAnchoring,
    private val handwriting: ReaderInk,
) : NotesFolderSync.Source {

    companion object {}

    /** Annotation kinds that can be hidden from the page. */
    enum class HideOption { MARKUP, STICKY, INK }

    var readingMode by readingModeState

    private var document: OpenPdfDocument? = null

    private var view: PdfPageView? = null

    /** Figures pinned during this session. */
    private var sessionFigurePins = 0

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

    /** Tabs of the reader sidebar. */
    enum class SidebarTab { THUMBNAILS, ANNOTATIONS, OUTLINE, FIGURES }

    private var sidebarShown by sidebarShownState
    var sidebarTab by sidebarTabState
        private set
    var armedTool by armedToolState
        private set
    /** The annotation store's history rows, as of the last [refreshAnnotationHistory]. */
    var annotationHistory by annotationHistoryState
        private set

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

    var splitRequested = false
        private set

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
}
