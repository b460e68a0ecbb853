package com.bradania.zotero.library

/**
 * The incremental catalog pass — the changes since [version]. Factored out
 * of [LibraryModel].
 */
internal suspend fun LibraryModel.catalogChangesOutcome(
    version: Int,
    groupId: String?,
): CatalogChanges = client.catalogChanges(version, groupId)
