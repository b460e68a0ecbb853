/*
 * Times a sign-in page's open span in milliseconds: shown() starts it, ended() closes it once, and
 * forget() voids it until the next shown() or reset().
 */
package com.bradania.zotero.zotero

class SignInPageClock(private val now: () -> Long = { System.nanoTime() / 1_000_000 }) {
    private var shownAt: Long? = null
    private var endedAt: Long? = null
    private var unknown = false

    @Synchronized
    fun shown() {
        shownAt = now()
        endedAt = null
        unknown = false
    }

    @Synchronized
    fun ended() {
        if (shownAt != null && endedAt == null && !unknown) endedAt = now()
    }

    @Synchronized
    fun forget() {
        unknown = true
    }

    @Synchronized
    fun reset() {
        shownAt = null
        endedAt = null
        unknown = false
    }

    @Synchronized
    fun millis(): Long? {
        val opened = shownAt ?: return null
        if (unknown) return null
        // A still-open span reads up to now; for example, shown at 1000 and ended at 1400 gives
        // 400.
        return ((endedAt ?: now()) - opened).coerceAtLeast(0)
    }
}
