package com.bradania.zotero.library

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.zotero.observability.Analytics

import kotlinx.coroutines.CompletableDeferred

/**
 * Holds the PDF-location request that the dialog shows and hands the user's choice back to the suspended
 * [ask] call. A new [ask] answers a request that is still pending with [Analytics.OpenGuideChoice.LATER].
 */
class PdfWhereaboutsAsk {
    /** The request the dialog shows, or null while no dialog is open. */
    internal var request by mutableStateOf<PdfWhereaboutsRequest?>(null)
        private set

    private var waiting: kotlinx.coroutines.CompletableDeferred<Analytics.OpenGuideChoice>? = null

    suspend fun ask(request: PdfWhereaboutsRequest): Analytics.OpenGuideChoice {
        // Completing the old deferred resumes that earlier ask, whose finally then skips clearing
        // because waiting no longer holds its deferred.
        waiting?.complete(Analytics.OpenGuideChoice.LATER) // a still pending request is answered as LATER
        val answer = kotlinx.coroutines.CompletableDeferred<Analytics.OpenGuideChoice>()
        waiting = answer
        this.request = request
        return try {
            answer.await()
        } finally {
            // Only the ask still owning waiting clears state, so an older ask resuming late never
            // closes a newer dialog; cancellation of await also ends here and closes the dialog.
            if (waiting === answer) {
                waiting = null
                this.request = null
            }
        }
    }

    /** Closes the dialog and resumes [ask] with the user's [choice]. */
    internal fun finish(choice: Analytics.OpenGuideChoice) {
        val answer = waiting
        // Cleared before completing, so the resumed ask's finally finds nothing to clear; a second
        // finish only completes null.
        waiting = null
        request = null
        answer?.complete(choice)
    }
}
