package com.bradania.zotero.similar

import com.bradania.zotero.embedding.EmbeddingEngine

/**
 * Qwen3-Embedding-0.6B (Q8_0) exposed as a [PassageEmbedder].
 *
 * An adapter only: [EmbeddingEngine] owns the runtime.
 */
internal class MultilingualPassageEmbedder(private val engine: EmbeddingEngine) : PassageEmbedder {

    /**
     * dimensions is declared here, not read from the engine, so it has to agree with the vectors
     * engine.embed produces.
     */
    override val modelId: String = "qwen3-embedding-0.6b-q8_0"
    override val dimensions: Int = 1024

    override fun embed(texts: List<String>): List<FloatArray> = engine.embed(texts)
}
