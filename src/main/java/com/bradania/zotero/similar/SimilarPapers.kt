package com.bradania.zotero.similar

import android.content.Context
import com.bradania.zotero.library.LibraryCatalogStore
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File

/**
 * The papers we actually hold, read off the device.
 *
 * The Zotero document for a file on disk is found through its SyncCatalog entry and the
 * cached library catalogue of that entry's group.
 */
object SimilarPapers {

    /**
     * Every downloaded PDF as an [OpenPaper], sorted by file name.
     */
    suspend fun onDevice(
        context: Context,
        userId: String = AccountStore.activeIdOrAnonymous,
    ): List<OpenPaper> {
        val pdfs = pdfs(context, userId)
        if (pdfs.isEmpty()) return emptyList()

        // Entries are keyed by file id, which must equal the PDF name without ".pdf" ("abc.pdf"
        // finds "abc"). With duplicate ids, the last entry wins.
        val entries = SyncCatalog(context, userId).entries().associateBy { it.fileId }
        val catalog = LibraryCatalogStore(context, userId)
        // Catalogue documents by id, loaded once per group; a failed load counts as empty.
        val docsPerGroup = HashMap<String, Map<String, ZoteroClient.RemoteDocument>>()

        // Every PDF yields a paper, in the sorted order, even with no entry or document.
        return pdfs.map { pdf ->
            val entry = entries[pdf.name.removeSuffix(".pdf")]
            val doc = entry?.let { e ->
                val docs = docsPerGroup.getOrPut(e.groupId.orEmpty()) {
                    // Entries without a group share the key "" and load the catalogue for "". A
                    // null catalogue and a thrown load both give an empty map.
                    runCatching { catalog.load(e.groupId.orEmpty())?.documents.orEmpty().associateBy { it.id } }
                        .getOrDefault(emptyMap())
                }
                docs[e.documentId]
            }
            paper(pdf, entry, doc)
        }
    }

    /**
     * This walks subfolders too. The extension match is case-sensitive, so ".PDF" files are left
     * out.
     */
    internal fun pdfs(context: Context, userId: String): List<File> =
        AccountStore.filesDir(context, userId)
            .walkTopDown()
            .filter { it.isFile && it.extension == "pdf" }
            .sortedBy { it.name }
            .toList()

    /** Builds the [OpenPaper] for a file from whatever catalogue data is available. */
    internal fun paper(pdf: File, entry: SyncCatalog.Entry?, doc: ZoteroClient.RemoteDocument?): OpenPaper =
        OpenPaper(
            file = pdf,
            documentId = entry?.documentId,
            filehash = entry?.filehash,
            // The title falls back from the document to the catalogue entry to the file name,
            // skipping blank values.
            title = doc?.title?.takeIf { it.isNotBlank() }
                ?: entry?.title?.takeIf { it.isNotBlank() }
                ?: pdf.nameWithoutExtension,
            authors = doc?.authorNames.orEmpty(),
            year = doc?.year,
            doi = doc?.doi,
        )
}
