package com.bradania.zotero.reading

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf

import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reading.citation.ReadingInlineLink
import com.bradania.zotero.reading.citation.ReadingInlineLinks

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Derives every in-text link of one column from the shared column state: inferred citations and page
 * footnotes come from [ReadingInlineLinks]/[ReadingFootnoteLinks] (pure column text), the PDF's own
 * references from the document's link annotations resolved against the column text. Returns the
 * per-block link lists.
 */
@Composable
public fun rememberReadingColumnLinks(
    document: OpenPdfDocument,
    fileId: String,
    column: ReadingColumnState,
    citationNumbers: (suspend () -> Set<Int>?)?,
): Map<String, List<ReadingInlineLink>> {
    // Keyed on fileId alone, so links reset only for a new file; while a column is partial or
    // being recomputed, the previous links stay visible.
    val links = remember(fileId) { mutableStateOf<Map<String, List<ReadingInlineLink>>>(emptyMap()) }
    val items = column.items
    val partial = column.partial
    val noteIds = column.noteIds
    LaunchedEffect(items, partial, noteIds) {
        val list = items ?: return@LaunchedEffect
        // Never analyse a partial column; the links appear once the full reading data is available.
        if (partial) return@LaunchedEffect
        val sources = column.sources
        links.value = withContext(Dispatchers.Default) {
            // Each link source falls back to empty on its own, so one failing source never hides
            // the others; cancellation is still rethrown.
            val documentLinks = runCatching { documentLinks(document, list, sources) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrDefault(emptyMap())
            val inferred = citationNumbers?.let { request ->
                // Cancellation must propagate, so only genuine failures fall back to "no inferred
                // citations".
                runCatching { request() }
                    .onFailure { if (it is CancellationException) throw it }
                    .getOrNull()
            }.orEmpty()
            val inline = runCatching { ReadingInlineLinks.forColumn(list, inferred) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrDefault(emptyMap())
            // Footnote references become jumps to their note blocks, just like inferred citations.
            val footnotes = runCatching {
                ReadingFootnoteLinks.forColumn(list, column.noteIds)
                    .mapValues { (_, links) ->
                        links.map { link ->
                            ReadingInlineLink(
                                link.start,
                                link.end,
                                ReadingInlineLink.Destination.Block(link.target),
                            )
                        }
                    }
            }
                .onFailure { if (it is CancellationException) throw it }
                .getOrDefault(emptyMap())
            // Every source produces a per-block map, and they are merged into a single map.
            ReadingInlineLinks.mergeColumns(listOf(inline, footnotes, documentLinks))
        }
    }
    // Empty until the first full column has been analysed.
    return links.value
}

// The document's internal link annotations on the pages this column touches, resolved against the
// column text.
private suspend fun documentLinks(
    document: OpenPdfDocument,
    items: List<ReadingItem>,
    sources: Map<String, SourceBlock>,
): Map<String, List<ReadingInlineLink>> {
    val pageCount = document.pageCount()
    // Source pages are 1-based; the sorted set removes duplicates and out-of-range pages are
    // dropped, e.g. pages 0, 3, 3, 9 with pageCount 5 leave only [3].
    val pages = items.mapTo(sortedSetOf()) { it.sourcePage }.filter { it in 1..pageCount }
    val pageLinks = buildList {
        for (page in pages) {
            // pageLinks takes a 0-based index, hence page - 1.
            for (link in document.pageLinks(page - 1)) {
                // Links with a URI are skipped; only in-document destinations are kept.
                val destination = link.destPageIndex?.takeIf { link.uri == null } ?: continue
                add(
                    ReadingDocumentLinks.PageLink(
                        page = page,
                        left = link.bounds.left,
                        bottom = link.bounds.bottom,
                        right = link.bounds.right,
                        top = link.bounds.top,
                        destinationPage = destination + 1,
                        destinationY = link.destY,
                    ),
                )
            }
        }
    }
    // Without any in-document links there is nothing to resolve, so the line lookups are never
    // built.
    if (pageLinks.isEmpty()) return emptyMap()
    val lines: (String) -> List<ReadingDocumentLinks.LineBox>? = { id -> sources[id]?.lineBoxes() }
    return ReadingDocumentLinks.build(pageLinks, items, lines, sources.anchorLinesOf())
}

/**
 * Line page indices are 0-based; adding 1 matches the 1-based sourcePage and targetPage used by
 * the page links.
 */
fun SourceBlock.lineBoxes(): List<ReadingDocumentLinks.LineBox> = lines.map { line ->
    ReadingDocumentLinks.LineBox(
        page = line.pageIndex + 1,
        left = line.box.minX.toFloat(),
        bottom = line.box.minY.toFloat(),
        right = line.box.maxX.toFloat(),
        top = line.box.maxY.toFloat(),
        blockTextOffset = line.blockTextOffset,
        length = line.length,
    )
}
