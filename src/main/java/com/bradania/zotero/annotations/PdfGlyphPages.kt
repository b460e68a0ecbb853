package com.bradania.zotero.annotations

import com.bradania.zotero.core.CoreGlyphRuns
import com.bradania.zotero.core.CorePdfDocument
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PageGlyphCharacters
import java.io.Closeable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Glyph geometry and character text for every page of one open PDF.
 *
 * Joins a page's Core glyphs with the character text of [pdf] and caches the result per page (see
 * [PageGlyphCharacters]). Closing releases the Core document only. */
class PdfGlyphPages private constructor(
    private val pdf: OpenPdfDocument,
    private val core: CorePdfDocument,
) : AnchorGlyphAddress.Pages, Closeable {

    /** Access-ordered cache of joined pages; the least recently used page is dropped beyond [KEPT_PAGES]. */
    private class Joined : LinkedHashMap<Int, PageGlyphCharacters?>(8, 0.75f, true) {
        /**
         * Runs after each insert, so at most KEPT_PAGES pages stay cached; with access order on,
         * the page dropped is the one least recently read or written.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, PageGlyphCharacters?>?): Boolean
            = size > KEPT_PAGES
    }

    private val joined = Joined()

    /** Guards [joined]. */
    private val lock = Mutex()

    override suspend fun runs(page: Int, rects: List<DoubleArray>): CoreGlyphRuns? =
        core.glyphRuns(page, rects)

    override suspend fun characters(page: Int): PageGlyphCharacters? = lock.withLock {
        // Tested with `in` rather than a null check because pages with no glyphs are cached as
        // null and are not looked up again.
        if (page in joined) return@withLock joined[page]
        // The join runs while the lock is held, so concurrent callers asking for one page wait
        // rather than join it twice.
        val characters = core.glyphs(page, false)?.let { pdf.glyphCharacters(page, it) }
        joined[page] = characters
        characters
    }

    /**
     * The caller owns [pdf] and closes it.
     */
    override fun close() { core.close() }

    companion object {
        private const val KEPT_PAGES = 6

        /** @return null when the Core glyph instance cannot open this document or its page count does not match
         * the page count of [pdf]. */
        suspend fun open(pdf: OpenPdfDocument): PdfGlyphPages? {
            val core = pdf.openCoreGlyphs() ?: return null
            if (core.pageCount != pdf.pageCount()) {
                // The caller never receives this instance, so it must be closed here.
                core.close()
                return null
            }
            return PdfGlyphPages(pdf, core)
        }
    }
}
