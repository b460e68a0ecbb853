package com.bradania.zotero.zotero

/**
 * Counts trashed items in lib through trashCount, run inside bestEffort.
 */
internal suspend fun ZoteroClient.countTrashed(
    lib: String,
): Int? = bestEffort { trashCount(this, lib) }
