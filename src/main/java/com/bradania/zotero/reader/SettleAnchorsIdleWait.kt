/*
 * Exposes a ReaderAnnotationSync's idle wait as a callable suspending object.
 */
package com.bradania.zotero.reader

/** Suspends until [ReaderAnnotationSync.awaitSyncIdle] returns. */
private class SettleAnchorsIdleWait(private val receiver: ReaderAnnotationSync) {
    suspend operator fun invoke() = receiver.awaitSyncIdle()
}
