package com.bradania.zotero.embedding

/**
 * Which embedding model a search run matches with and an indexing run writes.
 *
 * The counts passed in are the number of passages each model has embedded,
 * and the number of passages that can be embedded at all.
 */
object EmbeddingChoice {
    /**
     * Share of the embeddable passages the multilingual model has to cover
     * before it takes the whole search on.
     */
    const val SWITCH_COVERAGE = 0.9

    /** A model a search run will match with. */
    enum class Model { BUNDLED, MULTILINGUAL }

    /**
     * The model a search run should match with, or null when there is none to
     * match with.
     */
    fun search(
        multilingual: Boolean,
        multilingualCount: Int,
        bundledAvailable: Boolean,
        bundledCount: Int,
        embeddable: Int,
    ): Model? {
        // Multilingual takes over at 90% coverage, e.g. 900 of 1000 embeddable passages, or
        // earlier when the bundled model has nothing embedded or cannot run. A count of zero never
        // wins here.
        if (multilingual && multilingualCount > 0 &&
            (multilingualCount >= embeddable * SWITCH_COVERAGE ||
                    bundledCount == 0 || !bundledAvailable)) return Model.MULTILINGUAL
        if (bundledAvailable) return Model.BUNDLED
        // The bundled model is unavailable here, so multilingual is returned even with no passages
        // embedded yet.
        if (multilingual) return Model.MULTILINGUAL
        return null
    }

    /**
     * The model an indexing run should write, or null when the run does not
     * embed at all.
     */
    fun indexing(multilingual: Boolean, bundledAvailable: Boolean): Model? =
        when {
            multilingual -> Model.MULTILINGUAL
            bundledAvailable -> Model.BUNDLED
            else -> null
        }

    /**
     * The rebuild progress as (done, embeddable), or null when the multilingual
     * model already covers [SWITCH_COVERAGE] of the library or there is nothing
     * to embed.
     */
    fun rebuilding(multilingualCount: Int, embeddable: Int): Pair<Int, Int>? {
        // An empty library gives null rather than (0, 0). For example, 850 of 1000 gives (850,
        // 1000), and 900 gives null.
        if (embeddable <= 0 || multilingualCount >= embeddable * SWITCH_COVERAGE) return null
        return multilingualCount to embeddable
    }
}
