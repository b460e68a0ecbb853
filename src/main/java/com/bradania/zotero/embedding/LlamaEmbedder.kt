package com.bradania.zotero.embedding

import com.bradania.zotero.translation.LlamaRuntime
import kotlin.math.sqrt

/**
 * One loaded embedding model and its context.
 *
 * Failure is an exception, not a null result, so that a library without the
 * embedding entry points ends up in the caller's failure path.
 */
class LlamaEmbedder private constructor(
    private val model: Long,
    private val ctx: Long,
    val dimensions: Int,
    private val sequences: Int,
) : AutoCloseable {
    private var closed = false

    /**
     * Embeds [texts] and returns one unit vector per text, in the same order.
     */
    @Synchronized
    fun embed(texts: List<String>): List<FloatArray> {
        if (closed) throw Failure("closed")
        val tokens = texts.map(::tokens)
        val out = arrayOfNulls<FloatArray>(texts.size)
        // Texts with no tokens never take a sequence slot, and they are filled with zero vectors
        // at the end.
        val kept = tokens.indices.filter { tokens[it].isNotEmpty() }

        // Texts are packed back to back, with their lengths, in groups of at
        // most [sequences] per decode.
        for (group in kept.chunked(sequences)) {
            val lens = IntArray(group.size) { tokens[group[it]].size }
            // Lengths [3, 5] give one batch of 8 tokens, and the second text starts at offset 3.
            val batch = IntArray(lens.sum())
            var pos = 0
            for (i in group) {
                tokens[i].copyInto(batch, pos)
                pos += tokens[i].size
            }
            val vectors = LlamaRuntime.embed(ctx, batch, lens, dimensions)
                ?: throw Failure("the model gave no vectors (${group.size} texts, ${lens.sum()} tokens)")
            // The vectors come back flat, one block of dimensions floats per slot. With 1024
            // dimensions, slot 2 is floats 2048 up to 3072.
            group.forEachIndexed { slot, i ->
                out[i] = normalize(vectors.copyOfRange(slot * dimensions, (slot + 1) * dimensions))
            }
        }

        // A text that tokenized to nothing gets a zero vector.
        return out.map { it ?: FloatArray(dimensions) }
    }

    /**
     * The tokens embedded for one passage.
     */
    internal fun tokens(text: String): IntArray {
        if (text.isEmpty()) return IntArray(0)
        // Cutting to UBATCH keeps each sequence within its share of the context. A full group of 8
        // × 512 tokens fills the 4096 token context exactly.
        val ids = LlamaRuntime.tokenizeEx(model, text, true, false)
        // Longer texts are cut to one ubatch.
        return if (ids.size <= UBATCH) ids else ids.copyOf(UBATCH)
    }

    @Synchronized
    override fun close() {
        // Close runs only once, so the native handles are never freed twice. The context is freed
        // before the model it was made from.
        if (closed) return
        closed = true
        LlamaRuntime.contextFree(ctx)
        LlamaRuntime.modelFree(model)
    }

    class Failure(message: String) : Exception(message)

    companion object {
        /** Tokens per sequence, and the largest text that is embedded whole. */
        const val UBATCH = 512
        const val SEQUENCES = 8

        /**
         * Loads the model at [path] and makes an embedding context for it.
         */
        fun open(
            path: String,
            sequences: Int = SEQUENCES,
            gpuLayers: Int = 0,
            threads: Int = maxOf(2, Runtime.getRuntime().availableProcessors() - 2),
            ubatch: Int = UBATCH,
        ): LlamaEmbedder {
            if (!LlamaRuntime.canEmbed)
                throw Failure("bradania_llama cannot embed (missing, or older than API 3)")
            LlamaRuntime.backendInit()
            val model = LlamaRuntime.embeddingModelLoad(path, gpuLayers)
            if (model == 0L) throw Failure("could not load $path")
            val ctx = LlamaRuntime.embedContextNew(
                model, sequences * UBATCH, sequences, minOf(ubatch, sequences * UBATCH), threads)
            // The model is freed when the context fails, so a failed open holds no native memory.
            if (ctx == 0L) {
                LlamaRuntime.modelFree(model)
                throw Failure("could not make an embedding context for $path")
            }
            val dimensions = LlamaRuntime.modelEmbeddingSize(model)
            if (dimensions <= 0) {
                LlamaRuntime.contextFree(ctx)
                LlamaRuntime.modelFree(model)
                throw Failure("$path has no embedding size")
            }
            return LlamaEmbedder(model, ctx, dimensions, sequences)
        }

        private fun normalize(v: FloatArray): FloatArray {
            var sq = 0.0
            // The squares are summed in double to limit rounding over 1024 or more values.
            for (x in v) sq += (x * x).toDouble()
            val n = sqrt(sq).toFloat()
            // An all-zero vector is left as it is instead of being divided by zero.
            if (n > 0f) for (i in v.indices) v[i] /= n
            return v
        }
    }
}
