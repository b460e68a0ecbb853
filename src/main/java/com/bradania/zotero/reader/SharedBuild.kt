package com.bradania.zotero.reader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicReference

/**
 * A `getOrBuild`, except the build runs in [scope] and outlives the request
 * that asked for it.
 *
 * Exactly one build is kept in [inFlight], and every caller is merely a
 * waiter on it. A build that fails or yields null clears the slot so the
 * next call builds again; a successful one stays.
 */
internal class SharedBuild<T>(private val scope: CoroutineScope) {
    private val lock = Mutex()
    private val inFlight = AtomicReference<Deferred<T>?>(null)

    suspend fun get(build: suspend () -> T): T {
        val pending = lock.withLock {
            // The check and the set happen under the lock, so two concurrent first callers cannot
            // start two builds.
            inFlight.get() ?: scope.async { build() }.also { new ->
                inFlight.set(new)
                // This also runs on cancellation. compareAndSet clears the slot only if it still
                // holds this build, so a newer build is never dropped.
                new.invokeOnCompletion { cause ->
                    if (cause != null || new.getCompleted() == null) {
                        inFlight.compareAndSet(new, null)
                    }
                }
            }
        }
        // Deliberately awaited outside the lock: the first caller creates,
        // the rest piggyback on the same build instead of queueing behind it.
        return pending.await()
    }
}
