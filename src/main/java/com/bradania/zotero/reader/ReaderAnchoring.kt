package com.bradania.zotero.reader

import android.util.Log
import com.bradania.zotero.annotations.AnchorDocument
import com.bradania.zotero.annotations.AnchorReanchoring
import com.bradania.zotero.annotations.AnchorTextRange
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.annotations.GlyphAddressing
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.annotations.StructuralAnchor
import com.bradania.zotero.annotations.StructuralAnchorResolver
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PdfContentHash
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.ranges.IntRange

/**
 * Owns one document's anchoring pipeline: structural anchor build and reanchor ([settle]),
 * glyph addresses ([settleGlyphs], [land]), and backfill ([backfill]). [document] is a getter,
 * not a handle: it returns null while no document is open.
 */
internal class ReaderAnchoring(
    private val pdfFile: File?,
    internal val annotations: AnnotationDocModel,
    private val structure: ReaderStructure,
    private val document: () -> OpenPdfDocument?,
) {
    /**
     * What one reanchor pass changed: anchors that moved, and anchors left unresolved.
     */
    data class Summary(val moved: Int, val unresolved: Int)

    /** Envelope string the cached [anchorDocument] was parsed from. */
    private var parsedEnvelope: String? = null

    /** Structural document parsed from [parsedEnvelope]. */
    private var anchorDocument: AnchorDocument? = null

    /** Block-owner index over [anchorDocument]. */
    private var ownerIndex: StructuralAnchorResolver.BlockOwnerIndex? = null

    // [writes] serializes annotation writes; [closed] is raised by [close] so that a late
    // [addressing] call returns null instead of building resources again.
    private val writes = Mutex()
    private var addressing: GlyphAddressing? = null
    @Volatile private var closed = false

    /**
     * Empty when there is no file; settleGlyphs skips on an empty hash, and the staleness check in
     * settleAnchors ignores it.
     */
    private suspend fun contentSha1(): String = pdfFile?.let { PdfContentHash.sha1(it) }.orEmpty()

    private fun addressing(): GlyphAddressing? {
        if (closed) return null
        addressing?.let { return it }
        // Built once and cached; the closed check above comes first so that a call after close
        // never rebuilds it.
        return document()?.let { GlyphAddressing.of(it) }?.also { addressing = it }
    }

    private suspend fun documentFor(envelope: String): AnchorDocument? {
        // Reuses the cached parse only for the very same envelope instance.
        if (parsedEnvelope === envelope) return anchorDocument
        val parsed = withContext(Dispatchers.Default) { parseStructure(envelope) }
        // The cache is updated even when parsing yields null, so a failed parse of the same
        // envelope instance is not retried and ownerIndex becomes null with it.
        parsedEnvelope = envelope
        anchorDocument = parsed
        ownerIndex = parsed?.let { StructuralAnchorResolver.BlockOwnerIndex(it) }
        return parsed
    }

    /** The structural document for the envelope already prepared, or null when none is
     *  prepared yet. Never builds. */
    private suspend fun readyDocument(): AnchorDocument? {
        val envelope = structure.preparedEnvelope ?: return null
        return documentFor(envelope)
    }

    /** The structural document, building the reading envelope first when needed. */
    private suspend fun builtDocument(): AnchorDocument? =
        structure.readingEnvelope()?.let { documentFor(it) }

    /**
     * Structural anchor for a freshly created highlight, or null when none applies:
     * unpersisted, no prepared structural document, or no owner index.
     * [positions] are the highlight's rects.
     */
    suspend fun anchorForNew(kind: String, positions: List<AnnotationPosition>, quotedText: String? = null): StructuralAnchor? {
        if (!annotations.persistent) return null
        // Called for its effect of refreshing ownerIndex for the prepared envelope; the returned
        // document itself is not needed here.
        readyDocument() ?: return null
        val index = ownerIndex ?: return null
        val hash = contentSha1()
        return withContext(Dispatchers.Default) {
            anchorForNew(kind, positions, index, hash, quotedText)
        }
    }

    /**
     * Structural anchor for a text-selection highlight built from a known block and offset
     * range. Returns null when unpersisted, the range is empty, no document can be built, or
     * the block is unknown. Builds the document on demand.
     */
    suspend fun anchorForSelection(
        blockId: String,
        range: IntRange,
    ): StructuralAnchor? {
        if (!annotations.persistent || range.isEmpty()) return null
        val document = builtDocument() ?: return null
        val block = document.block(blockId) ?: return null
        // IntRange is inclusive, so 3..7 becomes offset 3 with length 5.
        val textRange = AnchorTextRange(range.first, range.last + 1 - range.first)
        return StructuralAnchorResolver.makeAnchor(block, textRange, contentSha1())
    }

    /**
     * The public settle entry: reanchors and backfills as needed, then settles glyphs once.
     * [awaitIdle] is awaited before each write.
     */
    suspend fun settle(awaitIdle: suspend () -> Unit): Summary? {
        val summary = settleAnchors(awaitIdle)
        // Runs even when settleAnchors returns null, so glyph addresses are refreshed on every
        // settle.
        settleGlyphs(awaitIdle)
        return summary
    }

    private suspend fun settleAnchors(awaitIdle: suspend () -> Unit): Summary? {
        if (!annotations.persistent) return null
        val subjects = annotations.anchorSubjects()
        if (subjects.isEmpty()) return null
        val hash = contentSha1()
        // Some anchor was made against different file content.
        val stale = hash.isNotEmpty() && subjects.any {
            val source = it.anchor?.sourceContentSha1
            !source.isNullOrEmpty() && source != hash
        }
        // Some mark has no current anchor.
        val missing = subjects.any { it.anchor?.current != true }
        // A null summary means no reanchor pass was needed or possible.
        if (!stale && !missing) return null
        val document = builtDocument() ?: return null
        // Reanchor writes before backfill, and backfill re-reads the subjects, so backfill only
        // fills what reanchoring left without a current anchor.
        val summary = if (stale) reanchor(document, hash, awaitIdle) else null
        backfill(document, hash, awaitIdle)
        return summary
    }

    /**
     * Fills anchors for marks that lack a current one, using the built document when [build]
     * is set and otherwise only an already prepared one, then settles glyphs.
     */
    suspend fun backfill(build: Boolean, awaitIdle: suspend () -> Unit) {
        if (!annotations.persistent) return
        // Marks that already have a current anchor need no document, so none is parsed or built
        // for them.
        if (annotations.anchorSubjects().any { it.anchor?.current != true }) {
            val document = if (build) builtDocument() else readyDocument()
            if (document != null) backfill(document, contentSha1(), awaitIdle)
        }
        settleGlyphs(awaitIdle)
    }

    /**
     * Plans anchors for marks without a current one against [structure] and [sha1], and
     * writes any that were planned.
     */
    private suspend fun backfill(structure: AnchorDocument, sha1: String, awaitIdle: suspend () -> Unit) {
        awaitIdle()
        // Re-read after waiting, since the subjects may have changed while idle was awaited.
        val subjects = annotations.anchorSubjects()
        if (subjects.none { it.anchor?.current != true }) return
        val fixes = withContext(Dispatchers.Default) {
            planBackfill(subjects, structure, sha1)
        }
        if (fixes.isEmpty()) return
        writes.withLock {
            // Awaited again under the lock, because planning ran without it and a write from
            // settleGlyphs or reanchor may have been queued meanwhile.
            awaitIdle()
            annotations.setAnchors(fixes)
        }
    }

    // Glyph addresses: computed against the current content hash and written in one batch;
    // entries without glyphs remove the stored address.
    private suspend fun settleGlyphs(awaitIdle: suspend () -> Unit) {
        if (!annotations.persistent) return
        val pathing = addressing() ?: return
        val hash = contentSha1()
        if (hash.isEmpty()) return
        val entries = try {
            withContext(Dispatchers.Default) { pathing.settleEntries(this@ReaderAnchoring, hash) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w(TAG, "glyph addresses failed: ${error.javaClass.simpleName}")
            return
        }
        if (entries.isEmpty()) return
        writes.withLock {
            awaitIdle()
            annotations.setGlyphs(hash, entries)
        }
        val set = entries.count { it.glyphs != null }
        val cleared = entries.count { it.glyphs == null }
        Log.i(TAG, "glyph addresses written=$set removed=$cleared")
    }

    /** Lands stored marks on their glyph addresses. Returns [rows] unchanged when none has an
     *  address, no document is open, or landing fails. */
    suspend fun land(rows: List<StoredHighlight>): List<StoredHighlight> {
        // Nothing to land; this avoids opening glyph addressing at all.
        if (rows.all { it.address == null }) return rows
        val pathing = addressing() ?: return rows
        return runCatching {
            withContext(Dispatchers.Default) {
                pathing.landRows(rows)
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            Log.w(TAG, "landing failed", error)
        }.getOrElse { rows }
    }

    /** Drops the cached glyph addressing and refuses to build it again. */
    fun close() {
        closed = true
        // Only the glyph addressing is dropped; the parsed structural document and owner index
        // stay cached.
        addressing = null
    }

    private suspend fun reanchor(structure: AnchorDocument, sha1: String, awaitIdle: suspend () -> Unit): Summary? {
        // The open document is needed for selection rects; without one no reanchor happens, though
        // settleAnchors still backfills.
        val controller = document() ?: return null
        awaitIdle()
        val subjects = annotations.anchorSubjects()
        val plan = AnchorReanchoring.plan(subjects, structure, sha1, ReanchorSelectionRects(controller))
        // An empty plan writes nothing and yields no summary.
        if (plan.isEmpty) return null
        writes.withLock {
            awaitIdle()
            annotations.reanchor(plan)
        }
        Log.i(TAG, "reanchored moved=${plan.moves.size} unresolved=${plan.unresolved.size} confidence=${plan.moves.groupingBy { it.confidence }.eachCount()}")
        return Summary(moved = plan.moves.size, unresolved = plan.unresolved.size)
    }

    private companion object {
        const val TAG = "BradaniaAnchors"
    }
}
