/*
 * Waits four seconds, then hides the controller's reading-unavailable notice.
 */
package com.bradania.zotero.reader

import kotlinx.coroutines.delay

internal suspend fun clearReadingUnavailableNoticeLater(controller: ReaderController) {
    delay(4_000L)
    controller.readingUnavailableNotice = false
}
