package com.bradania.zotero.similar

import com.bradania.zotero.embedding.EmbeddingChoice

/**
 * Which embedding model a task uses. Indexing and searching each ask
 * [EmbeddingChoice] on their own terms.
 */
object EmbedderChoice {

    /**
     * The model to index a collection with, or null when neither is ready.
     */
    fun forIndexing(
        multilingual: PassageEmbedder?,
        bundled: PassageEmbedder?,
    ): PassageEmbedder? = when (EmbeddingChoice.indexing(multilingual != null, bundled != null)) {
        EmbeddingChoice.Model.MULTILINGUAL -> multilingual
        EmbeddingChoice.Model.BUNDLED -> bundled
        null -> null
    }

    /**
     * The model to search with, or null when neither is ready. [counts] gives a
     * model id's embedded passages and its passages.
     */
    fun forSearch(
        bundled: PassageEmbedder?,
        multilingual: PassageEmbedder?,
        bundledModelId: String,
        counts: (modelId: String) -> Pair<Int, Int>,
    ): PassageEmbedder? {
        // With no bundled embedder ready, counts still come from bundledModelId, so the choice can
        // see how far an index built with the bundled model got.
        val (bundledEmbedded, bundledPassages) = counts(bundled?.modelId ?: bundledModelId)
        // A missing multilingual embedder counts as zero embedded passages, and its total is never
        // asked for.
        val multilingualEmbedded = multilingual?.let { counts(it.modelId).first } ?: 0
        return when (
            EmbeddingChoice.search(
                multilingual = multilingual != null,
                multilingualCount = multilingualEmbedded,
                bundledAvailable = bundled != null,
                bundledCount = bundledEmbedded,
                embeddable = bundledPassages,
            )
        ) {
            EmbeddingChoice.Model.MULTILINGUAL -> multilingual
            EmbeddingChoice.Model.BUNDLED -> bundled
            null -> null
        }
    }
}
