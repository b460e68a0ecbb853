package com.bradania.zotero.reader

/**
 * Persist the current bookmark set of `controller.bookmarks` and announce the
 * change so any open reader of this file can refresh.
 */
suspend fun toggleBookmark(store: BookmarkStore, controller: ReaderController) {
    store.save(controller.bookmarks)
    // Without a pdfFile the save still happens, but no refresh is announced.
    controller.pdfFile?.let { SidecarChangeBus.notify(it.path, controller) }
}
