package com.bradania.zotero.reader

import com.bradania.zotero.reading.ReadingBookmarkStore

/**
 * Persist the current quick-reference (reading) bookmark list of
 * [controller.readingBookmarks] and announce the change so any open reader
 * of this file can refresh.
 */
suspend fun toggleReadingBookmark(
    store: ReadingBookmarkStore,
    controller: ReaderController,
) {
    store.save(controller.readingBookmarks)
    // The save happens regardless. The refresh notice is keyed by file path, so it is skipped when
    // pdfFile is null.
    controller.pdfFile?.let { SidecarChangeBus.notify(it.path, controller) }
}
