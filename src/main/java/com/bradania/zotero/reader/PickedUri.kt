package com.bradania.zotero.reader

import android.net.Uri
import kotlinx.coroutines.CompletableDeferred

/**
 * Turns an activity launcher's result into a suspending call. Only one pick at a time: a fresh
 * await completes any pending one with null, and deliver resolves the pick in flight.
 */
internal class PickedUri {
    private var waiting: CompletableDeferred<Uri?>? = null

    suspend fun await(launch: () -> Unit): Uri? {
        val pending = CompletableDeferred<Uri?>()
        // The earlier caller gets null instead of waiting forever.
        waiting?.complete(null)
        waiting = pending
        launch()
        return pending.await()
    }

    fun deliver(uri: Uri?) {
        waiting?.complete(uri)
        // Clearing this makes a repeated delivery a no-op.
        waiting = null
    }
}
