package com.bradania.zotero.core

import java.io.Closeable
import org.json.JSONArray

/**
 * An open document, backed by a native handle ([CorePdf]).
 */
class CorePdfDocument internal constructor(handle: Long) : Closeable {

    /**
     * A handle of 0 marks the document as closed, and every method checks it first.
     */
    private var handle: Long = handle
        get() { return field }
        set(value) { field = value }

    /** How many pages the engine found, never below 0. */
    val pageCount: Int = BradaniaCore.pdfPageCount(handle).coerceAtLeast(0)

    /**
     * The page's glyphs, with its assembled lines attached when [lines] is
     * true, and its artifacts attached when any glyph is marked as one.
     */
    @Synchronized
    fun glyphs(page: Int, lines: Boolean = true): CorePageGlyphs? {
        // [pageCount] is read once at construction, so this range check uses that value.
        if (handle == 0L || page < 0 || page >= pageCount) return null
        return BradaniaCore.pdfPageGlyphs(handle, page)?.let { bytes ->
            val g = CorePageGlyphs.decode(bytes)
            // When line assembly fails, the glyphs are still returned, just without lines.
            val with = if (lines) (assembledLines(page)?.let(g::withLines) ?: g) else g
            var swept = false
            // The artifact call is made only when some glyph carries the ARTIFACT trait.
            for (i in 0 until with.count) if (with.has(i, CorePageGlyphs.ARTIFACT)) { swept = true; break }
            // A null artifact answer is attached as an empty list.
            if (!swept) with else with.withArtifacts(artifacts(page) ?: emptyList())
        }
    }

    /**
     * The page's assembled lines. Null when the document is closed, the page
     * is out of range, or the engine's answer cannot be decoded.
     */
    @Synchronized
    fun assembledLines(page: Int): CoreAssembledLines? =
        if (handle == 0L || page < 0 || page >= pageCount) null
        else try {
            BradaniaCore.linesAssemble(handle, page)?.let { CoreAssembledLines.decode(it) }
        } catch (e: IllegalArgumentException) {
            // Only decode failures become null; other exceptions reach the caller.
            null
        }

    /**
     * The page's artifacts. Null on a closed document or a page out of range.
     */
    @Synchronized
    fun artifacts(page: Int): List<CoreArtifact>? {
        if (handle == 0L || page < 0 || page >= pageCount) return null
        return BradaniaCore.pdfPageArtifacts(handle, page)?.let(CoreArtifact::decodeAll)
    }

    /**
     * The document's embedded structure. [pages] is passed to the engine;
     * -1 by default. Null on a closed document or when the engine returns nothing.
     */
    @Synchronized
    fun embeddedStructure(pages: Int = -1): CoreEmbeddedStructure? {
        if (handle == 0L) return null
        return BradaniaCore.pdfEmbeddedStructure(handle, pages)?.let(CoreEmbeddedStructure::decode)
    }

    /**
     * The document's font names, from the first [maxPages] pages, up to
     * [maxNames] names. Null on a closed document or when the engine returns nothing.
     */
    @Synchronized
    fun fontNames(maxPages: Int, maxNames: Int): List<String>? {
        if (handle == 0L) return null
        return BradaniaCore.pdfFontNames(handle, maxPages, maxNames)?.let {
            // The names arrive as a UTF-8 JSON array of strings.
            val names = JSONArray(String(it, Charsets.UTF_8))
            (0 until names.length()).map { names.getString(it) }
        }
    }

    /**
     * The page's glyph runs under each rect. Rects that do not have four
     * finite values are skipped. Null on a closed document, a page out of
     * range, or when the engine returns nothing.
     */
    @Synchronized
    fun glyphRuns(page: Int, rects: List<DoubleArray>): CoreGlyphRuns? {
        if (handle == 0L || page < 0 || page >= pageCount) return null
        // The rects go to the engine as a JSON array of four-number arrays.
        val table = buildString {
            append('[')
            for (rect in rects) {
                if (rect.size != 4 || rect.any { !it.isFinite() }) continue
                // A comma goes only between kept rects, so skipped rects leave no stray separator.
                if (length > 1) append(',')
                // Non-finite values were filtered out above, so Double.toString always writes a
                // valid JSON number.
                rect.joinTo(this, ",", "[", "]") { it.toString() }
            }
            append(']')
        }.toByteArray(Charsets.UTF_8)
        return BradaniaCore.pdfGlyphRuns(handle, page, table)?.let(CoreGlyphRuns::decode)
    }

    @Synchronized
    fun lines(
        table: ByteArray,
        page: Int = -1,
    ): CoreLines? {
        // Unlike the other calls, the page is not range-checked; -1 and other values go to the
        // engine unchanged.
        return if (handle == 0L) null else BradaniaCore.linesOpen(handle, page, table).let { if (it <= 0) null else CoreLines(it) }
    }

    /**
     * Synchronized with the other calls, so close cannot free the handle while another call is
     * using it.
     */
    @Synchronized
    override fun close() {
        // Calling close more than once is harmless, and afterwards every call returns null.
        if (handle == 0L) return
        BradaniaCore.pdfClose(handle)
        handle = 0L
    }
}
