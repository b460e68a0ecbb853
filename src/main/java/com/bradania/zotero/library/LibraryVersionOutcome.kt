package com.bradania.zotero.library

/**
 * The library-version check for [groupId]. Factored out of [LibraryModel].
 */
internal suspend fun LibraryModel.libraryVersionOutcome(groupId: String?): Int =
    client.libraryVersion(groupId)
