package com.bradania.zotero.reader

import android.graphics.Rect
import android.util.Size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reader.citation.ReaderCitations
import com.bradania.zotero.reading.ReadingBookmark
import com.bradania.zotero.similar.PassageLanding
import com.bradania.zotero.similar.SimilarQuery
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReaderController(
    private val paper: OpenPaper,
    private val scope: CoroutineScope,
    internal val annotations: AnnotationDocModel,
    private val position: ReaderPositionTracker,
    val citations: ReaderCitations,
    val similar: ReaderSimilar,
) : NotesFolderSync.Source {

    private var document: OpenPdfDocument? = null
    private var passageTint: OpenPdfDocument.SearchHit? = null
    private var textMarginAsked = false
    private var pageSizes: List<Size> = emptyList()

    val figureExport = ReaderFigureExport({ paper }, { document })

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

    internal val sync = ReaderAnnotationSync(
        paper,
        annotations,
        scope,
        { setAnnotationHistory(annotations.history) },
        { refreshInkOverlay() },
        { position.sidecarRoundCarriedPosition() },
    )

    fun syncAnnotations(trigger: Analytics.SyncTrigger = Analytics.SyncTrigger.EDIT) {
        sync.sync(trigger = trigger)
    }

    internal val export = ReaderExport(
        paper,
        scope,
        { document },
        { pageLabels },
        { canSync },
        { status: SyncStatus -> sync.post(status) },
    )

    var readingBookmarks: List<ReadingBookmark> by mutableStateOf(emptyList())
        private set

    companion object
}
