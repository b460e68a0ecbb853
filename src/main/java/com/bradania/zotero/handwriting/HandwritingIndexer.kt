package com.bradania.zotero.handwriting

import android.content.Context
import android.util.Log
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.search.LibraryTextIndex
import com.bradania.zotero.zotero.AccountStore
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Incremental maintenance of the handwritten-page index, the write half of
 * handwriting search (see [HandwritingSearch]).
 *
 * Pages are recognized from each PDF's ink sidecar. All work is
 * incremental: a page is recognized only when its stroke stamp is new or the
 * recognition signature changed, so unchanged pages are skipped.
 */
object HandwritingIndexer {
    private const val TAG = "BradaniaHandwriting"

    /** Key variant for pages taken from a PDF's ink sidecar. */
    const val VARIANT_PDF = "pdf"

    /** One page's ink, ready to recognize: which PDF it belongs to, where it
     *  lives in that document, and a stamp that changes whenever its strokes do. */
    class PageSource(
        val path: String,
        val pageIndex: Int,
        val stamp: String,
        val strokes: () -> List<InkStroke>,
    ) {
        /**
         * The key holds no path, so it is unique only within one file. [update] groups by path
         * before comparing keys.
         */
        val key: PageKey get() = PageKey(VARIANT_PDF, pageIndex)
    }

    /** What a stored page was recognized from: its stroke stamp and the recognizer's signature. */
    data class PageStamp(val stamp: String, val signature: String)

    data class PageKey(val variant: String, val pageKey: Int)
    data class PageRow(
        val path: String,
        val key: PageKey,
        val pdfPage: Int?,
        val stamp: PageStamp,
        val text: String,
        val indexable: String,
        val rowsJson: String,
    )

    /**
     * Where recognized pages persist.
     */
    interface PageStore {
        fun inkPageStamps(path: String): Map<PageKey, PageStamp>
        fun storeInkPage(row: PageRow)

        /** Removes the rows of the given pages of [path]. */
        fun removeInkPages(path: String, keys: Collection<PageKey>)

        /** Removes rows whose file is missing from [notIn]. */
        fun removeInkFiles(notIn: Set<String>)
    }

    /**
     * Mutable so that [update] can accumulate counts across files.
     */
    data class Summary(var recognized: Int = 0, var removed: Int = 0, var pending: Int = 0, var cutOff: Boolean = false)

    /** Every page with ink under [userId]'s files, or only [pdf]'s pages when it is given. */
    fun pageSources(context: Context, userId: String, pdf: File? = null): List<PageSource> {
        val sidecars = pdf?.let { listOf(InkSidecarStore.sidecarFor(it)) }
            ?: AccountStore.filesDir(context, userId).walkTopDown()
                .filter { it.isFile && it.name.endsWith(".bradania-ink.json") }
                .toList()
        /**
         * One malformed sidecar contributes no pages instead of failing the whole pass.
         */
        return sidecars.flatMap { sidecar ->
            runCatching { sources(sidecar) }.getOrElse { emptyList() }
        }
    }

    /** A sidecar expands to one source per page that has strokes. */
    fun sources(sidecar: File): List<PageSource> {
        if (!sidecar.exists()) return emptyList()
        // For example, notes.bradania-ink.json maps to notes.pdf in the same directory.
        val pdf = File(sidecar.parentFile, sidecar.name.removeSuffix(".bradania-ink.json") + ".pdf")
        return sourcesFromJson(pdf.absolutePath, String(Files.readAllBytes(sidecar.toPath()), Charsets.UTF_8))
    }

    /** Pure parse of a sidecar document into sources; strokes are read lazily. */
    fun sourcesFromJson(pdfPath: String, json: String): List<PageSource> {
        val root = JSONObject(json)
        val pages = root.optJSONArray("pdf") ?: return emptyList()
        return (0 until pages.length()).mapNotNull { h ->
            val page = pages.getJSONObject(h)
            // Pages without strokes produce no source, so [update] treats them as gone and removes
            // their stored rows.
            val strokes = page.optJSONArray("strokes") ?: return@mapNotNull null
            if (strokes.length() == 0) return@mapNotNull null
            val ids = (0 until strokes.length()).map { strokes.getJSONObject(it).optString("id") }
            // A missing pageIndex throws here. Through [pageSources] that drops the whole sidecar.
            PageSource(path = pdfPath, pageIndex = page.getInt("pageIndex"), stamp = stampOf(ids),
                strokes = { parseStrokes(strokes) })
        }
    }

    /**
     * Identifies a page's *current* strokes. Any erase or added stroke changes it;
     * re-recognizing an unchanged page is just wasted ML Kit work. Only the sorted
     * stroke ids count, so stroke order and geometry are left out.
     */
    fun stampOf(strokeIds: List<String>): String {
        val digest = MessageDigest.getInstance("SHA-1")
        strokeIds.sorted().forEach { digest.update(it.toByteArray()) }
        // A trailing zero byte is added after the ids, so an empty id list still hashes one byte.
        digest.update(0)
        // SHA-1 yields 20 bytes, so the stamp is always 40 lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Reads the sidecar's strokes with the y axis inverted. */
    private fun parseStrokes(strokes: JSONArray): List<InkStroke> =
        (0 until strokes.length()).map { h ->
            val stroke = strokes.getJSONObject(h)
            val points = stroke.getJSONArray("points")
            InkStroke(
                id = stroke.optString("id"),
                samples = (0 until points.length()).map { p ->
                    val point = points.getJSONObject(p)
                    InkSample(point.getDouble("x").toFloat(), -point.getDouble("y").toFloat(),
                        point.optDouble("t", 0.0).toFloat())
                },
                width = stroke.optDouble("width", 2.0).toFloat(),
            )
        }

    /**
     * Undoes the y inversion applied in [parseStrokes], so stored boxes use the
     * sidecar's coordinates.
     */
    private fun toPageSpace(rows: List<RecognizedRow>): List<RecognizedRow> =
        rows.map { it.copy(bounds = InkBox(it.bounds.minX, -it.bounds.maxY, it.bounds.maxX, -it.bounds.minY)) }

    fun rowsToJson(rows: List<RecognizedRow>): String = JSONArray(rows.map { it.toJson() }).toString()
    fun rowsFromJson(json: String): List<RecognizedRow> = runCatching {
        JSONArray(json).let { array -> (0 until array.length()).map { RecognizedRow.fromJson(array.getJSONObject(it)) } }
    }.getOrElse { emptyList() }

    /**
     * Reconciles [sources] against [index]. The one place a page gets recognized or
     * removed.
     *
     * @param budget pages to recognize this pass; work beyond it is counted in
     *   [Summary.pending] and left for the next pass rather than dropped.
     * @param pruneFiles whether to forget files in this index that [sources] no
     *   longer mentions. Safe only when [sources] covers the whole library — a
     *   single-file refresh passes one file and would wipe every other.
     */
    suspend fun update(
        sources: List<PageSource>,
        recognizer: HandwritingRecognizing,
        index: PageStore,
        budget: Int = Int.MAX_VALUE,
        pruneFiles: Boolean = false,
        isCancelled: () -> Boolean = { false },
    ): Summary {
        val summary = Summary()
        val byFile = sources.groupBy { it.path }
        // Any file with no sources is pruned here, including one whose sidecar failed to parse or
        // has no stroked pages, since [pageSources] maps both to an empty list.
        if (pruneFiles) index.removeInkFiles(byFile.keys)
        for ((path, pageSources) in byFile) {
            val cached = index.inkPageStamps(path)
            val live = pageSources.map { it.key }.toSet()

            // Forget stored pages of this file that no longer have ink.
            val deletedPages = cached.keys.filter { it !in live }
            // This runs before any recognition, so removals happen even when the budget is already
            // spent.
            index.removeInkPages(path, deletedPages)
            summary.removed += deletedPages.size

            for (source in pageSources) {
                val previous = cached[source.key]
                // With no stored row the page is stale. A new recognizer signature also makes
                // every page stale, even when its strokes are unchanged.
                val fresh = previous?.stamp == source.stamp &&
                    previous.signature == recognizer.signature
                if (fresh) continue
                // This continues rather than breaks, so every remaining stale page is still
                // counted in pending. Only stored pages use up the budget. With a budget of 12 and
                // 20 stale pages, 12 are recognized and 8 are left pending.
                if (summary.recognized >= budget || isCancelled()) {
                    summary.pending++
                    summary.cutOff = true
                    continue
                }
                // A failed stroke parse or a null recognition stores nothing, so the old stamp
                // stays and the next pass retries the page. Such pages are counted neither as
                // recognized nor as pending.
                val strokes = runCatching { source.strokes() }.getOrNull() ?: continue
                val results = recognizer.recognize(strokes) ?: continue
                index.storeInkPage(
                    PageRow(
                        path = path,
                        key = source.key,
                        pdfPage = source.pageIndex,
                        stamp = PageStamp(source.stamp, recognizer.signature),
                        text = results.text,
                        indexable = results.indexable,
                        rowsJson = rowsToJson(toPageSpace(results.rows)),
                    ),
                )
                summary.recognized++
            }
        }
        return summary
    }

    /**
     * Brings one file's handwriting into line with its current sidecar. Untouched
     * pages are skipped.
     */
    suspend fun refresh(context: Context, pdf: File, userId: String = AccountStore.activeIdOrAnonymous): Summary =
        withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            // Without a ready recognizer nothing is recognized or removed, and an empty Summary is
            // returned.
            val recognizer = ready(appContext) ?: return@withContext Summary()
            // Only this file is known here — never prune the rest of the library.
            val sources = pageSources(appContext, userId, pdf)
            val index = LibraryTextIndex(appContext, userId)
            val summary = update(sources, recognizer, index)
            // A file left with no inked pages gets no entry in [update], so its stored rows go here.
            if (sources.isEmpty()) {
                val stale = index.inkPageStamps(pdf.absolutePath).keys
                index.removeInkPages(pdf.absolutePath, stale)
                summary.removed += stale.size
            }
            summary
        }

    /**
     * Reconciles the active account's whole library against what's indexed: new ink
     * gets recognized, deleted ink gets cleaned up, including files whose sidecar is gone.
     *
     * Bounded by [budget] so a huge library never stalls a launch — the remainder
     * shows up as [Summary.pending] and the next pass continues from where the stamps
     * say it left off.
     */
    suspend fun sweep(
        context: Context,
        budget: Int,
        isCancelled: () -> Boolean = { false },
    ): Summary = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val userId = AccountStore.activeIdOrAnonymous
        val recognizer = ready(appContext) ?: return@withContext Summary()
        update(pageSources(appContext, userId), recognizer, LibraryTextIndex(appContext, userId),
            budget = budget, pruneFiles = true, isCancelled = isCancelled)
    }

    /** A recognizer only once its model is available; null otherwise. */
    internal suspend fun ready(context: Context): HandwritingRecognizing? {
        val recognizer = HandwritingSearch.recognizer(context) ?: return null
        if (!MlKitHandwritingRecognizer.ensureModels(context)) {
            Log.i(TAG, "recognition model not downloaded yet")
            return null
        }
        return recognizer
    }

    /** Background scope; one failed job doesn't cancel the others. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile private var didCatchUpThisLaunch = false

    /** The startup catch-up: sweeps the library once per process, in the background. */
    fun catchUpOncePerLaunch(context: Context, budget: Int = 12) {
        if (didCatchUpThisLaunch) return
        if (!HandwritingSearch.isAvailable(context)) return
        // The flag is set only once search is available, so an unavailable launch lets a later
        // call try again. It is set before the job starts, so a failed sweep is not retried in
        // this process.
        didCatchUpThisLaunch = true
        // The application context is kept because the job outlives the caller in a process-wide
        // scope.
        val appContext = context.applicationContext
        scope.launch {
            runCatching { sweep(appContext, budget = budget) }
                .onFailure { Log.w(TAG, "catch-up failed", it) }
        }
    }

    /**
     * Coalesces a burst of edits to one file down to one refresh once the ink
     * has been still for [DEBOUNCE_MS].
     */
    fun inkDidChange(context: Context, pdf: File) {
        if (!HandwritingSearch.isAvailable(context)) return
        val appContext = context.applicationContext
        synchronized(debounced) {
            // Each new edit cancels the pending job for this path and starts the delay again.
            // Edits closer than 4 seconds apart therefore keep postponing the refresh.
            debounced[pdf.path]?.cancel()
            debounced[pdf.path] = scope.launch {
                delay(DEBOUNCE_MS)
                runCatching { refresh(appContext, pdf) }
                    .onFailure { Log.w(TAG, "refresh failed", it) }
            }
        }
    }

    /**
     * Guarded by synchronizing on itself and keyed by the PDF path.
     */
    private val debounced = HashMap<String, Job>()
    private const val DEBOUNCE_MS = 4_000L
}
