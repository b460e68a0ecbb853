package com.bradania.zotero.reading

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reader.ReaderController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/// Content state backing the inline reading column: the ordered reading items
/// plus their source blocks, for one document at a time. [loadedFileId] names
/// the document the items belong to; [partial] marks a preview column and
/// [error] a reading mode that could not be shown.
class ReadingColumnState {
    var loadedFileId: String? by mutableStateOf(null)
        internal set;
    var items: List<ReadingItem>? by mutableStateOf(null)
        internal set;
    var sources: Map<String, SourceBlock> by mutableStateOf(emptyMap())
        internal set;
    var partial: Boolean by mutableStateOf(false)
        internal set;
    var error: Boolean by mutableStateOf(false)
        private set;

    // Derived from `items`, so it is recomputed whenever the items change.
    val itemsById: Map<String, ReadingItem> by derivedStateOf {
        (items ?: emptyList()).associateBy { it.id }
    };

    // Note ids read from the loaded envelope's AST.
    var noteIds: Set<String> by mutableStateOf(emptySet())
        private set;

    /// Loads the reading items for [document]. Previews may show a partial
    /// column before the final envelope arrives; an empty envelope or a failed
    /// extraction marks the reading mode unavailable.
    suspend fun load(document: OpenPdfDocument, fileId: String, controller: ReaderController?) {
        // A failed page count is tolerated as null rather than aborting the load; cancellation is
        // rethrown so a cancelled load is not reported as unavailable.
        val pageCount = try {
            Result.success(document.pageCount())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }.getOrNull();
        // An unknown page count is banded as 0 pages.
        val pageCountBand = UsageMeter.Band.pages(pageCount ?: 0);
        val outcome: Result<Pair<Pair<List<ReadingItem>, Map<String, SourceBlock>>, Set<String>>> = try {
            Result.success(withContext(Dispatchers.Default) {
                val onPreview: suspend (ByteArray) -> Unit = { bytes ->
                    val (parsed, blocks) =
                        parseEnvelope(LineJoinRecords.prepare(bytes, BradaniaCore::readingPrepare));
                    withContext(Dispatchers.Main) {
                        // A preview is only shown while no column for this
                        // document is on screen yet.
                        if (items == null || loadedFileId != fileId) {
                            items = parsed;
                            sources = blocks;
                            partial = true;
                            loadedFileId = fileId;
                        }
                    }
                }
                // The reader's structure envelope first; the local AST
                // extraction is the fallback.
                val envelopeJson = controller?.structure?.readingEnvelope(onPreview)
                    ?: LineJoinRecords.prepare(
                        AstExtractor.buildAstJson(document, fileId, onPreview),
                        BradaniaCore::readingPrepare,
                    );
                val envelope = readEnvelope(envelopeJson);
                if (ReadingDebug.enabled) {
                    envelope.items.forEach { item ->
                        val head = (item.text ?: item.captionText ?: "").take(80);
                        ReadingDebug.log("${item.type}/${item.level} p${item.sourcePage} '$head'");
                    }
                }
                // The result nests as ((items, sources), noteIds), which the destructuring on
                // success unpacks in two steps.
                envelope.items to envelope.sources to
                    // Best-effort: failing to read the note ids only drops the
                    // note links, it never fails the extraction.
                    try {
                        Result.success(ReadingFootnoteLinks.noteIds(envelope.astJson))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        Result.failure(e)
                    }.getOrDefault(emptySet());
            })
        } catch (e: CancellationException) {
            // Rethrown so cancelling the caller's coroutine is never counted as an extraction
            // failure below.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        };
        outcome.onSuccess { (result, noteIds) ->
            val (items, sources) = result;
            // Only a non-empty envelope replaces the column and clears the preview flag; an empty
            // one leaves the current items as they are.
            if (items.isNotEmpty()) {
                this.items = items;
                this.sources = sources;
                this.noteIds = noteIds;
                partial = false;
                error = false;
                loadedFileId = fileId;
                controller?.noteReadingModeShown();
            } else {
                // An empty envelope: the text layer is checked (on Default)
                // to report why reading mode is unavailable.
                val refusal = withContext(Dispatchers.Default) {
                    // With an unknown page count this checks 0 pages.
                    ReadingRefusal.textLayer(pageCount ?: 0) {
                        document.visibleTextCharacterCount(it)
                    }
                }.let(ReadingRefusal::blocks);
                Analytics.readingModeUnavailable("blocks", pageCountBand, "none",
                    refusal.textLayer, refusal.reason);
                error = true;
                controller?.readingModeUnavailable();
            }
        }.onFailure { failure ->
            // The extraction itself failed: report the structure refusal.
            error = true;
            // Unlike the band above, the page count is passed here as it is, null included.
            val refusal = ReadingRefusal.structure(failure, pageCount);
            Analytics.readingModeUnavailable("ast", pageCountBand, "none",
                refusal.textLayer, refusal.reason);
            controller?.readingModeUnavailable();
        }
    }

}
