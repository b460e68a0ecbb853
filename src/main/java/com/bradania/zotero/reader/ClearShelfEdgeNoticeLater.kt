package com.bradania.zotero.reader

import kotlinx.coroutines.delay

/** Clear a window's shelf-edge hint after 3.5 seconds. */
internal suspend fun clearShelfEdgeNoticeLater(workspace: ReaderWorkspace) {
    // If the coroutine is cancelled during the delay, the hint stays shown.
    delay(3_500L)
    workspace.shelfEdgeNotice = null
}
