/*
 * Wraps the controller's search overlay refresh as a suspendable job.
 */
package com.bradania.zotero.reader

internal class SearchOverlayRefresh(
    private val controller: ReaderController,
) {
    suspend fun run() {
        controller.refreshSearchOverlay()
    }
}
