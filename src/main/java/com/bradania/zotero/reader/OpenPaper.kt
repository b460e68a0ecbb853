package com.bradania.zotero.reader

import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroSyncContext
import java.io.File

data class OpenPaper(
    val file: File,
    val documentId: String?,
    val filehash: String?,
    val title: String,
    val authors: List<String> = emptyList(),
    val year: Int? = null,
    val doi: String? = null,
    val isSample: Boolean = false,
) {
    /** Local PDF id: the file name without its .pdf suffix. */
    val fileId: String
        get() = file.name.removeSuffix(".pdf")

    /**
     * Sample papers never count as own-library papers, even with a documentId.
     */
    val isOwnLibraryPaper: Boolean
        get() = documentId != null && !isSample

    /**
     * Null when documentId is blank or equals the local fileId, so a file-derived id is never
     * treated as a Zotero item key.
     */
    val zoteroItemKey: String?
        get() = documentId?.takeIf { it.isNotBlank() && it != fileId }

    /** Zotero sync handle for this paper, or null when [documentId] is null or blank. */
    fun zoteroSyncContext(client: ZoteroClient, groupId: String?): ZoteroSyncContext? =
        if (documentId.isNullOrBlank()) {
            null
        } else {
            // zoteroItemKey can still be null here when documentId equals fileId.
            ZoteroSyncContext(client, zoteroItemKey, fileId, filehash.orEmpty(), groupId)
        }
}
