package com.bradania.zotero.ai

interface TextGenerator {
    /** Identity of the engine that produces this text. */
    val modelID: String
    /**
     * Suspends until the whole completion is returned as a single string.
     */
    suspend fun complete(system: String, user: String): String
}
