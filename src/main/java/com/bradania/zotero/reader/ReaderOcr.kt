package com.bradania.zotero.reader

import android.content.Context
import android.graphics.RectF
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.ocr.OcrFind
import com.bradania.zotero.pdf.ocr.OcrLayerCache
import com.bradania.zotero.pdf.ocr.OcrMatch
import com.bradania.zotero.pdf.ocr.OcrRect
import com.bradania.zotero.pdf.ocr.OcrStatus
import com.bradania.zotero.pdf.ocr.OcrStore
import com.bradania.zotero.pdf.ocr.OcrTextLayer
import com.bradania.zotero.pdf.ocr.OcrTextLayerCache
import com.bradania.zotero.pdf.ocr.PdfOcrPageSource
import com.bradania.zotero.ui.StatusChip
import java.io.File
import kotlinx.coroutines.delay

private const val READY_NOTICE_MS = 6_000L

/**
 * ReaderOcr: one reader's view of the shared OCR cache entry for one attachment, bridged to
 * reader overlays and search.
 *
 * [start] launches recognition, but only for the [owner]. Every instance subscribes to status
 * changes while a key is set; on [close] it unsubscribes, and the owner also evicts the entry.
 */
class ReaderOcr(
    private val key: String?,
    private val owner: Boolean,
    private val onProgress: () -> Unit,
) {
    private val cache: OcrLayerCache = OcrTextLayerCache.shared

    /**
     * Starts from the cache's current status, so a reader opening while recognition is underway
     * shows progress at once.
     */
    var status: OcrStatus by mutableStateOf(key?.let(cache::status) ?: OcrStatus.Unknown)
        private set
    var finishedNotice: Boolean by mutableStateOf(false)
        private set

    private val listener = object : (String, OcrStatus) -> Unit {
        override fun invoke(changed: String, next: OcrStatus) {
            // The listener is registered on the shared cache and hears every key, so changes for
            // other attachments are dropped here.
            if (changed != key) return
            // The finished notice appears only when this instance sees Recognizing turn into
            // Ready, so a reader that opens on an already-cached layer never shows it.
            if (status is OcrStatus.Recognizing && next is OcrStatus.Ready) {
                finishedNotice = true
            }
            status = next
            onProgress()
        }
    }

    init {
        if (key != null) OcrTextLayerCache.addListener(listener)
    }

    /** Text-under-stroke lookup backed by the recognized layer. */
    internal val textUnderStroke: TextUnderStroke = OcrTextUnderStroke(::layer)

    /** The cached recognition layer for this document, if any. */
    fun layer(): OcrTextLayer? = key?.let(cache::cached)

    /** True while recognizing this document. */
    val recognizing: Boolean get() = status is OcrStatus.Recognizing

    fun start(context: Context?, document: OpenPdfDocument, pdfFile: File?, readerBusy: () -> Boolean) {
        // Only the owner launches recognition; other readers just observe. A missing key, context
        // or file makes this a no-op.
        if (!owner || key == null || context == null || pdfFile == null) return
        cache.start(key, OcrStore.forActiveAccount(context.applicationContext)) {
            PdfOcrPageSource(document, pdfFile, readerBusy)
        }
    }

    /** Dismiss the transient "recognition finished" chip early. */
    fun dismissFinishedNotice() {
        finishedNotice = false
    }

    fun close() {
        // With no key, no listener was added in init, so there is nothing to undo.
        if (key == null) return
        OcrTextLayerCache.removeListener(listener)
        // Only the owner evicts, so the entry outlives non-owner readers and is dropped when the
        // owner closes.
        if (owner) cache.evict(key)
    }

    companion object {
        /** Flat offset = lineIndex * LINE_STRIDE + localChar — unique and ordered within a page. */
        private const val LINE_STRIDE = 100_000

        /** Bottom-left page coordinates (PDF convention) → the math [RectF] the overlay expects. */
        fun rectF(rect: OcrRect): RectF =
            RectF(rect.minX.toFloat(), rect.maxY.toFloat(), rect.maxX.toFloat(), rect.minY.toFloat())

        /** Bridge OCR matches into the reader's shared search hit model (approximate). */
        fun searchHits(matches: List<OcrMatch>): List<OpenPdfDocument.SearchHit> =
            matches.map { match ->
                OpenPdfDocument.SearchHit(
                    pageIndex = match.pageIndex,
                    charIndex = match.lineIndex * LINE_STRIDE + match.start,
                    charCount = match.end - match.start,
                    snippet = match.preview.replace(Regex("\\s+"), " ").trim(),
                    rects = listOf(rectF(match.rect)),
                    recognized = true,
                )
            }
    }
}

/**
 * OCR status chip: shows recognition progress while recognizing, and a finished notice once
 * recognition completes, which dismisses itself after a few seconds.
 */
@Composable
fun RecognitionStatusChip(controller: ReaderController) {
    val ocr = controller.ocr
    val status = ocr.status
    val text = when {
        status is OcrStatus.Recognizing -> stringResource(R.string.reader_ocr_recognizing, status.total)
        // A Ready status without a pending notice shows no chip.
        ocr.finishedNotice && status == OcrStatus.Ready -> stringResource(R.string.reader_ocr_ready)
        else -> return
    }
    // Autodismiss the finished notice after a few seconds.
    if (status == OcrStatus.Ready) LaunchedEffect(Unit) {
        // This runs only while the notice is shown, because a Ready status without the notice
        // returns before reaching the effect.
        delay(READY_NOTICE_MS)
        ocr.dismissFinishedNotice()
    }
    val shape = RoundedCornerShape(10.dp)
    StatusChip(
        modifier = Modifier.padding(bottom = 4.dp).widthIn(max = 520.dp),
        shape = shape,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Find notices sourced from OCR: first-time recognition, approximate hits, or no match. */
@Composable
fun RecognitionFindNotice(notice: OcrFind.Notice?, modifier: Modifier = Modifier) {
    val text = when (notice) {
        is OcrFind.Notice.Recognizing -> stringResource(R.string.reader_find_ocr_recognizing, notice.done, notice.total)
        is OcrFind.Notice.Hits -> stringResource(R.string.reader_find_ocr_hits, notice.count)
        OcrFind.Notice.NoMatch -> stringResource(R.string.reader_find_ocr_none)
        null -> return
    }
    Text(
        text = text,
        modifier = modifier.padding(start = 4.dp, top = 4.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
