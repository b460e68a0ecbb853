package com.bradania.zotero.annotations

import com.bradania.zotero.pdf.MarginStamps
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.text.CjkText
import java.util.BitSet
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONArray
import org.json.JSONObject

/**
 * Finds margin stamps in the text that annotations quote, and builds the parameters for cleaning them out.
 */
object MarginStampCleanup {

    /** The shortest text that is checked for a stamp. */
    const val MIN_LENGTH = 16

    /**
     * The zero-based pages where a stamp might have been quoted: those of long text-markup annotations, live or kept as a change record's "before",
     * and, for change records with a long summary, the record's page together with the one after it.
     */
    fun candidatePages(doc: ByteArray): Set<Int> {
        // Unparseable input yields no pages rather than an exception.
        val root = runCatching { JSONObject(String(doc)) }.getOrNull() ?: return emptySet()
        val pages = HashSet<Int>()

        val annotations = root.optJSONArray("annotations") ?: JSONArray()
        for (i in 0 until annotations.length()) pages.takePages(annotations.optJSONObject(i))

        val changeLog = root.optJSONArray("changeLog") ?: JSONArray()
        for (i in 0 until changeLog.length()) {
            val record = changeLog.optJSONObject(i) ?: continue
            pages.takePages(record.optJSONObject("before"))
            // Change records store one-based pages; 0 or less means no page.
            if (record.optString("summary").length >= MIN_LENGTH) {
                val page = record.optInt("page", 0)
                // A record on page 5 adds the zero-based pages 4 and 5.
                if (page >= 1) pages.addAll(withNext(page - 1))
            }
        }

        return pages
    }

    /** A page plus the one after it. */
    fun withNext(page: Int): List<Int> = listOf(page, page + 1)

    private fun MutableSet<Int>.takePages(entry: JSONObject?) {
        entry ?: return
        if (!AnnotationKind.isTextMarkup(entry.optString("kind"))) return
        if (entry.optString("text").length < MIN_LENGTH) return
        val positions = entry.optJSONArray("positions") ?: return
        for (i in 0 until positions.length()) {
            // A position without a page reads as 0 and is skipped.
            val page = positions.optJSONObject(i)?.optInt("page", 0) ?: 0
            if (page >= 1) add(page - 1)
        }
    }

    /**
     * The stamp lines in the text of each run of set bits in [mask]. The whole text and each of its lines are checked, and every stamp is kept both
     * as read and with its spaces collapsed.
     */
    suspend fun stampsOn(mask: BitSet, read: suspend (IntRange) -> String): List<String> {
        if (mask.isEmpty) return emptyList()
        val stamps = LinkedHashSet<String>()
        var start = mask.nextSetBit(0)
        while (start >= 0) {
            val end = mask.nextClearBit(start) // exclusive
            val text = read(start until end)
            // The whole run is checked before its lines so a stamp that fills the run is found
            // even if it contains a line break; the set drops the duplicate when both match.
            for (piece in listOf(text) + text.split("\r\n", "\n", "\r")) {
                val line = piece.trim()
                if (line.length >= MIN_LENGTH && MarginStamps.isStampText(line)) {
                    stamps.add(line)
                    stamps.add(CjkText.collapseSpaces(line))
                }
            }
            // The search resumes at the exclusive end, which is a clear bit, so each run is read
            // once.
            start = mask.nextSetBit(end)
        }
        return stamps.toList()
    }

    /**
     * The cleanup's parameters as UTF-8 JSON: the non-empty stamp lists keyed by page, the pending flag and the actor's display name.
     */
    fun params(stamps: Map<Int, List<String>>, markPending: Boolean, actor: String): ByteArray {
        val byPage = JSONObject()
        // Page numbers become decimal string keys, e.g. page 4 is "4".
        for ((page, texts) in stamps) if (texts.isNotEmpty()) byPage.put("$page", JSONArray(texts))
        return JSONObject()
            .put("stamps", byPage)
            .put("markPending", markPending)
            .put("actorDisplayName", actor)
            .toString().toByteArray()
    }

    /**
     * The stamps on each of [pages], read in page order; pages without stamps are left out.
     */
    suspend fun stampsByPage(
        pages: Set<Int>,
        mask: suspend (Int) -> BitSet,
        read: suspend (Int, IntRange) -> String,
    ): Map<Int, List<String>> {
        val result = HashMap<Int, List<String>>()
        // Pages are read in ascending order, but the returned map keeps no order.
        for (page in pages.sorted()) {
            val onThePage = stampsOn(mask(page)) { range -> read(page, range) }
            if (onThePage.isNotEmpty()) result[page] = onThePage
        }
        return result
    }

    /**
     * [stampsByPage] for the pages of [pages] that exist in [doc], using its stamp masks and selected text.
     */
    suspend fun stampsByPage(doc: OpenPdfDocument, pages: Set<Int>): Map<Int, List<String>> {
        val pageCount = doc.pageCount()
        // Pages past the end, such as the page after the last from withNext, are dropped here.
        val valid = pages.filterTo(HashSet()) { it in 0 until pageCount }
        return stampsByPage(
            pages = valid,
            mask = { page -> doc.stampMask(page) },
            read = { page, span -> doc.selectedText(page, span) },
        )
    }

    /**
     * Whether the stamps on [page] contain a download record.
     */
    suspend fun hasDownloadRecord(doc: OpenPdfDocument, page: Int): Boolean {
        val mask = doc.stampMask(page)
        val stamps = stampsOn(mask) { span -> doc.selectedText(page, span) }
        return MarginStampQuotation.downloadRecords(stamps).isNotEmpty()
    }

    /**
     * Stamps by page for one document, each page read once and shared between concurrent callers.
     */
    class PageStamps(
        val pageCount: suspend () -> Int,
        private val read: suspend (Set<Int>) -> Map<Int, List<String>>,
    ) {
        /**
         * The answer for every page that was asked for, registered before the read so other callers wait for it instead of reading again. A page
         * whose read failed is removed again and its waiters get null.
         */
        private val pages = HashMap<Int, CompletableDeferred<List<String>?>>()

        /**
         * The stamps on [wanted]. Pages nobody has asked for yet are read here; the rest are awaited.
         */
        suspend fun on(wanted: Set<Int>): Map<Int, List<String>> {
            val ours = HashMap<Int, CompletableDeferred<List<String>?>>()
            val waiting = LinkedHashMap<Int, CompletableDeferred<List<String>?>>()
            synchronized(pages) {
                // Under the lock a page gets exactly one deferred; only the ones created here are
                // ours to read and complete.
                for (page in wanted) waiting[page] = pages.getOrPut(page) { CompletableDeferred<List<String>?>().also { ours[page] = it } }
            }
            if (ours.isNotEmpty()) {
                // Released even when the read throws, so no page is waited on forever.
                try {
                    val fresh = read(ours.keys)
                    // Pages missing from the read's result are cached as an empty list, so pages
                    // without stamps or outside the document are never read again.
                    for ((page, deferred) in ours) deferred.complete(fresh[page] ?: emptyList())
                } finally {
                    // After a successful read every deferred is completed and this is empty; only
                    // a throwing read leaves pages here.
                    val pending = ours.filterValues { !it.isCompleted }
                    // The page is removed only while it still maps to this deferred, so an entry
                    // registered by a later caller is kept.
                    synchronized(pages) { for ((page, deferred) in pending) if (pages[page] === deferred) pages.remove(page) }
                    for (deferred in pending.values) deferred.complete(null)
                }
            }
            // A null answer means the read that owned the page failed, so the page is asked for again.
            val result = HashMap<Int, List<String>>()
            for ((page, deferred) in waiting) {
                // A retry makes this caller the page's owner, so if that read also throws, the
                // exception reaches the caller instead of looping; an empty retry result skips the
                // page.
                val stamps = deferred.await() ?: on(setOf(page))[page] ?: continue
                if (stamps.isNotEmpty()) result[page] = stamps
            }
            return result
        }

        companion object {
            /** Page stamps read from [doc]. */
            fun of(doc: OpenPdfDocument): PageStamps {
                return PageStamps(
                    pageCount = { doc.pageCount() },
                    read = { wanted -> MarginStampCleanup.stampsByPage(doc, wanted) },
                )
            }
        }
    }

}
