package com.bradania.zotero.similar

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.ui.singletonStateOf
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reads the library's papers into the passage store and embeds their passages.
 *
 * A pass is bounded by a [Budget] and can be stopped at any checkpoint. Each paper is committed
 * the moment it has been read, so a pass that is stopped loses at most the paper it was reading.
 */
class PassageIndexer(
    val store: PassageStore,
    private val papers: suspend () -> List<OpenPaper>,
    private val embedder: () -> PassageEmbedder?,
    private val read: suspend (OpenPaper) -> List<PassageStore.Passage>,
    private val pause: suspend () -> Unit = { yield() },
    private val dispatcher: CoroutineDispatcher = indexDispatcher,
    /** Whether vectors from this model make the store's other vectors worthless. */
    private val supersedes: (model: String) -> Boolean = { it == "qwen3-embedding-0.6b-q8_0" },
) {
    /** How much a single pass may do. */
    data class Budget(val papers: Int, val paragraphs: Int) {
        companion object {
            val NOW = Budget(papers = 20, paragraphs = 300)
            val BACKGROUND = Budget(papers = 6, paragraphs = 400)
        }
    }

    data class Summary(
        val papersRead: Int,
        val embedded: Int,
        val papersLeft: Int,
        val paragraphsLeft: Int,
    ) {
        val moreToDo get() = papersLeft > 0 || paragraphsLeft > 0
    }

    data class Progress(val embedded: Int, val total: Int)

    /** Null while idle. */
    var progress: Progress? by singletonStateOf<Progress?>(null)
        private set

    /** Bumped whenever the store changes. */
    var revision by singletonStateOf(0)
        private set

    private val lock = Mutex()

    /**
     * Index until the budget is spent or [keepGoing] says to stop.
     *
     * [keepGoing] is asked between batches, never in the middle of one: the batch in hand is
     * finished and its vectors kept, then the pass returns.
     *
     * Passes are serialized through a mutex so that two passes never write over each other.
     */
    suspend fun runPass(
        budget: Budget,
        keepGoing: () -> Boolean = { true },
    ): Summary =
        lock.withLock { withContext(dispatcher) { pass(budget, keepGoing) } }

    private suspend fun pass(budget: Budget, keepGoing: () -> Boolean): Summary {
        val current = papers().associateBy { it.file.absolutePath }
        val known = store.stamps()

        // Drop papers that are no longer in the library.
        store.removePapers(known.keys - current.keys)

        val changed = current.values.filter {
            // A paper the store has never seen has no stamp, so it always counts as changed.
            known[it.file.absolutePath] != PassageExtractor.stamp(it.file)
        }

        var done = 0
        for (paper in changed.take(budget.papers)) {
            coroutineContext.ensureActive()
            pause()
            val stamp = PassageExtractor.stamp(paper.file)
            val path = paper.file.absolutePath
            try {
                val passages = read(paper)
                store.replacePaper(path, stamp, passages)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Record the failure under the paper's current stamp.
                log("paper not read: ${e::class.simpleName}")
                // Storing the current stamp means a failed paper is not retried until its file
                // changes.
                store.markFailed(path, stamp)
            }
            // Failed papers count toward the paper budget like read ones.
            done++
            revision++
        }

        // Without an embedder only papers are read, and the embedding counts are reported as zero.
        val embedder = embedder()
            ?: return Summary(done, 0, maxOf(changed.size - done, 0), 0)

        // The progress total is capped at the paragraph budget of this pass.
        val stale = store.counts(embedder.modelId)
        // With 500 passages, 120 embedded and a budget of 300, the total is 300.
        val total = minOf(stale.passages - stale.embedded, budget.paragraphs)
        var embedded = 0
        try {
            while (embedded < budget.paragraphs) {
                coroutineContext.ensureActive()
                // The first batch always runs, so a pass that is asked to stop still embeds
                // something. After that, keepGoing is checked only between batches.
                if (embedded > 0 && !keepGoing()) break
                pause()
                // With a budget of 300 and 288 done, the last batch asks for 12.
                val batch = store.pending(model = embedder.modelId, limit = minOf(EMBED_BATCH, budget.paragraphs - embedded))
                if (batch.isEmpty()) break
                // Progress is set before the batch, so it shows what was finished before this
                // batch started.
                progress = Progress(embedded, total)
                val vectors = embedder.embed(batch.map { it.text })
                store.storeVectors(embedder.modelId, batch.zip(vectors) { p, v -> p.rowId to v })
                embedded += batch.size
                revision++
            }
        } finally {
            // This clears progress even when embedding throws or is cancelled.
            progress = null
        }

        // This runs only when nothing is pending for this model, so a pass stopped early deletes
        // nothing.
        if (supersedes(embedder.modelId)) {
            if (store.pending(embedder.modelId, 1).isEmpty()) store.deleteVectors(embedder.modelId)
        }

        val left = store.counts(embedder.modelId)
        return Summary(done, embedded, maxOf(changed.size - done, 0), left.passages - left.embedded)
    }

    private fun log(message: String) {
        // android.util.Log fails in JVM unit tests; logging must never decide whether we index.
        runCatching { Log.w(TAG, message) }
    }

    companion object {
        private const val TAG = "BradaniaSimilar"
        const val EMBED_BATCH = 16

        /** A single low-priority daemon thread, so a pass occupies at most one core. */
        val indexDispatcher: CoroutineDispatcher =
            Executors.newSingleThreadExecutor { r ->
                Thread(r, "similar-passages-index").apply {
                    // A daemon thread does not keep the process alive.
                    isDaemon = true
                    priority = Thread.MIN_PRIORITY
                }
            }.asCoroutineDispatcher()
    }
}
