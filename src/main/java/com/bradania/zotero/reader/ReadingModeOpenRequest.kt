package com.bradania.zotero.reader

/**
 * Carries "this open is a reading-mode open" across a navigation that has no
 * channel of its own. The request is parked on the side for exactly one open;
 * the reader takes it once.
 */
object ReadingModeOpenRequest {
    /**
     * Guarded by this object's lock; ask can run on a different thread from take.
     */
    @Volatile
    private var asked: String? = null

    /** Asks the next open of [paper] to come up in reading mode. */
    @Synchronized
    fun ask(paper: String) {
        asked = paper
    }

    /**
     * Reports whether reading mode was asked for [paper], clearing the request
     * regardless of which paper was asked.
     */
    @Synchronized
    fun take(paper: String?): Boolean {
        // A null paper never matches, even when something was asked.
        val matched = paper != null && asked == paper
        // Cleared even on a mismatch, so a request for another paper cannot carry into a later
        // open.
        asked = null
        return matched
    }

    /**
     * Reading mode opens when it was requested or remembered, and the surface
     * is either unlocked or free.
     */
    fun opensReadingMode(
        requested: Boolean,
        remembered: Boolean,
        unlocked: Boolean,
        freeSurface: Boolean,
    ): Boolean = (requested || remembered) && (unlocked || freeSurface)
}
