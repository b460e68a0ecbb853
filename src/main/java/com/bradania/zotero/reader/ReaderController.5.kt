package com.bradania.zotero.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.OpenPdfDocument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class ReaderController(
    private val scope: CoroutineScope,
) : NotesFolderSync.Source {

    // --- Annotation doc-model ---
    val annotations: AnnotationDocModel = AnnotationDocModel(scope)

    private var view: PdfPageView? = null

    private var document: OpenPdfDocument? = null

    /** Number of on/off blink cycles in a flash. */
    private val FLASH_BLINKS: Int

    /** Length of one blink phase, in milliseconds. */
    private val FLASH_BLINK_MILLIS: Long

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
            setAnnotationHistory(annotations.history)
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
        setSelectedHighlightId(id)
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

    /** True once the annotation model has finished loading. */
    private var annotationsLoaded: Boolean = false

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
        withTimeoutOrNull(3_000) {
            while (!annotationsLoaded) delay(50)
        }
        // De-duplicate highlights by id before picking the landing.
        val pool = annotations.highlights.distinctBy { it.id }
        val pick = ThemeReveal.pdfLanding(
            target,
            pool.map { h -> h.id to h.remoteKey },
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
                        revealReadingSource(hit.pageIndex, lineTop, 150f)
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
                    revealReadingSource(page, lineTop, 150f)
                }
                if (rects.isEmpty()) return false
                flashRects(page, rects)
                return true
            }
        }
    }

    /** A reading-mode reveal of [target]; [serial] tells repeated requests apart. */
    class ReadingRevealRequest(val target: ReaderTarget, val serial: Int)

    /**
     * Compose state, so setting a new request recomposes readers.
     */
    var readingReveal: ReadingRevealRequest? by mutableStateOf(null)
}
