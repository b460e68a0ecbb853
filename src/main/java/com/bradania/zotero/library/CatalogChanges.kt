package com.bradania.zotero.library

import com.bradania.zotero.zotero.ZoteroClient

/**
 * What a merge/delta round actually changed.
 */
internal data class CatalogChanges(
    val changedPapers: Int = 0,
    val isPartial: Boolean = false,
    val collectionsChanged: Boolean = false,
    val deletedItemKeys: Set<String> = emptySet(),
) {
    /** True when anything changed, or a deleted key matches one of [documents] by id or file id. */
    fun touchCatalog(documents: List<ZoteroClient.RemoteDocument>): Boolean =
        changedPapers > 0 || isPartial || collectionsChanged ||
            (deletedItemKeys.isNotEmpty() && documents.any {
                // A deletion counts when it names either the document itself or its attached file;
                // a null file id never matches.
                it.id in deletedItemKeys || (it.fileId != null && it.fileId in deletedItemKeys)
            })
}
