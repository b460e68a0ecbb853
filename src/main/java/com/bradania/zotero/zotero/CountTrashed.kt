package com.bradania.zotero.zotero

/**
 * Counts trashed items in lib through countTrashedBlock, run inside bestEffort.
 */
internal suspend fun ZoteroClient.countTrashed(
    lib: String,
): Int = bestEffort { countTrashedBlock(lib) }
