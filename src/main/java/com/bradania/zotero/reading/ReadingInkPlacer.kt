/*
 * Computes ink placements for a reading view by passing rows, the ink document and evidence to
 * ReadingInkPlacement, and caches what it derives between calls. place builds rows or reuses them
 * when items and sources are the same objects, loads stale structure tables on the IO dispatcher,
 * and saves a Last snapshot of each bucket's text. quick compares the current bucket text against
 * that snapshot. It then returns the old result, a patched result, or null so the caller runs
 * place instead. The three volatile fields are read and written without locking.
 */
package com.bradania.zotero.reading

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.InkDocText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * core is handed to ReadingInkPlacement.place on every full placement.
 */
class ReadingInkPlacer(private val core: (ByteArray) -> ByteArray = { BradaniaCore.inkPlace(it) }) {
    // unchanged is true only when no bucket text differed, and result is then the cached one.
    class Quick(val result: ReadingInkPlacement.Result, val unchanged: Boolean)

    // Holds rows for one items and sources pair, matched by reference, so an equal but new list or
    // map rebuilds rows.
    private class Structure(
        val items: List<ReadingItem>,
        val sources: Map<String, SourceBlock>,
        val rows: ReadingInkPlacement.Rows
    )
    private class Tables(val content: String, val folder: File, val tables: List<Map<*, *>>)
    // Snapshot from the most recent place call; native comes from
    // ReadingInkPlacement.nativeBuckets.
    private class Last(
        val structure: Structure,
        val contents: Map<Long, String>,
        val result: ReadingInkPlacement.Result,
        val native: Set<Long>
    )

    @Volatile
    private var structure: Structure? = null
    @Volatile
    private var tables: Tables? = null
    @Volatile
    private var last: Last? = null

    // Reuses the last placement when only the text of some buckets changed since it was made.
    suspend fun quick(
        evidence: InkDocModel.ReadingEvidence?,
        items: List<ReadingItem>,
        sources: Map<String, SourceBlock>
    ): Quick? {
        val state = last ?: return null
        // A null from here means no snapshot exists or the structure objects are not the ones it
        // was built from.
        if (evidence == null || state.structure.items !== items || state.structure.sources !== sources) return null
        return withContext(Dispatchers.Default) {
            val current = contents(evidence.doc) ?: return@withContext null
            // Uses the union of keys so that an added or removed bucket counts as stale: old
            // {1:"a",2:"b"} and new {1:"a",3:"c"} give stale {2,3}.
            val changed = current.keys + state.contents.keys
            val stale = changed.filterTo(HashSet()) { bucket -> current[bucket] != state.contents[bucket] }
            if (stale.isEmpty()) {
                return@withContext Quick(state.result, true)
            }
            // A null from patched makes quick return null.
            ReadingInkPlacement.patched(
                state.result,
                state.native,
                state.contents.keys,
                state.structure.rows,
                evidence.buckets,
                stale
            )?.let { Quick(it, false) }
        }
    }

    // Any exception while reading buckets gives null; if a bucket id repeats, associate keeps its
    // last entry.
    private fun contents(doc: ByteArray): Map<Long, String>? =
        runCatching {
            InkDocText.readingBuckets(doc).associate { entry -> entry.bucket to entry.text }
        }.getOrNull()

    suspend fun place(
        evidence: InkDocModel.ReadingEvidence?,
        items: List<ReadingItem>,
        sources: Map<String, SourceBlock>
    ): ReadingInkPlacement.Result {
        // Clearing last makes the next quick return null.
        if (evidence == null || items.isEmpty()) {
            last = null
            return ReadingInkPlacement.Result.EMPTY
        }
        val state = structure
        // Drops cached tables whenever the structure identity changes, so they reload even for the
        // same content hash.
        if (state == null || state.items !== items || state.sources !== sources) tables = null
        val sheetTables = if (evidence.buckets.isEmpty()) emptyList() else tablesFor(evidence)
        return withContext(Dispatchers.Default) {
            val rows = rowsFor(items, sources)
            // A failed placement yields EMPTY, and that EMPTY is still saved in last.
            val result = runCatching {
                ReadingInkPlacement.place(
                    rows,
                    evidence.doc,
                    evidence.buckets,
                    ReadingInkPlacement.Evidence(
                        evidence.record,
                        evidence.contentSha1,
                        sheetTables
                    ),
                    core
                )
            }.getOrDefault(ReadingInkPlacement.Result.EMPTY)
            // Reads structure again and keeps the snapshot only if it still holds these rows,
            // which another concurrent call may have replaced.
            val state = structure
            val content = contents(evidence.doc)
            last = if (state != null && content != null && state.rows === rows) Last(
                state,
                content,
                result,
                ReadingInkPlacement.nativeBuckets(result, rows, evidence.buckets)
            ) else null
            result
        }
    }

    private fun rowsFor(items: List<ReadingItem>, sources: Map<String, SourceBlock>): ReadingInkPlacement.Rows {
        val state = structure
        if (state != null && state.items === items && state.sources === sources) return state.rows
        val rows = ReadingInkPlacement.rows(items, sources)
        structure = Structure(items, sources, rows)
        return rows
    }

    private suspend fun tablesFor(evidence: InkDocModel.ReadingEvidence): List<Map<*, *>> {
        // A missing hash or folder gives no tables and leaves the cache untouched.
        val content = evidence.contentSha1 ?: return emptyList()
        val folder = evidence.staleFolder ?: return emptyList()
        val current = tables
        if (current != null && current.content == content && current.folder == folder) return current.tables
        val loaded = withContext(Dispatchers.IO) {
            // A failed load caches an empty list for this content and folder, so it is not retried
            // until either one changes.
            runCatching { StaleStructureTables.tables(content, folder) }.getOrDefault(emptyList())
        }
        tables = Tables(content, folder, loaded)
        return loaded
    }

    companion object {
        const val PROOF_DELAY_MS = 400L
    }
}
