package com.bradania.zotero.similar

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log
import com.bradania.zotero.pdf.PdfiumEngine
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.zotero.AccountStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SimilarPassages {

    private const val TAG = "BradaniaSimilar"

    const val LIMIT = 12

    data class Result(
        val paper: OpenPaper,
        val blockId: String,
        val sectionPath: List<String>,
        val page: Int,
        val text: String,
        val score: Float,
    ) {
        /**
         * Block ids are only unique within a paper, so the file path makes this unique across
         * papers.
         */
        val id: String get() = paper.file.path + ":" + blockId
    }

    sealed class Outcome {
        data class Found(val results: List<Result>) : Outcome()
        object ModelUnavailable : Outcome()
        object NothingIndexed : Outcome()
    }

    enum class JobOutcome { LOCKED, DONE, MORE }

    /**
     * Kept apart from embedderValue so a failed load (null) is remembered and never retried.
     */
    @Volatile private var embedderTried = false
    @Volatile private var embedderValue: PassageEmbedder? = null

    /**
     * The bundled model, loaded once. Null if the model cannot be loaded on this device.
     */
    fun embedder(context: Context): PassageEmbedder? {
        // The override bypasses the cached model entirely and is invoked on every call.
        embedderOverride?.let { return it() }
        // Double-checked so only one thread loads the model; embedderTried is set after
        // embedderValue, so a reader seeing it true also sees the loaded value.
        if (!embedderTried) synchronized(this) {
            if (!embedderTried) {
                embedderValue = OnnxEmbedder.create(context)
                embedderTried = true
                if (embedderValue == null) Log.w(TAG, "embedding model unavailable")
            }
        }
        return embedderValue
    }

    /**
     * Which model indexing uses, chosen between the multilingual and the bundled one.
     */
    fun indexingEmbedder(context: Context): PassageEmbedder? {
        embedderOverride?.let { return it() }
        return EmbedderChoice.forIndexing(
            MultilingualEmbedding.embedder(context),
            embedder(context),
        )
    }

    /**
     * The model to search an index with, chosen from how far each model's embeddings in [store]
     * have got.
     */
    fun searchModel(
        store: PassageStore,
        bundled: PassageEmbedder?,
        multilingual: PassageEmbedder?,
    ): PassageEmbedder? {
        val forward = "all-MiniLM-L6-v2/quint8/1"
        return EmbedderChoice.forSearch(bundled, multilingual, forward) { modelId ->
            val counts = store.counts(modelId)
            counts.embedded to counts.passages
        }
    }

    /** A library's index. The same object for the life of the process, per library. */
    fun indexer(context: Context, profileId: String = AccountStore.activeIdOrAnonymous): PassageIndexer {
        // The indexer outlives any caller, so it holds the application context, not an activity.
        val app = context.applicationContext
        // The lock makes concurrent callers share one indexer, and one store, per profile.
        return synchronized(indexers) {
            indexers.getOrPut(profileId) {
                PassageIndexer(
                    store = SqlitePassageStore.forAccount(app, profileId),
                    papers = {
                        withContext(Dispatchers.IO) { SimilarPapers.onDevice(app, profileId) }
                    },
                    embedder = { indexingEmbedder(app) },
                    read = { paper -> readPaper(app, paper) },
                )
            }
        }
    }

    /** Drop a library's index and close its store. */
    fun forget(profileId: String) {
        (synchronized(indexers) { indexers.remove(profileId) }?.store as? SqlitePassageStore)?.close()
    }

    private val indexers = HashMap<String, PassageIndexer>()

    /**
     * Read one paper's structure and split its text into passages.
     */
    suspend fun readPaper(context: Context, paper: OpenPaper): List<PassageStore.Passage> {
        val pfd = withContext(Dispatchers.IO) {
            ParcelFileDescriptor.open(paper.file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        val document = PdfiumEngine.open(pfd)
        try {
            val blocks = PassageExtractor.structure(document, paper, context.cacheDir)
            // Splitting is CPU work, so it moves off the IO dispatcher.
            return withContext(Dispatchers.Default) { PassageExtractor.passages(blocks) }
        } finally {
            document.close()
        }
    }

    suspend fun find(
        text: String,
        excluding: File?,
        indexer: PassageIndexer,
        embedder: PassageEmbedder?,
        papers: suspend () -> List<OpenPaper>,
        limit: Int = LIMIT,
    ): Outcome = withContext(Dispatchers.IO) {
        if (embedder == null) return@withContext Outcome.ModelUnavailable
        // Checked before embedding the query, so an empty index never pays for running the model.
        if (indexer.store.counts(embedder.modelId).embedded == 0) {
            return@withContext Outcome.NothingIndexed
        }
        // An embedder that returns no vector gives an empty result, not NothingIndexed.
        val vector = embedder.embed(listOf(text)).firstOrNull()
            ?: return@withContext Outcome.Found(emptyList())
        val hits = indexer.store.nearest(
            vector, embedder.modelId, excludePath = excluding?.absolutePath, limit = limit,
        )
        // Resolved against the papers available now: hits on papers that are no longer there
        // drop out of the results.
        val byPath = papers().associateBy { it.file.absolutePath }
        Outcome.Found(
            hits.mapNotNull { hit ->
                val paper = byPath[hit.path] ?: return@mapNotNull null
                Result(paper, hit.blockId, hit.sectionPath, hit.page, hit.text, hit.score)
            },
        )
    }

    /**
     * Search the active library for passages like [text], leaving out [excluding]. Results only
     * cover papers currently on the device.
     */
    suspend fun find(context: Context, text: String, excluding: File?): Outcome {
        val app = context.applicationContext
        val profileId = AccountStore.activeIdOrAnonymous
        val indexer = indexer(app, profileId)
        val embedder = withContext(Dispatchers.IO) {
            embedderOverride?.invoke()
                ?: searchModel(indexer.store, embedder(app), MultilingualEmbedding.embedder(app))
        }
        return find(text, excluding, indexer, embedder, papers = {
            SimilarPapers.onDevice(app, profileId)
        })
    }

    /** Replaces the embedder everywhere when set. */
    @Volatile var embedderOverride: (() -> PassageEmbedder)? = null

    /**
     * Run background passes while the library stays unlocked and time remains.
     *
     * Stops when a pass leaves nothing to do or makes no progress.
     */
    suspend fun runJob(
        indexer: PassageIndexer,
        unlocked: () -> Boolean,
        timeLeft: () -> Boolean,
    ): JobOutcome {
        // Nothing runs while locked, not even a first pass.
        if (!unlocked()) return JobOutcome.LOCKED
        var summary = indexer.runPass(PassageIndexer.Budget.BACKGROUND, timeLeft)
        while (true) {
            if (!summary.moreToDo) return JobOutcome.DONE
            // A pass that still reports more to do but read no paper and embedded nothing would
            // repeat forever, so the job ends as DONE rather than MORE.
            if (summary.papersRead == 0 && summary.embedded == 0) return JobOutcome.DONE
            // Checked only between passes; a pass in progress watches timeLeft itself.
            if (!timeLeft() || !unlocked()) return JobOutcome.MORE
            summary = indexer.runPass(PassageIndexer.Budget.BACKGROUND, timeLeft)
        }
    }
}
