package com.bradania.zotero.library

/**
 * The best-effort profile re-fetch; a failure is dropped. Factored out of
 * [LibraryModel].
 */
internal suspend fun LibraryModel.refreshProfileQuietly() {
    // Any throwable from the refresh is caught and discarded; callers never see it.
    runCatching { client.refreshProfile() }
}
