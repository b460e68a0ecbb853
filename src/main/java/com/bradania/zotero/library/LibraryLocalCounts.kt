/*
 * Builds a snapshot of library counts in one pass over the documents; collections and
 * trashedPapers are taken as given, and the isOnDevice check runs only for documents that have a
 * file.
 */
package com.bradania.zotero.library

import com.bradania.zotero.zotero.ZoteroClient

// Counts that describe the local synced library, computed from the already-
// loaded document list.
data class LibraryLocalCounts(
    val papers: Int = 0,
    val standalonePdfs: Int = 0,
    val withPdf: Int = 0,
    val onDevice: Int = 0,
    val collections: Int = 0,
    val trashedPapers: Int = 0,
) {
    companion object {
        fun of(
            documents: List<ZoteroClient.RemoteDocument>,
            collections: Int,
            trashedPapers: Int,
            isOnDevice: (ZoteroClient.RemoteDocument) -> Boolean,
        ): LibraryLocalCounts {
            var standalone = 0
            var withPdf = 0
            var onDevice = 0
            for (document in documents) {
                // A null fileId skips the document, so it counts toward papers only; a fileId
                // equal to the document's own id marks a standalone PDF.
                val fileItem = document.fileId ?: continue
                withPdf++
                if (isOnDevice(document)) onDevice++
                if (fileItem == document.id) standalone++
            }
            return LibraryLocalCounts(
                papers = documents.size,
                standalonePdfs = standalone,
                withPdf = withPdf,
                onDevice = onDevice,
                collections = collections,
                trashedPapers = trashedPapers,
            )
        }
    }
}
