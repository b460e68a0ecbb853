package com.bradania.zotero.similar

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtLoggingLevel
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import java.nio.LongBuffer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * On-device sentence embeddings via ONNX Runtime + MiniLM-L6 (quint8).
 *
 * Pure engine: no UI, no database, no coroutines. [create] returns null whenever
 * the model is not staged, so callers drop the feature instead of failing.
 *
 * Memory discipline: the session is closed after [idleTimeoutMillis] without use.
 */
internal class OnnxEmbedder private constructor(
    private val modelBytes: () -> ByteBuffer,
    private val tokenizer: WordPieceTokenizer,
    private val maxThreads: Int,
    private val idleTimeoutMillis: Long,
) : PassageEmbedder {

    override val modelId: String = "all-MiniLM-L6-v2/quint8/1"
    override val dimensions: Int = 384

    private var session: OrtSession? = null
    private var idleClose: ScheduledFuture<*>? = null

    /** Last cold-load latency in ms. */
    @Volatile var lastLoadMillis: Long = 0
        private set

    /**
     * Embed texts as documents. Vectors are unit-length, so cosine == dot.
     * Synchronized: OrtSession is thread-safe but the idle task can close
     * concurrently.
     */
    @Synchronized override fun embed(texts: List<String>): List<FloatArray> {
        // Empty input returns before open(), so no session loads and no idle timer is scheduled.
        if (texts.isEmpty()) return emptyList()
        // Each text is split into chunks, each chunk embedded alone, then the chunk
        // vectors are averaged weighted by chunk length.
        val pieces = ArrayList<Pair<Int, String>>()
        for ((index, text) in texts.withIndex()) {
            // Each chunk keeps its text's index; a text that yields no chunks keeps a zero weight.
            for (chunk in SentenceChunker.chunks(text, MAX_CHUNK_CHARS)) pieces += index to chunk
        }
        val accumulated = MutableList(texts.size) { FloatArray(dimensions) }
        val lengths = FloatArray(texts.size)
        val loaded = open()
        // One unpadded sequence per chunk.
        for ((index, piece) in pieces) {
            val embedding = run(loaded, tokenizer.encode(piece))
            // Weight is chunk length: chunks of 1000 and 200 characters give the first five times
            // the second's say.
            val weight = piece.length.toFloat()
            val target = accumulated[index]
            for (d in 0 until dimensions) target[d] += embedding[d] * weight
            lengths[index] += weight
        }
        // Reached only after every chunk ran; if a run throws, no new idle timer is set for this
        // pass.
        scheduleClose()
        return accumulated.mapIndexed { index, sum ->
            if (lengths[index] > 0f) for (d in sum.indices) sum[d] /= lengths[index]
            VectorMath.normalize(sum)
        }
    }

    private fun run(session: OrtSession, row: IntArray): FloatArray {
        val environment = OrtEnvironment.getEnvironment()
        val columns = row.size
        // Sequences are unpadded, so every position is attended; the same mask feeds meanPool, so
        // every token counts.
        val attend = LongArray(columns) { 1L }
        val shape = longArrayOf(1L, columns.toLong())

        // Nested use: createTensor can throw while earlier inputs hold native memory.
        return OnnxTensor.createTensor(environment, LongBuffer.wrap(LongArray(columns) { row[it].toLong() }), shape).use { ids ->
            OnnxTensor.createTensor(environment, LongBuffer.wrap(attend), shape).use { mask ->
                OnnxTensor.createTensor(environment, LongBuffer.wrap(LongArray(columns)), shape).use { types ->
                    session.run(mapOf("input_ids" to ids, "attention_mask" to mask, "token_type_ids" to types)).use { result ->
                        val hidden = (result[0] as OnnxTensor).floatBuffer
                        // Output is [1, columns, dimensions]: 12 tokens copy 12 × 384 = 4608
                        // floats.
                        val states = FloatArray(columns * dimensions)
                        hidden.get(states)
                        VectorMath.normalize(VectorMath.meanPool(states, attend, dimensions))
                    }
                }
            }
        }
    }

    private fun open(): OrtSession {
        // A warm session is reused; only cold loads are timed and logged.
        session?.let { return it }
        val started = System.nanoTime()
        val environment = environment()
        val options = OrtSession.SessionOptions()
        options.setIntraOpNumThreads(maxThreads)
        options.setInterOpNumThreads(1)
        options.setExecutionMode(OrtSession.SessionOptions.ExecutionMode.SEQUENTIAL)
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        // Worker threads park between runs instead of spinning.
        options.addConfigEntry("session.intra_op.allow_spinning", "0")
        options.addConfigEntry("session.inter_op.allow_spinning", "0")
        // modelBytes is called on every cold load, so a session closed for idleness is rebuilt
        // from a fresh buffer.
        val created = try {
            environment.createSession(modelBytes(), options)
        } finally {
            options.close()
        }
        session = created
        lastLoadMillis = (System.nanoTime() - started) / 1_000_000
        Log.i(TAG, "model loaded in $lastLoadMillis ms ($maxThreads threads)")
        return created
    }

    private fun scheduleClose() {
        // Cancelled without interrupting, so a close already underway finishes; each embed pushes
        // the deadline a full idleTimeoutMillis out.
        idleClose?.cancel(false)
        // close() is synchronized, so a timer that fires mid-embed waits for the embed to finish.
        idleClose = closer.schedule({ close() }, idleTimeoutMillis, TimeUnit.MILLISECONDS)
    }

    /** Close the session to free native memory. Safe to call repeatedly. */
    @Synchronized fun close() {
        idleClose?.cancel(false)
        idleClose = null
        session?.close()
        session = null
    }

    val isOpen: Boolean @Synchronized get() = session != null

    companion object {
        private const val TAG = "BradaniaSimilar"

        /** Longest chunk, in characters, embedded as one sequence. */
        const val MAX_CHUNK_CHARS = 1000

        /**
         * One daemon thread shared by all instances; a pending timer never keeps the process
         * alive.
         */
        private val closer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "similar-model-idle").apply { isDaemon = true }
        }

        @Volatile
        private var environmentReady = false

        /**
         * All OrtEnvironment access goes through here, serialized on the companion.
         * Telemetry is switched off on the first call.
         */
        @Synchronized
        private fun environment(): OrtEnvironment {
            val environment = OrtEnvironment.getEnvironment(OrtLoggingLevel.ORT_LOGGING_LEVEL_ERROR, "bradania")
            if (!environmentReady) {
                // A telemetry failure is only logged; the flag is still set, so it is tried once.
                runCatching { environment.setTelemetry(false) }.onFailure {
                    Log.w(TAG, "telemetry: ${it::class.simpleName}")
                }
                environmentReady = true
            }
            return environment
        }

        /** Two intra-op threads on devices with four or more cores, else one. */
        fun defaultThreads(): Int =
            if (Runtime.getRuntime().availableProcessors() >= 4) 2 else 1

        /**
         * Build an embedder, or null if the model is not present or the runtime
         * cannot start. Does not load the session: the first [embed] call does.
         */
        fun create(
            context: Context,
            threads: Int = defaultThreads(),
            idleMillis: Long = 90_000,
        ): OnnxEmbedder? {
            val app = context.applicationContext
            // Checked first so a missing model returns null without touching the native runtime.
            if (!EmbeddingModel.present(app)) return null
            return try {
                // Runtime probe: a runtime from a different build or ABI must
                // degrade to "feature off", not crash the worker with a
                // LinkageError from inside a native method.
                environment()
                OnnxEmbedder(
                    { EmbeddingModel.map(app) },
                    EmbeddingModel.tokenizer(app),
                    threads,
                    idleMillis,
                )
            } catch (exception: Exception) {
                Log.w(TAG, "model unavailable: ${exception::class.simpleName}")
                null
            } catch (error: LinkageError) {
                Log.w(TAG, "runtime unavailable: ${error::class.simpleName}")
                null
            }
        }
    }
}
