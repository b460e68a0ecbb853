/*
 * Wraps a ReaderAnnotationSync so its awaitSyncIdle can be invoked as a suspending call.
 */
package com.bradania.zotero.reader

private class BackfillAnchorsIdleWait(private val receiver: ReaderAnnotationSync) {
    suspend operator fun invoke() = receiver.awaitSyncIdle()
}
