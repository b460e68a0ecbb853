package com.bradania.zotero.annotations

import com.bradania.zotero.pdf.OpenPdfDocument
import java.io.Closeable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The anchor layer's side effects. [plan] addresses a rebuild's anchors;
 * [land] grounds text-markup rows to the geometry of their glyphs.
 *
 * The lock and the settled set are per-document state.
 */
class GlyphAddressing(
    /** The open extracted pages - null where they can't be opened. */
    private val open: suspend () -> AnchorGlyphAddress.Pages?,
) {
    /** An absent text layer is an answer, not a fault - once extraction has
     *  come back empty there's nothing to retry. */
    private var unavailable = false

    /** No two passes read the text layer at once. */
    private val lock = Mutex()

    /** Anchors already settled; [plan] skips them. */
    private val settled = HashSet<String>()

    /** The geometry a row landed on, per (row, v, page). A miss is recorded
     *  as well, so it isn't asked for again. */
    private val landed = HashMap<String, List<IntRange>?>()

    private suspend fun pages(): AnchorGlyphAddress.Pages? {
        if (unavailable) return null
        // Never reset, so once open has returned null, later passes skip it.
        return open().also { if (it == null) unavailable = true }
    }

    /** This rebuild's subjects, addressed to host geometry. Empty when there's
     *  nothing to do OR the text layer isn't readable here. */
    suspend fun plan(subjects: List<AnchorSubject>, sha1: String): List<AnchorGlyphAddress.Entry> {
        lock.withLock {
            // Checked before opening the pages. Subjects without a key, or already settled, cost
            // no open.
            if (subjects.none {
                    val key = AnchorGlyphAddress.key(it, sha1)
                    key != null && key !in settled
                }) return emptyList()
            val pages = pages() ?: return emptyList()
            return try { AnchorGlyphAddress.plan(subjects, sha1, pages, settled) }
                   finally { (pages as? Closeable)?.close() }
        }
    }

    /** Ground [rows]' text-markup anchors, lazily and idempotently: a row lands
     *  once per anchor identity, until its anchor changes. */
    suspend fun land(rows: List<StoredHighlight>): List<StoredHighlight> {
        lock.withLock {
            var pages: AnchorGlyphAddress.Pages? = null
            // The pages are opened at most once per pass.
            var opened = false
            try {
                var changed = false
                val out = rows.map { row ->
                    val a = row.address
                    if (a == null || !AnnotationKind.isTextMarkup(row.kind)) return@map row
                    val address = a.page(row.pageIndex) ?: return@map row
                    // Under the row's CURRENT version: a superseded row must
                    // miss here too.
                    val key = "${row.id}|${a.v}|$address"
                    // A recorded miss is a null entry whose key is present, so it is served from
                    // the map without reopening the pages. The elvis below leaves the row
                    // unchanged for both a cached and a fresh null.
                    val jits = if (key in landed) landed[key] else {
                        // Tested on the flag rather than on pages being null, so a failed open
                        // isn't retried for every later row in the same pass.
                        if (!opened) {
                            opened = true
                            pages = this.pages()
                        }
                        // No text layer means nothing is recorded for this key.
                        val document = pages ?: return@map row
                        AnchorGlyphAddress.land(a, row.pageIndex, document)
                            .also { landed[key] = it }
                    } ?: return@map row
                    changed = true
                    row.copy(glyphCharacters = jits)
                }
                // Hands back the same list instance when no row took geometry.
                return if (changed) out else rows
            } finally {
                (pages as? Closeable)?.close()
            }
        }
    }

    companion object {
        fun of(pdf: OpenPdfDocument): GlyphAddressing =
            GlyphAddressing({ PdfGlyphPages.open(pdf) })
    }
}
