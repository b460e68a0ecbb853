package com.bradania.zotero.embedding

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Keeps the embedding model loaded between calls, and unloads it after
 * [idleMillis] without use.
 */
class EmbeddingEngine(
    private val open: () -> LlamaEmbedder,
    private val idleMillis: Long = IDLE_MILLIS,
) {
    private var embedder: LlamaEmbedder? = null
    /**
     * Volatile because reset() clears this outside the lock, and loaded() must see that.
     */
    @Volatile var failed = false
        private set
    private var idleUnload: ScheduledFuture<*>? = null

    /**
     * Embeds on the calling thread, loading the model first if needed. A model
     * that failed to load once is not tried again until [reset].
     */
    fun embed(texts: List<String>): List<FloatArray> {
        if (texts.isEmpty()) return emptyList()
        val e = loaded()
        return try {
            e.embed(texts)
        } finally {
            // In finally, so the idle timer restarts even when embedding throws.
            scheduleIdleUnload()
        }
    }

    @Synchronized
    private fun loaded(): LlamaEmbedder {
        // A pending unload is cancelled first, so the timer cannot close the model this call is
        // about to use.
        idleUnload?.cancel(false)
        idleUnload = null
        embedder?.let { return it }
        // A load failure sticks, so every later call fails fast without reopening the file.
        if (failed) throw LlamaEmbedder.Failure("the model did not load before")
        return try {
            open().also { embedder = it }
        } catch (e: LlamaEmbedder.Failure) {
            failed = true
            throw e
        }
    }

    fun unload() {
        val old: LlamaEmbedder?
        synchronized(this) {
            idleUnload?.cancel(false)
            idleUnload = null
            old = embedder
            embedder = null
        }
        // Closed outside the lock, so a slow native free does not hold up loaded() or the timer.
        old?.close()
    }

    /** Unloads AND clears the failure flag, so the next call tries to open
     *  the model again. */
    fun reset() {
        unload()
        failed = false
    }

    @Synchronized
    private fun scheduleIdleUnload() {
        idleUnload?.cancel(false)
        lateinit var task: ScheduledFuture<*>
        task = idler.schedule({ unloadIfIdle(task) }, idleMillis, TimeUnit.MILLISECONDS)
        idleUnload = task
    }

    /** Unloads only if [task] is still the pending idle unload, so a call that took the model meanwhile keeps it. */
    private fun unloadIfIdle(task: ScheduledFuture<*>) {
        val old: LlamaEmbedder?
        synchronized(this) {
            if (idleUnload !== task) return
            idleUnload = null
            old = embedder
            embedder = null
        }
        old?.close()
    }

    companion object {
        const val IDLE_MILLIS = 60_000L
        /**
         * One daemon thread is shared by every engine, so the idle timer never keeps the process
         * alive.
         */
        private val idler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "embedding-model-idle").apply { isDaemon = true }
        }
    }
}
