package com.bradania.zotero.library

import com.bradania.zotero.filesync.FileSource
import com.bradania.zotero.util.nowIso
import com.bradania.zotero.zotero.ZoteroClient

/** Builds the catalog row for a freshly imported PDF from the created item's own metadata,
 * before a later sync re-reads it from the server. */
internal fun ZoteroClient.CreatedItem.asRemoteDocument(fileName: String): ZoteroClient.RemoteDocument {
    // Both dates share one timestamp, so the row reads as added and modified together.
    val now = nowIso()
    // Collections and tags stay empty until a later sync re-reads the item.
    return ZoteroClient.RemoteDocument(
        id = id,
        title = title,
        year = year,
        authors = authors,
        authorNames = authorNames,
        source = null,
        created = now,
        lastModified = now,
        tags = emptyList(),
        doi = doi,
        arxiv = arxiv,
        fileId = fileId,
        filehash = filehash,
        fileName = fileName,
        groupId = groupId,
        itemType = "document",
        fileMtime = fileMtime,
        inZfs = source == FileSource.ZFS,
    )
}
