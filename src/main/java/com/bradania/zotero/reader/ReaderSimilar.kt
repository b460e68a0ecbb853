/*
 * Opens related-passage lookups from the reader and holds the one currently open as Compose state,
 * so the UI shows it while it is non-null and hides it after close. Each ask entry point builds a
 * deferred query resolver and passes it to the shared ask method, which checks the paywall before
 * replacing the request. The resolvers for PDF selections and annotations read source blocks
 * through sources(), which parses the structure's reading envelope.
 */
package com.bradania.zotero.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.requireFor
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.reading.SourceBlock
import com.bradania.zotero.similar.SimilarQuery
import com.bradania.zotero.similar.SimilarRequest

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class ReaderSimilar(
    private val pdfFile: File?,
    private val structure: ReaderStructure,
) {
    /** The open lookup, or null when none is open. */
    var request by mutableStateOf<SimilarRequest?>(null)
        /**
         * Only ask and close change the request, and setting it again replaces any open lookup.
         */
        private set

    fun close() {
        request = null
    }

    // ---- Asking --------------------------------------------------------------
    // Every path here goes through the paywall gate before a request is opened.

    fun askAboutSelection(selection: ReaderController.ActiveSelection): Boolean {
        return ask(Analytics.RelatedSource.SELECTION, SimilarQuery.Mode.PDF) {
            // The first span's page wins; the selection's own page is used only when there are no
            // spans.
            val visiblePage = selection.spans.firstOrNull()?.pageIndex ?: selection.pageIndex
            val span = selection.spans.firstOrNull()?.range ?: IntRange.EMPTY
            SimilarQuery.fromPdfSelection(sources(), visiblePage, span, selection.text)
        }
    }

    fun askAboutAnnotation(
        annotation: StoredHighlight,
        mode: SimilarQuery.Mode,
    ): Boolean {
        return ask(Analytics.RelatedSource.ANNOTATION, mode) {
            SimilarQuery.fromAnnotation(sources(), annotation, mode)
        }
    }

    fun askAboutReadingSelection(
        item: ReadingItem,
        source: SourceBlock?,
    ): Boolean {
        return ask(Analytics.RelatedSource.SELECTION, SimilarQuery.Mode.READING) {
            SimilarQuery.fromReadingBlock(
                block = source,
                fallback = item.text ?: item.captionText,
                pageIndex = item.sourcePage.toInt() - 1,
            )
        }
    }

    private fun ask(
        source: Analytics.RelatedSource,
        mode: SimilarQuery.Mode,
        resolve: suspend () -> SimilarQuery?,
    ): Boolean {
        // When the gate refuses, the current request is left as it was and callers get false.
        if (!Paywall.requireFor(
                GatedAction.SIMILAR_PASSAGES,
                freeSurface = false,
            )
        ) {
            return false
        }
        // The resolver is stored without being run, so source parsing happens only when the
        // request invokes it.
        request =
            SimilarRequest(
                source = source,
                mode = mode,
                from = pdfFile,
                resolve = resolve,
            )
        return true
    }

    // ---- Source blocks -------------------------------------------------------
    // Parses the source blocks out of the structure's reading envelope; empty when
    // there is no envelope or it fails to parse.

    private suspend fun sources(): Map<String, SourceBlock> {
        val envelope = structure.readingEnvelope() ?: return emptyMap()
        return withContext(Dispatchers.Default) {
            runCatching {
                // A malformed envelope or a missing "ast" key throws inside runCatching, so the
                // result falls back to an empty map.
                SourceBlock.parseAll(JSONObject(envelope).getString("ast"))
            }.getOrDefault(emptyMap())
        }
    }
}
