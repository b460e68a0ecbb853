package com.bradania.zotero.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred

class WebDavQuickSetup {
    enum class Reason { PAPER, LIBRARY }
    data class Request(val userId: String, val reason: Reason)

    private var waiting: CompletableDeferred<Boolean>? = null
    internal var request by mutableStateOf<Request?>(null)
        private set

    suspend fun run(userId: String, reason: Reason = Reason.PAPER): Boolean {
        // A new run supersedes any pending one, which then resumes with false.
        waiting?.complete(false)
        val gate = CompletableDeferred<Boolean>()
        waiting = gate
        request = Request(userId, reason)
        return try { gate.await() } finally {
            // Only the latest run clears shared state, so a superseded run cannot wipe the newer
            // request.
            if (waiting === gate) {
                waiting = null
                request = null
            }
        }
    }

    /**
     * Does nothing when no run is waiting.
     */
    internal fun finish(verified: Boolean) {
        val gate = waiting
        waiting = null
        request = null
        gate?.complete(verified)
    }
}
