package com.bradania.zotero.ai

/**
 * A source that cards are read from, with a revision counter.
 */
interface PaperCardSource {
    val revision: Int
    /**
     * Optional hook; it does nothing unless an implementation overrides it.
     */
    fun changed() {}
    suspend fun read(): PaperCardSidecar.SidecarCard?
}
