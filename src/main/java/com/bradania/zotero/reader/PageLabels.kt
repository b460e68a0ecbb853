package com.bradania.zotero.reader

import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PdfiumEngine
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * A document's printed page labels, by page index.
 * Useful where the front matter has roman numerals, a section restarts at 1, or the back matter is lettered,
 * so the number printed on a page doesn't match its position.
 */
class PageLabels(private val labels: List<String>) {

    /**The trimmed printed label on this page index, or null if there is none or it is blank.*/
    fun printed(pageIndex: Int): String? = labels.getOrNull(pageIndex)?.trim()?.takeIf { it.isNotEmpty() }

    /**The label citations use — printed when there is one, else the 1-based page number.*/
    fun cite(pageIndex: Int): String = printed(pageIndex) ?: (pageIndex + 1).toString()

    /**Whether this page has a printed label that differs from [pageIndex]+1.*/
    fun differs(pageIndex: Int): Boolean {
        val printed = printed(pageIndex) ?: return false
        return printed != (pageIndex + 1).toString()
    }

    /**
     * Whitespace-only labels don't count, matching printed().
     */
    val any: Boolean get() = labels.any { it.isNotBlank() }

    /**A citation for the span covered by [pages], e.g. "p. 3" or "pp. iv–7", or null if [pages] is empty.*/
    fun citation(pages: List<Int>): String? {
        if (pages.isEmpty()) return null
        // The span runs from lowest to highest index, whatever the order of pages: [6, 2] with no
        // labels gives "pp. 3–7".
        val (lo, hi) = cite(pages.min()) to cite(pages.max())
        return if (lo == hi) "p. $lo" else "pp. $lo–$hi"
    }

    /**A short page label: the labeled form when the printed label differs from the page number and
     * [Texts.pageLabeled] gives one, else [Texts.pageShort].*/
    fun short(pageIndex: Int, texts: Texts): String {
        // A printed "5" on index 4 matches its position, so it gets the short form; a null labeled
        // form also falls back.
        printed(pageIndex)?.let { if (differs(pageIndex)) texts.pageLabeled(it, pageIndex + 1)?.let { line -> return line } }
        return texts.pageShort(pageIndex + 1)
    }

    override fun equals(other: Any?) = other is PageLabels && other.labels == labels
    override fun hashCode() = labels.hashCode()

    /** The reader's short page phrasings, passed in by the caller. */
    class Texts(val pageShort: (Int) -> String, val pageLabeled: (printed: String, position: Int) -> String?)

    companion object {
        val NONE = PageLabels(emptyList())

        /** Labels of an already-open document, or [NONE] if they can't be read. */
        suspend fun of(document: OpenPdfDocument): PageLabels =
            runCatching { PageLabels(document.pageLabels()) }.getOrElse { if (it is CancellationException) throw it; NONE }

        /** Labels of a file, cached per path, size and modification time; [NONE] if the file can't be read. */
        suspend fun of(file: File): PageLabels {
            // Length and modification time are in the key, so a file rewritten at the same path is
            // read again and not served stale labels.
            val key = Triple(file.absolutePath, file.length(), file.lastModified())
            // The map is access-ordered, so even a lookup reorders it; reads need the lock as well
            // as writes.
            synchronized(cache) { cache[key] }?.let { return it }
            // The file is opened outside the lock, so two callers may both read it; both store
            // equal labels. A failure returns NONE uncached, so a later call retries.
            val labels = runCatching { PdfiumEngine.open(file).use { PageLabels(it.pageLabels()) } }
                .getOrElse { if (it is CancellationException) throw it; return NONE }
            synchronized(cache) { cache[key] = labels }
            return labels
        }

        // Access-ordered LRU holding at most 256 files.
        private val cache = object : LinkedHashMap<Triple<String, Long, Long>, PageLabels>(64, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Triple<String, Long, Long>, PageLabels>?) = size > 256
        }
    }
}
