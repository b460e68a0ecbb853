/*
 * Wraps the controller's ink search overlay refresh as a suspendable job.
 */
package com.bradania.zotero.reader

internal class InkSearchOverlayRefresh(
    private val controller: ReaderController,
) {
    suspend fun run() {
        controller.refreshInkSearchOverlay()
    }
}
