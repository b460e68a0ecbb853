package com.bradania.zotero.similar

import android.app.ActivityManager
import android.content.Context
import android.os.StatFs
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.embedding.EmbeddingChoice
import com.bradania.zotero.embedding.EmbeddingEngine
import com.bradania.zotero.embedding.LlamaEmbedder
import com.bradania.zotero.embedding.MultilingualModel
import com.bradania.zotero.translation.EmbeddingEngineGuard
import com.bradania.zotero.translation.LlamaRuntime
import com.bradania.zotero.translation.TranslationModelDownload
import com.bradania.zotero.translation.TranslationModelDownloadWorker
import com.bradania.zotero.translation.TranslationModelStore
import com.bradania.zotero.ui.singletonIntStateOf
import java.io.File

/** The multilingual embedding model. */
object MultilingualEmbedding {
    /** The sequence count the embedder is opened with. */
    const val SEQUENCES = 4

    /** Where its file goes, in the folder the other models keep theirs in. */
    fun file(context: Context): File =
        File(TranslationModelStore.directory(context), MultilingualModel.DOWNLOAD.fileName)

    /**
     * Whether the file is there and not in the middle of being changed.
     */
    fun installed(context: Context): Boolean {
        revision // read, so observers ask again when the revision bumps
        // The file reads as absent while the download is changing it, even if it already exists on
        // disk.
        return !changing && file(context).isFile
    }

    /**
     * The device's memory, measured once from the OS and kept.
     */
    @Volatile private var totalMemoryValue: Long = 0L
    fun totalMemory(context: Context): Long {
        // Zero means not yet measured. If the service is missing, 0 is returned without being
        // kept, so the next call tries again.
        if (totalMemoryValue > 0L) return totalMemoryValue
        val manager = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return 0L
        return ActivityManager.MemoryInfo()
            .also(manager::getMemoryInfo)
            .totalMem
            .also { totalMemoryValue = it }
    }

    /** Whether this phone has the memory to hold it. */
    fun enoughMemory(context: Context): Boolean = MultilingualModel.fitsMemory(totalMemory(context))

    /**
     * Whether this phone can run it: enough memory, and a runtime that can embed.
     */
    fun runsHere(context: Context): Boolean = enoughMemory(context) && LlamaRuntime.canEmbed

    /**
     * Whether the library indexes with it: installed, runnable here, and the
     * engine has not failed.
     */
    fun usable(context: Context): Boolean =
        installed(context) && runsHere(context) && engineValue?.failed != true

    /**
     * The one shared engine, made on first use.
     */
    @Volatile private var engineValue: EmbeddingEngine? = null
    /**
     * The volatile read skips the lock once the engine is set. The second check inside the lock
     * keeps two racing threads from making two engines.
     */
    private fun engine(context: Context): EmbeddingEngine = engineValue ?: synchronized(this) {
        // Opening is deferred to the engine. The path uses the application context, so no Activity
        // is held by the kept lambda.
        val applicationContext = context.applicationContext
        engineValue ?: EmbeddingEngine({ LlamaEmbedder.open(file(applicationContext).path, SEQUENCES) })
            .also { engineValue = it }
    }

    /**
     * The embedder, or null while the model is not usable here.
     */
    fun embedder(context: Context): PassageEmbedder? =
        if (usable(context)) MultilingualPassageEmbedder(engine(context)) else null

    /**
     * Unloads the model from memory, if the engine has it loaded.
     */
    fun release() { engineValue?.unload() }

    /**
     * The one shared download manager, made on first use.
     */
    @Volatile private var downloadValue: TranslationModelDownload? = null
    fun download(context: Context): TranslationModelDownload {
        val applicationContext = context.applicationContext
        // Built once from the first caller's application context. Later callers get the same
        // manager whatever context they pass.
        return downloadValue ?: synchronized(this) {
            // Free space reads as -1 when StatFs fails.
            downloadValue ?: TranslationModelDownload(
                MultilingualModel.DOWNLOAD,
                { TranslationModelStore.directory(applicationContext) },
                { directory ->
                    runCatching { StatFs(directory.path).availableBytes }.getOrDefault(-1L)
                },
                // Lets go of the loaded model.
                { engineValue?.unload() },
                // The file changed: tell observers and let the engine load afresh.
                {
                    // Bumping the revision makes observers that read installed() ask again after
                    // the swap.
                    revision += 1
                    engineValue?.reset()
                    EmbeddingEngineGuard.retry()
                },
                // Parks indexing while the file is being changed.
                { changing = it },
                {},
                { TranslationModelDownloadWorker.enqueueEmbedding(applicationContext) },
            ).also { downloadValue = it }
        }
    }

    /**
     * Set while the download changes the model's file.
     */
    @Volatile private var changing = false

    /**
     * Bumped whenever the model's file has changed.
     */
    private var revision by singletonIntStateOf(0)

    /**
     * The multilingual offer for the collection browser.
     */
    fun forSheet(
        context: Context,
        store: () -> PassageStore,
    ): MultilingualOffer {
        // The returned offer keeps only the application context, not an Activity.
        val applicationContext = context.applicationContext
        return object : MultilingualOffer {
            /**
             * Goes through the shared singleton on each read, so every offer reports the same
             * download.
             */
            override val download: TranslationModelDownload
                get() = MultilingualEmbedding.download(applicationContext)
            /**
             * Says only whether memory and runtime allow it. It can be true when the file is not
             * installed.
             */
            override fun available(): Boolean =
                runsHere(applicationContext)
            override fun installed(): Boolean = MultilingualEmbedding.installed(applicationContext)
            override fun rebuilding(): Pair<Int, Int>? {
                // Progress is counted under this fixed id, so it must equal the multilingual
                // embedder's model id for the numbers to move.
                val passages = store().counts("qwen3-embedding-0.6b-q8_0")
                return EmbeddingChoice.rebuilding(passages.embedded, passages.passages)
            }
        }
    }

}
