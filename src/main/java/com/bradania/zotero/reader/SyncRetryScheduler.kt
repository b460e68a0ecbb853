/*
 * Decides when to re-run a sync pass after one ends, using the verdict SyncRetryPlan gives for the
 * reported outcome: a retry ladder capped at eight attempts, a wait ladder, or stopping. Each
 * scheduling path cancels the previous retry job before starting another. A network callback
 * registered at construction fires a pass as soon as a network appears while a retry is owed.
 * Callers report every finished pass through noteOutcome, and close cancels the job and
 * unregisters the callback.
 */
package com.bradania.zotero.reader

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.sync.DeviceNetwork
import com.bradania.zotero.sync.SyncFailureKind
import com.bradania.zotero.sync.SyncRetryPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Owns the sync retry paths so the screen only says when a pass ended. */
internal class SyncRetryScheduler(
    private val scope: CoroutineScope,
    context: Context?,
    private val fire: () -> Unit,
) {
    /**
     * Retries since the last reset; schedule stops climbing at 8.
     */
    var attempt = 0
        private set
    /**
     * Wait-ladder steps taken; cleared by reset and when a network comes back.
     */
    var waits = 0
        private set
    /**
     * Compose state, so the UI updates with it; null means no countdown is shown.
     */
    var status by mutableStateOf<SyncRetryPlan.RetryStatus?>(null)
        private set

    private val connectivity = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private var retryJob: Job? = null
    /**
     * Gates the network callback, so a regained connection only fires a pass when one is owed.
     */
    private var needsRetry = false
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Moves the work onto scope, so the counters and fire run there rather than inside the
            // connectivity callback.
            if (needsRetry) scope.launch {
                waits = 0
                fireNow()
            }
        }
    }

    init {
        // A failed registration is swallowed; the timers still work without it.
        runCatching {
            connectivity?.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                callback,
            )
        }
    }

    fun noteOutcome(
        threw: Boolean,
        pushFailures: Int,
        hasPendingWork: Boolean,
        permanentFailures: Int = 0,
        failure: SyncFailureKind? = null,
        linePushFailures: Int = 0,
        inkOwed: Boolean = false,
    ) {
        // Owed ink counts as pending work here but is not passed to the verdict.
        val pending = hasPendingWork || inkOwed
        when (SyncRetryPlan.verdict(threw, pushFailures, permanentFailures, hasPendingWork, failure, linePushFailures)) {
            SyncRetryPlan.Verdict.SETTLED, SyncRetryPlan.Verdict.REJECTED -> {
                needsRetry = false
                reset()
            }

            // A retry verdict with nothing pending ends the ladder instead of scheduling.
            SyncRetryPlan.Verdict.RETRY -> if (pending) {
                needsRetry = true
                schedule()
            } else {
                needsRetry = false
                reset()
            }

            SyncRetryPlan.Verdict.WAIT -> waitForTheLine(pending)
        }
    }

    /** Clears the ladder and any pending retry without firing it. */
    fun reset() {
        attempt = 0
        waits = 0
        retryJob?.cancel()
        retryJob = null
        status = null
    }

    private fun schedule() {
        retryJob?.cancel()
        // After the eighth attempt, status reports the ladder as exhausted with no job; needsRetry
        // stays true, so a returning network can still fire.
        if (attempt >= 8) {
            status = SyncRetryPlan.RetryStatus(0, attempt, 8, true)
            return
        }
        attempt += 1
        val seconds = SyncRetryPlan.delaySeconds(attempt)
        status = SyncRetryPlan.RetryStatus(seconds, attempt, 8)
        retryJob = scope.launch {
            delay(seconds * 1_000L)
            fireNow()
        }
    }

    private fun waitForTheLine(hasPendingWork: Boolean) {
        retryJob?.cancel()
        retryJob = null
        status = null
        // Without pending work the wait ladder gives up after LADDER_WAITS steps; with pending
        // work it keeps waiting.
        if (!hasPendingWork && waits >= SyncRetryPlan.LADDER_WAITS) {
            needsRetry = false
            return
        }
        needsRetry = true
        // Offline: wait a fixed 300 s without climbing the ladder.
        val seconds = if (connectivity != null && DeviceNetwork.isOffline()) {
            300
        } else {
            // Only counts while online, or when no ConnectivityManager was obtained.
            waits += 1
            SyncRetryPlan.waitSeconds(waits)
        }
        retryJob = scope.launch {
            delay(seconds * 1_000L)
            fireNow()
        }
    }

    /**
     * attempt is not reset here, so a failing pass climbs to the next rung.
     */
    private fun fireNow() {
        retryJob?.cancel()
        status = null
        fire()
    }

    fun close() {
        retryJob?.cancel()
        runCatching { connectivity?.unregisterNetworkCallback(callback) }
    }
}
