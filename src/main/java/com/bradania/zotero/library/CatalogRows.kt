package com.bradania.zotero.library

import com.bradania.zotero.filesync.FileSource
import com.bradania.zotero.util.nowIso
import com.bradania.zotero.zotero.ZoteroClient

/** Builds the catalog row for a freshly imported PDF from the created item's own metadata,
 * before a later sync re-reads it from the server. */
internal fun ZoteroClient.CreatedItem.asRemoteDocument(fileName: String): ZoteroClient.RemoteDocument {
    // Both dates share one timestamp, so the row reads as added and modified together.
    val now = nowIso()
    // Collections, choices and size stay empty or zero until a later sync re-reads the item.
    return ZoteroClient.RemoteDocument(
        id = id,
        title = title,
        year = year,
        authors = authors,
        authorNames = authorNames,
        collectionIds = null,
        dateAdded = now,
        dateModified = now,
        attachmentChoices = emptyList(),
        doi = doi,
        arxiv = arxiv,
        fileId = fileId,
        fileHash = filehash,
        fileName = fileName,
        fileChoices = emptyList(),
        libraryId = groupId,
        itemType = "document",
        fileSize = 0,
        localFile = "imported_file",
        fileMtime = fileMtime,
        isZfsDocument = source == FileSource.ZFS,
    )
}
