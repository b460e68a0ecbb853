package com.bradania.zotero.reader

import com.bradania.zotero.observability.Analytics

/**
 * Where the next opened document came from. Kept in memory only.
 *
 * [take] reads and clears, so one stored origin explains exactly one opening.
 */
object OpenOrigin {
    /**
     * The origin the next open will report, or `null` when none has been set.
     */
    @Volatile
    var next: Analytics.OpenVia? = null

    /**
     * The origin for the open that is happening now, or [fallback] when none was set.
     * Clears the stored origin.
     */
    fun take(fallback: Analytics.OpenVia): Analytics.OpenVia {
        // The stored origin wins over the fallback and is cleared straight after being read.
        val taken = next ?: fallback
        // Clearing stops a later open that sets no origin from reporting this one.
        next = null
        return taken
    }

    /** The stored origin, or [fallback], without clearing it. */
    fun peek(fallback: Analytics.OpenVia): Analytics.OpenVia = next ?: fallback
}
