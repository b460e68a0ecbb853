package com.bradania.zotero.library

import com.bradania.zotero.zotero.ZoteroClient
import java.util.concurrent.CancellationException

/**
 * Decides whether the open catalogue still matches the library version Zotero reports,
 * without refetching the catalogue.
 */
internal class LibraryChangeCheck(private val intervalMillis: Long = INTERVAL_MILLIS) {

    /**
     * Null until the first check or sync, so the first run is never throttled.
     */
    private var lastCheckMillis: Long? = null

    /**
     * Records the start of a sync, so a check within [intervalMillis] of it answers [Outcome.TooSoon].
     */
    fun noteSyncStarted(nowMillis: Long) {
        lastCheckMillis = nowMillis
    }

    /**
     * Checks [knownVersion] against the library.
     *
     * The library version is always read. The changes since [knownVersion] are only read when the
     * version differs, and are then checked against [catalog] to see whether they touch it.
     *
     * [stillCurrent] is read after each network answer, and a `false` from it discards the
     * answer as [Outcome.Unanswered].
     */
    suspend fun run(
        knownVersion: Int?,
        catalog: () -> List<ZoteroClient.RemoteDocument>,
        nowMillis: Long,
        libraryVersion: suspend () -> Int?,
        changesSince: suspend (Int) -> CatalogChanges?,
        stillCurrent: () -> Boolean = { true },
    ): Outcome {

        // Throttle: a check or sync started less than the interval ago answers TooSoon.
        val lastCheck = lastCheckMillis
        // Only a difference in [0, interval) throttles: with 30 000 and a last check at 100 000,
        // now 129 999 is TooSoon, 130 000 runs, and a clock that went backwards runs too.
        if (lastCheck != null && (nowMillis - lastCheck) in 0 until intervalMillis) return Outcome.TooSoon
        // Stamped before asking, so a failed or unanswered check still throttles the next one.
        lastCheckMillis = nowMillis

        val current = answer { libraryVersion() } ?: return Outcome.Unanswered
        if (!stillCurrent()) return Outcome.Unanswered

        // Without a known version there is nothing to compare against.
        if (knownVersion == null) return Outcome.Sync

        if (current == knownVersion) return Outcome.Unchanged

        val changes = answer { changesSince(knownVersion) }
            ?.takeIf { stillCurrent() }
            ?: return Outcome.Unanswered
        // The catalogue is read only now, after the changes arrived, so they are checked against
        // its latest state.
        return if (changes.touchCatalog(catalog())) Outcome.Sync else Outcome.Current(current)
    }

    /** Runs [ask], turning any failure other than cancellation into `null`. */
    private suspend fun <T> answer(ask: suspend () -> T): T? =
        try {
            ask()
        } catch (e: CancellationException) {
            // Rethrown so cancelling the coroutine stops the check instead of ending as
            // Unanswered.
            throw e
        } catch (e: Exception) {
            null
        }

    companion object {
        const val INTERVAL_MILLIS = 30_000L
    }

    /** What [run] found. */
    sealed class Outcome {
        /** The library version equals the known one. */
        object Unchanged : Outcome()
        /** A check or sync started too recently; nothing was asked. */
        object TooSoon : Outcome()
        /** The library moved to [version], and nothing in the changes touches the open catalogue. */
        data class Current(val version: Int) : Outcome()
        /** The open catalogue has to be synced again. */
        object Sync : Outcome()
        /** No usable answer was obtained, so nothing can be said either way. */
        object Unanswered : Outcome()
    }
}
