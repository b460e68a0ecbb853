package com.bradania.zotero.annotations

import com.bradania.zotero.zotero.ZoteroApiException
import com.bradania.zotero.zotero.ZoteroAuthException
import com.bradania.zotero.zotero.ZoteroForbiddenException
import com.bradania.zotero.zotero.ZoteroNotFoundException
import com.bradania.zotero.zotero.ZoteroRateLimitedException
import com.bradania.zotero.zotero.ZoteroServiceUnavailableException
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Resumable one-time pass that repairs annotation sort indices across the
 * personal library and each group.
 *
 * Each scope keeps a persisted start position. Item-level failures (404 and
 * other 4xx) are skipped; a throttle or 503 retries once after a bounded
 * backoff; a 403 stops only that scope; anything else stops the pass.
 *
 * The pass is marked done with [appVersion] only when every scope finished;
 * finished scopes are skipped on resume.
 */
class SortIndexSweep(
    private val userId: String,
    private val library: Library,
    private val state: State,
    private val appVersion: Int,
    private val pageLimit: Int = PAGE_LIMIT,
    private val batchSize: Int = WRITES_PER_BATCH,
    /**
     * Ceiling on pages per scope per launch, so a position that never
     * advances cannot loop forever.
     */
    private val pageCap: Int = PAGE_CAP,
    private val pause: suspend (Double) -> Unit = {},
) {
    /**
     * An item on a page, with its parent key and, in group libraries, the
     * user who created it.
     */
    data class Listed(
        val item: SortIndexRepair.Item,
        val parentItem: String?,
        val createdByUserId: String? = null,
    )

    // A null total means the scope's size is unknown.
    data class Page(val items: List<Listed>, val total: Int?)

    /**
     * The library operations the sweep needs.
     */
    interface Library {
        /** Up to [limit] items of the scope, starting at [start]. */
        suspend fun page(scope: Scope, start: Int, limit: Int): Page

        /** The page heights used to repair the items under [attachmentKey]. */
        suspend fun heights(scope: Scope, attachmentKey: String?): ZoteroSortIndex.PageHeights

        /** The writer bound to this scope's request policies. */
        fun writer(scope: Scope): SortIndexRepair.Writer

        /** Release scope-scoped resources when the pass has ended. */
        fun close() {}
    }

    data class Scope(val groupId: String? = null) {
        val key: String get() = groupId ?: ""
    }

    enum class Outcome {
        /** Every scope finished; the pass is marked done. */
        COMPLETED,

        /** A throttled run or a scope failure stopped the pass. */
        STOPPED_EARLY,

        /** A completion marker was already set — nothing ran. */
        ALREADY_DONE,
    }

    /**
     * Resume positions, the fixed count and the completion marker,
     * persisted across launches.
     */
    interface State {
        fun doneVersion(): Int?

        /** Where the scope resumes. */
        fun start(scopeKey: String): Int

        /**
         * Persists where the scope resumes and whether it is complete.
         */
        fun record(scopeKey: String, nextStart: Int, finished: Boolean)

        /** Whether this scope already completed in this pass. */
        fun isFinished(scopeKey: String): Boolean

        fun markStopReported()

        fun stopReported(): Boolean

        fun markDone(version: Int)

        fun fixed(): Int

        /** Adds [count] to the pass's fixed total. */
        fun addFixed(count: Int)
    }

    data class Result(
        val outcome: Outcome,
        val fixed: Int,
        /** Whether to report this result: always on completion, once for early stops. */
        val signal: Boolean,
    )

    suspend fun run(scopes: List<Scope>): Result {
        /**
         * Any recorded version counts as done; it is not compared with appVersion.
         */
        state.doneVersion()?.let {
            return Result(Outcome.ALREADY_DONE, state.fixed(), signal = false)
        }
        var completed = true
        try {
            for (scope in scopes) {
                if (state.isFinished(scope.key)) continue
                val finished = sweep(scope)
                if (!finished) {
                    // A scope stopped early: the pass is not complete.
                    completed = false
                    break
                }
            }
        } finally {
            // Runs even when a sweep throws, including on cancellation.
            library.close()
        }

        if (!completed) {
            // Early stops are reported once across launches; later stopped runs return signal
            // false.
            val signal = !state.stopReported()
            if (signal) state.markStopReported()
            return Result(Outcome.STOPPED_EARLY, state.fixed(), signal)
        }
        state.markDone(appVersion)
        return Result(Outcome.COMPLETED, state.fixed(), signal = true)
    }

    /** Sweeps one scope from its persisted start. Returns false only when
     *  this scope ENDED EARLY — in which case [run] must also end the pass
     *  (a signal can only fold into the pass's terminal Result). */
    private suspend fun sweep(scope: Scope): Boolean {
        var start = state.start(scope.key)
        var pages = 0
        var backedOff = false // one backoff per page, then stop

        while (true) {
            val page = try {
                retrying { library.page(scope, start, pageLimit) }
            } catch (stop: Stop) {
                // A 403 (scopeOnly) marks the scope finished so resume skips it, and returning
                // true lets the pass go on to the next scope; any other Stop keeps the scope open
                // and ends the pass.
                state.record(scope.key, start, finished = stop.scopeOnly)
                return stop.scopeOnly
            }
            // An empty page ends the scope.
            if (page.items.isEmpty()) {
                state.record(scope.key, start, finished = true)
                return true
            }

            try {
                repairPage(scope, page.items)
            } catch (stop: Stop) {
                state.record(scope.key, start, finished = stop.scopeOnly)
                return stop.scopeOnly
            } catch (retry: Retry) {
                if (backedOff) {
                    // A second throttle on the same page stops the pass.
                    state.record(scope.key, start, finished = false)
                    return false
                }
                backedOff = true
                pause(retry.seconds)
                continue
            }
            // The one-backoff allowance is per page; a page that succeeds restores it.
            backedOff = false
            start += page.items.size
            val total = page.total
            // With no total, only an empty page or the page cap can finish the scope.
            val finished = total != null && start >= total
            state.record(scope.key, start, finished)
            if (finished) return true
            pages += 1
            // The count starts at zero on each launch, so the cap limits pages per launch.
            if (pages >= pageCap) {
                // Hitting the cap marks the scope finished even though items may remain.
                state.record(scope.key, start, finished = true)
                return true
            }

            pause(PAUSE_BETWEEN_PAGES_SECONDS)
        }
    }

    /** Repairs the page's own items, grouped by parentItem, in batches of
     *  [batchSize] against that parent's heights. */
    private suspend fun repairPage(scope: Scope, items: List<Listed>) {
        // A page with none of the user's items is still counted and skipped past.
        val mine = items.filter { ours(scope, it) }
        if (mine.isEmpty()) return
        mine
            .groupBy { it.parentItem }
            .forEach { (parentKey, parentItems) ->
                val heights = try {
                    library.heights(scope, parentKey)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    when (fault(error)) {
                        Fault.SKIP -> return@forEach
                        Fault.RETRY -> throw Retry(retryAfter(error))
                        else -> throw stopFor(error)
                    }
                }
                var failure: Throwable? = null
                val repair = SortIndexRepair(heights, library.writer(scope), batchSize) { error ->
                    // Item-level failures are skipped; anything else is kept.
                    val stops = fault(error) != Fault.SKIP
                    if (stops) failure = error
                    stops
                }
                var firstBatch = true
                parentItems.map { it.item }.chunked(batchSize).forEach { batch ->
                    if (!firstBatch) pause(PAUSE_BETWEEN_BATCHES_SECONDS)
                    firstBatch = false
                    // Cleared before each batch so a stopping error from an earlier batch is not
                    // rethrown; the callback sets it only for errors that are not skipped.
                    failure = null
                    state.addFixed(repair.run(batch) { _, _ -> })
                    failure?.let { error ->
                        if (fault(error) == Fault.RETRY) throw Retry(retryAfter(error))
                        throw stopFor(error)
                    }
                }
            }
    }

    private fun ours(scope: Scope, listed: Listed): Boolean {
        // Group scopes only repair items the user created.
        if (scope.groupId == null) return true
        return listed.createdByUserId == userId
    }

    /**
     * A forbidden (403) error stops only the current scope; any other
     * error stops the pass.
     */
    private fun stopFor(error: Throwable): Stop = Stop(scopeOnly = fault(error) == Fault.SCOPE)

    // scopeOnly is true only for a 403.
    private class Stop(val scopeOnly: Boolean) : Exception()

    /** A throttle or 503 from a repair batch; the scope pauses [seconds]
     *  once before retrying the page. */
    private class Retry(val seconds: Double) : Exception()

    private enum class Fault { SKIP, RETRY, SCOPE, STOP }

    private fun fault(error: Throwable): Fault = when (error) {
        is ZoteroRateLimitedException -> Fault.RETRY
        is ZoteroServiceUnavailableException -> Fault.RETRY
        is ZoteroForbiddenException -> Fault.SCOPE
        is ZoteroAuthException -> Fault.STOP
        is ZoteroNotFoundException -> Fault.SKIP // an item-level read failure
        is ZoteroApiException -> {
            // Other 4xx codes are treated as item-level and skipped; 5xx codes stop the pass.
            if (error.code in 400..499) Fault.SKIP else Fault.STOP
        }
        is IOException -> Fault.STOP
        else -> Fault.STOP
    }

    // Clamped to 5–60 seconds, with 5 when no hint is given: a hint of 120 waits 60, and a hint of
    // 2 waits 5.
    private fun retryAfter(error: Throwable): Double = when (error) {
        is ZoteroRateLimitedException -> error.retryAfterSeconds
        is ZoteroServiceUnavailableException -> error.retryAfterSeconds
        else -> null
    }?.coerceIn(DEFAULT_BACKOFF_SECONDS, MAX_BACKOFF_SECONDS) ?: DEFAULT_BACKOFF_SECONDS

    /**
     * Runs [block], retrying once after a bounded pause on a throttle (429)
     * or a 503; any other failure, or a failure of the retry, becomes a
     * Stop. Cancellation passes through.
     */
    private suspend fun <T> retrying(block: suspend () -> T): T {
        try {
            return block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (retriable: Exception) {
            when (fault(retriable)) {
                Fault.RETRY -> pause(retryAfter(retriable))
                else -> throw stopFor(retriable)
            }
        }
        // Any failure on the second try, including another throttle, becomes a Stop.
        try {
            return block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (terminal: Exception) {
            // A second failure must not escape the retry loop.
            throw stopFor(terminal)
        }
    }

    companion object {
        const val WRITES_PER_BATCH = 10
        const val PAUSE_BETWEEN_BATCHES_SECONDS = 2.0
        const val PAUSE_BETWEEN_PAGES_SECONDS = 1.0
        const val DEFAULT_BACKOFF_SECONDS = 5.0
        const val MAX_BACKOFF_SECONDS = 60.0
        const val PAGE_LIMIT = 100
        const val PAGE_CAP = 10_000
    }
}
