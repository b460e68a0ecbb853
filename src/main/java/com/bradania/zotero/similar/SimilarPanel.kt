package com.bradania.zotero.similar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics.RelatedSource
import com.bradania.zotero.observability.Analytics.RelatedUnavailable
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Everything the similar-passages side panel does, with every IO edge injected
 * as a plain lambda.
 *
 * [load] runs the search and the result lands in [status], which the composable
 * only ever reads. A new [load] cancels the one still in flight.
 */
class SimilarPanel(
    private val request: SimilarRequest,
    /** The scope every search, index pass and model fetch is launched in. */
    private val scope: CoroutineScope,
    /** Runs the similarity search for a query text. */
    private val find: suspend (
        targetTitle: String,
        from: File?,
    ) -> SimilarPassages.Outcome,
    /** The background [PassageIndexer], for the "Index now" affordance. */
    private val indexer: () -> PassageIndexer,
    private val report: Reporter = Reporter.Analytics,
    /** The multilingual-model offer, if there is one. */
    val multilingual: MultilingualOffer? = null,
) {
    /** The trace target. Null until resolved. */
    var query by mutableStateOf<SimilarQuery?>(null)
        private set

    var status by mutableStateOf<Status>(Status.Loading)
        private set

    /** True while an "index now" pass is running, to disable the button. */
    var indexing by mutableStateOf(false)
        private set

    /** Whether to show the multilingual-model offer. */
    var offer by mutableStateOf(false)
        internal set

    /** Rebuild progress from the last measure, or null. */
    var rebuilding by mutableStateOf<Pair<Int, Int>?>(null)
        private set

    /** True while [fetchModel] is running. */
    var fetching by mutableStateOf(false)
        internal set

    /** The mode this panel was opened in. */
    val mode: SimilarQuery.Mode get() = request.mode

    private var job: Job? = null

    /** Runs (or re-runs) the search, cancelling anything in flight. */
    fun load(): Job {
        // Cancel the previous search first so its late result can never land in status after this
        // one starts.
        job?.cancel()
        status = Status.Loading
        val launched = scope.launch {
            // Runs on every load, ahead of the search, so the offer and rebuild progress stay
            // current with each re-run.
            measureMultilingual()
            val settled = try {
                // The query is resolved once and then reused by later loads; a null resolve leaves
                // it unset, so the next load tries again.
                val resolved = query ?: request.resolve()?.also { query = it }
                if (resolved == null) {
                    Status.Failed
                } else {
                    when (val outcome = find(resolved.text, request.from)) {
                        SimilarPassages.Outcome.ModelUnavailable -> Status.ModelUnavailable
                        SimilarPassages.Outcome.NothingIndexed -> Status.NothingIndexed
                        is SimilarPassages.Outcome.Found -> Status.Ready(outcome.results)
                    }
                }
            } catch (cancelled: CancellationException) {
                // A superseded load is cancelled here, so rethrowing keeps it from settling as
                // Failed and overwriting the status of the load that replaced it.
                throw cancelled
            } catch (e: Exception) {
                // Any failure of the search settles as Failed.
                Status.Failed
            }
            status = settled
            report(status)
        }
        job = launched
        return launched
    }

    /** Reports a ready search's hit count, or why no search could run. */
    private fun report(settled: Status) {
        when (settled) {
            is Status.Ready -> report.searched(settled.results.size, request.source)
            Status.ModelUnavailable ->
                report.unavailable(RelatedUnavailable.MODEL_MISSING)
            Status.NothingIndexed ->
                report.unavailable(RelatedUnavailable.INDEX_EMPTY)
            Status.Failed ->
                report.unavailable(RelatedUnavailable.MODEL_FAILED)
            Status.Loading -> Unit
        }
    }

    /** Where [report] sends the funnel. */
    interface Reporter {
        fun searched(hits: Int, source: RelatedSource)

        fun unavailable(reason: RelatedUnavailable)

        /** Sends to analytics; an unavailable reason is sent once per process. */
        object Analytics : Reporter {
            @Volatile
            private var unavailableNoted = false

            override fun searched(hits: Int, source: RelatedSource) {
                com.bradania.zotero.observability.Analytics
                    .relatedSearched(hits, true, source)
            }

            override fun unavailable(reason: RelatedUnavailable) {
                // One flag covers every reason and every panel, so only the first unavailable
                // reason in the process is sent.
                if (unavailableNoted) return
                unavailableNoted = true
                com.bradania.zotero.observability.Analytics
                    .relatedUnavailable(reason)
            }
        }
    }

    /** Forces an index pass, then re-runs the search. */
    fun indexNow(): Job? {
        // A second tap while a pass runs starts nothing; null tells the caller there is no job to
        // wait on.
        if (indexing) return null
        indexing = true
        return scope.launch {
            try {
                indexer().runPass(PassageIndexer.Budget.NOW)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // Best-effort: a failed pass still re-runs the search below.
            } finally {
                // Cleared before the reload so the button re-enables even when the pass throws.
                indexing = false
            }
            // Joining means the returned job completes only once the new search has settled, which
            // fetchModel relies on.
            load().join()
        }
    }

    /** Refreshes [offer] and [rebuilding] from [multilingual]; called inside [load]. */
    private suspend fun measureMultilingual() {
        // Without an offer there is nothing to measure.
        val found = (multilingual ?: return).measure()
        offer = found.offer
        rebuilding = found.rebuilding
    }

    /** Fetches the multilingual model, then clears the offer and runs an index pass. */
    fun fetchModel(): Job? {
        val model = multilingual ?: return null
        if (fetching) return null
        fetching = true
        return scope.launch {
            try {
                model.fetchThenIndex {
                    offer = false
                    // Null when a pass is already running, in which case nothing is awaited.
                    indexNow()?.join()
                }
            } finally {
                fetching = false
            }
        }
    }

    /** What the reader needs to walk to a hit. */
    fun landingOf(result: SimilarPassages.Result) = PassageLanding(
        filePath = result.paper.file.absolutePath,
        page = result.page,
        blockId = result.blockId,
        quote = result.text,
        mode = request.mode,
    )

    sealed class Status {
        object Loading : Status()

        /** The search hits. */
        data class Ready(val results: List<SimilarPassages.Result>) : Status()
        object ModelUnavailable : Status()

        object NothingIndexed : Status()

        object Failed : Status()
    }

    companion object {
        /** Formats a score as a whole percent, clamped to 0..100. */
        fun percent(score: Float): String = "%.0f%%".format(
            Locale.ROOT,
            (score * 100f).coerceIn(0f, 100f),
        )

        /**
         * The last section in [path] with its first letter title-cased, or null
         * when there is none or it is blank.
         */
        fun sectionTitle(path: List<String>): String? = path.lastOrNull()
            ?.takeIf(String::isNotBlank)
            ?.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
    }
}
