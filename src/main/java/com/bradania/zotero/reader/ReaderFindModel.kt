package com.bradania.zotero.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.ocr.OcrFind
import com.bradania.zotero.pdf.ocr.OcrStatus
import com.bradania.zotero.pdf.ocr.OcrTextLayer
import com.bradania.zotero.search.LibraryTextIndex
import com.bradania.zotero.ui.AppPrefs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Owns the whole Find feature: the field's open/closed state, the search query
 * and its hits, which hit is current, and the two fields' focus.
 *
 * The reader still does the two things this cannot do itself: move between pages
 * and turn a hit into a highlight rectangle.
 */
class ReaderFindModel(
    /** Commands belong to the model; it launches its own search work. */
    private val scope: CoroutineScope,
    private val document: () -> OpenPdfDocument?,
    private val pageCount: () -> Int,
    /** Where the reader's viewport is now: the search starts there and wraps round. */
    private val currentPage: () -> Int,
    /** Scroll the reader to a page. The model decides *which*; the reader owns *how*. */
    private val goToPage: (Int) -> Unit,
    /** A hit was selected or moved on: the reader repaints the highlights and the marks. */
    private val onHitsChanged: () -> Unit,
    /** The paper's own notes, searchable by the text they quote and the comment written under them. */
    private val annotations: () -> List<StoredHighlight> = { emptyList() },
    private val onSearched: () -> Unit = {},
    /**
     * Text recognised on this paper's scanned pages, or null when there is none.
     * Recognised pages are answered from this layer instead of the file's own text.
     */
    private val recognized: () -> OcrTextLayer? = { null },
    private val recognitionStatus: () -> OcrStatus = { OcrStatus.Unknown },
    /** Search of the paper's ink; null when this model has none. */
    private val ink: InkSearch? = null,
    /** The ink hits were emptied. */
    private val onInkCleared: () -> Unit = {},
) {
    /**
     * Search the paper's ink: notes are drawn paths, and the PDF index cannot find
     * what it cannot read.
     */
    class InkSearch(
        val search: suspend (String) -> List<LibraryTextIndex.InkHit>,
        /** Says how much fresh ink there is to account for. */
        val refresh: suspend () -> Int,
    )

    /** The ink hits for the current query. Empty for a paper without any. */
    var inkHits by mutableStateOf(emptyList<LibraryTextIndex.InkHit>())
        private set

    /** True while the ink is being read. */
    var isReadingInk by mutableStateOf(false)
        private set

    private var inkJob: Job? = null

    private var searchJob: Job? = null

    /** Whether the note hits are limited to sticky notes. */
    var stickyOnly by mutableStateOf(AppPrefs.findStickyOnly)

    enum class Field { QUERY, PAGE }

    /** Whether the field is on at all. */
    var active by mutableStateOf(false)
        private set

    var query by mutableStateOf("")
        private set

    var hits by mutableStateOf(emptyList<OpenPdfDocument.SearchHit>())
        private set

    /** `-1` when nothing is highlighted; moving past either end wraps. */
    var currentIndex by mutableIntStateOf(-1)
        private set

    var searching by mutableStateOf(false)
        private set

    /** Which field is asking for the keyboard. */
    var focusRequest by mutableStateOf<Field?>(null)

    /** Whether this model was given an ink search. */
    val hasInkSearch: Boolean get() = ink != null

    /**
     * The paper's notes matching the query, one per id, by page. With [stickyOnly]
     * only sticky notes count; a blank query matches every note.
     */
    val annotationHits: List<StoredHighlight>
        get() = annotations()
            .distinctBy { it.id }
            .filter { !stickyOnly || it.kind == "sticky_note" }
            .filter {
                // A blank query keeps every note that passed the sticky filter.
                query.isBlank() ||
                    it.text?.contains(query, ignoreCase = true) == true ||
                    it.comment?.contains(query, ignoreCase = true) == true
            }
            .sortedBy { it.pageIndex }

    /** What to tell the user about recognised text alongside the search result. */
    val recognitionNotice: OcrFind.Notice?
        get() {
            val layer = recognized()
            return OcrFind.notice(
                query,
                searching,
                hits.size,
                hits.count { it.recognized },
                layer?.pages?.isNotEmpty() == true,
                recognitionStatus(),
            )
        }

    fun open(focus: Field? = null) {
        active = true
        if (focus != null) focusRequest = focus
    }

    fun close() {
        active = false
        // The search is cancelled before the fields are cleared, so a running scan cannot fill
        // them again.
        searchJob?.cancel()
        searching = false
        query = ""
        hits = emptyList()
        currentIndex = -1
        onHitsChanged()
        clearInk()
    }

    private fun clearInk() {
        inkJob?.cancel()
        inkJob = null
        inkHits = emptyList()
        isReadingInk = false
        onInkCleared()
    }

    /**
     * Runs the ink search beside the text search rather than instead of it. Whatever
     * is already indexed answers at once; if the refresh read fresh ink, the search
     * runs again.
     */
    private fun searchInkFor(q: String) {
        clearInk()
        // clearInk runs first, so a blank query or a model without ink search ends with no ink
        // hits.
        if (ink == null || q.isBlank()) return
        isReadingInk = true
        inkJob = scope.launch {
            try {
                // Whatever is already indexed answers at once; the rest arrives.
                val now = ink.search(q)
                inkHits = now
                val freshlyRead = ink.refresh()
                /* Ink read by the refresh is only found by searching again. */
                if (freshlyRead > 0) inkHits = ink.search(q)
            } finally {
                if (inkJob == null || inkJob === coroutineContext[Job]) isReadingInk = false
            }
        }
    }

    fun submit(newQuery: String) = run(newQuery, refresh = false)

    /**
     * A recogniser finishes a page in the background; the count has to move without
     * the user asking it to. This is `run` without the part that says "the query
     * changed", and it keeps the current hit when there are hits.
     */
    fun refreshAfterRecognition() {
        if (!active || query.isBlank()) return
        // With no hits there is nothing to keep, so a full run resets the position and lands on
        // the first match again.
        run(query, refresh = hits.isNotEmpty())
    }

    private fun run(q: String, refresh: Boolean) {
        /* The answer on the screen, held by what it *is*. */
        val keep = if (refresh) hits.getOrNull(currentIndex) else null

        query = q
        // The previous scan is cancelled so its late pages cannot be mixed into the new hits.
        searchJob?.cancel()
        if (!refresh) {
            hits = emptyList()
            currentIndex = -1
            // Old highlights are dropped at once, before any new page has been searched.
            onHitsChanged()
            /* The ink search starts before the page scan. */
            searchInkFor(q)
        }

        if (q.isBlank()) {
            searching = false
            return
        }
        // Without a document, searching stays false and the cleared hits stand.
        val doc = document() ?: return
        searching = true

        searchJob = scope.launch {
            /*
             * Searching outward from the reader's page rather than 0..n, then wrapping
             * round: everything is still searched.
             */
            val from = currentPage()
            val pages = pageCount()

            /* Recognised pages are answered from the recognised text layer. */
            val layer = recognized()
            val recognitionOf = layer?.recognizedPageIndices ?: emptySet()
            // Recognised hits are grouped by page once, so the page loop looks them up instead of
            // searching the layer again.
            val fromImages = layer?.search(q)?.let { ReaderOcr.searchHits(it) }?.groupBy { it.pageIndex }.orEmpty()
            val found = mutableListOf<OpenPdfDocument.SearchHit>()

            // Pages are visited from the reader's page to the end, then from the start: from 3 of
            // 5 pages gives 3, 4, 0, 1, 2.
            for (page in (from until pages) + (0 until from)) {
                val onPage = if (page in recognitionOf) {
                    fromImages[page].orEmpty()
                } else {
                    /* A page whose search fails counts as having no hits. */
                    runCatching { doc.search(page, q) }.getOrElse { emptyList() }
                }
                if (onPage.isEmpty()) continue
                found += onPage
                // A refresh collects every page first and publishes once at the end, so the
                // current hit is not reset while the scan is still running.
                if (refresh) continue

                /* Show matches as they are found, in reading order. */
                val held = hits.getOrNull(currentIndex)
                hits = found.sortedWith(compareBy({ it.pageIndex }, { it.charIndex }))
                if (held != null) currentIndex = hits.indexOfFirst { it === held }

                /* Land on the first match at or after where you were. */
                if (currentIndex < 0) {
                    // This is -1 when every hit found so far lies before the start page, for
                    // example when only pages after the wrap matched. maxOf then falls back to the
                    // first hit.
                    val firstAhead = hits.indexOfFirst { it.pageIndex >= from }
                    moveTo(maxOf(firstAhead, 0))
                }
                onHitsChanged()
            }

            if (refresh) {
                hits = found.sortedWith(compareBy({ it.pageIndex }, { it.charIndex }))
                /*
                 * Back onto the answer you were reading, matched on page, character
                 * index and whether it was recognised; otherwise the old position,
                 * clamped to the new list.
                 */
                val o = keep
                val restored = o?.let { k ->
                    hits.indexOfFirst { it.pageIndex == k.pageIndex && it.charIndex == k.charIndex && it.recognized == k.recognized }
                }?.takeIf { it >= 0 }

                // If the held hit is gone, the old index is clamped: index 7 with 4 new hits
                // becomes 3. No hits at all gives -1.
                currentIndex = restored ?: hits.size.let { if (it == 0) -1 else currentIndex.coerceIn(0, it - 1) }
                onHitsChanged()
            }

            searching = false
            // Analytics and onSearched fire for queries the user submitted, not for refreshes
            // after recognition.
            if (!refresh) {
                /* Measured once the scan has finished. */
                onSearched()
                Analytics.searchInPaper(
                    Analytics.wordCount(q),
                    hits.size,
                    Analytics.Surface.PDF,
                )
            }
        }
    }

    /** Ignored when out of range — the caller's index is from a moment ago. */
    fun jumpTo(index: Int) {
        if (index in hits.indices) moveTo(index)
    }

    private fun step(direction: Int) {
        if (hits.isEmpty()) return
        // Adding hits.size before the modulo keeps the sum non-negative, so stepping back wraps:
        // with 5 hits, previous() from 0 gives (0 - 1 + 5) % 5 = 4. With nothing highlighted (-1),
        // next() lands on 0.
        moveTo((currentIndex + direction + hits.size) % hits.size)
    }

    fun next() = step(+1)
    fun previous() = step(-1)

    private fun moveTo(index: Int) {
        currentIndex = index
        val target = hits.getOrNull(index) ?: return
        // onHitsChanged is called here only when the hit is on the page already shown; otherwise
        // only goToPage is called.
        if (target.pageIndex != currentPage()) {
            goToPage(target.pageIndex)
        } else {
            onHitsChanged()
        }
    }

    /**
     * Everything on one page, and the current hit if it is on that page: the current
     * hit gets the stronger colour, and the reader has no reason to know that.
     */
    fun hitsOn(pageIndex: Int): Pair<List<OpenPdfDocument.SearchHit>, OpenPdfDocument.SearchHit?> {
        val onThisPage = hits.filter { it.pageIndex == pageIndex }
        // This is null when nothing is highlighted or the current hit is on another page.
        val current = hits.getOrNull(currentIndex)?.takeIf { it.pageIndex == pageIndex }
        return onThisPage to current
    }
}
