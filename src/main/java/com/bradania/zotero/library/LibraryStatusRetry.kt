package com.bradania.zotero.library

import com.bradania.zotero.settings.WebDavQuickSetup

/**
 * Runs the WebDAV quick setup for the signed-in user and, if it succeeds,
 * retries the status line's action.
 */
internal suspend fun runLibraryStatusRetry(
    webDavSetup: WebDavQuickSetup,
    model: LibraryModel,
    line: StatusLine,
) {
    val webDavUserId = model.client.userId
    // If setup fails or retry is null, nothing happens; the retry receives null.
    if (webDavSetup.run(webDavUserId)) line.retry?.invoke(null)
}
