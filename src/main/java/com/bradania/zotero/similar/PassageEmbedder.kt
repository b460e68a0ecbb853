package com.bradania.zotero.similar

/**
 * Produces a vector for each passage.
 *
 * Blocking; always call off the main thread.
 */
interface PassageEmbedder {
    val modelId: String
    val dimensions: Int

    /**
     * OnnxEmbedder returns one vector per text, in input order, each dimensions long.
     */
    fun embed(texts: List<String>): List<FloatArray>
}
