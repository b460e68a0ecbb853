/*
 * Builds CitedPaper values either from a catalog document or from a PDF that is open in the
 * reader. When there is no document id, ofOpen identifies the file by a shortened SHA-256 hash of
 * its contents. Otherwise it looks up the catalog row, which gives the title and facts, and falls
 * back to the open paper's authors, year and DOI. Two access-ordered caches, each touched only
 * inside synchronized blocks, keep recent catalog rows and file hashes.
 */
package com.bradania.zotero.cite

import android.content.Context
import com.bradania.zotero.library.LibraryCatalogStore
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CitedPapers {

    private const val ROW_KEPT_MILLIS = 10 * 60_000L

    /**
     * Access order plus removeEldestEntry makes this an LRU cache that drops the least recently
     * read row once a 17th is added.
     */
    private val rows = object :
        LinkedHashMap<String, Pair<Long, ZoteroClient.RemoteDocument>>(16, 0.75f, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, Pair<Long, ZoteroClient.RemoteDocument>>?,
        ): Boolean = size > 16
    }

    /**
     * The key holds path, length and modification time, so a file that is edited or replaced
     * misses the cache and is hashed again.
     */
    private val hashes = object :
        LinkedHashMap<Triple<String, Long, Long>, String>(16, 0.75f, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<Triple<String, Long, Long>, String>?,
        ): Boolean = size > 32
    }

    fun of(
        document: ZoteroClient.RemoteDocument,
        groupId: String? = document.groupId,
        fileId: String = document.fileId.orEmpty(),
    ): CitedPaper = CitedPaper(
        documentId = document.id,
        title = document.title,
        fileId = fileId,
        groupId = groupId?.takeIf { it.isNotEmpty() },
        metadata = facts(document),
    )

    fun facts(document: ZoteroClient.RemoteDocument): CatalogBibFacts = CatalogBibFacts(
        authors = document.authorNames.ifEmpty {
            // Used only when authorNames is empty; "A; ; B" yields [A, B].
            document.authors.split("; ").filter(String::isNotBlank)
        },
        year = document.year,
        source = document.source,
        doi = document.doi,
        arxiv = document.arxiv,
    )

    suspend fun ofOpen(
        context: Context,
        pdf: File,
        title: String,
        paper: OpenPaper?,
        documentId: String?,
        groupId: String?,
    ): CitedPaper = withContext(Dispatchers.IO) {
        val attachmentId = pdf.name.removeSuffix(".pdf")
        if (documentId == null) return@withContext CitedPaper(localId(pdf), title, attachmentId)

        val row = row(context, documentId, groupId)
        val rowFacts = row?.let(::facts)
        val openDoc = paper?.let { CatalogBibFacts(it.authors, it.year, null, it.doi, null) }
        CitedPaper(
            documentId = documentId,
            title = row?.title?.takeUnless(String::isBlank) ?: title,
            fileId = attachmentId,
            groupId = groupId?.takeIf { it.isNotEmpty() },
            metadata = rowFacts ?: openDoc,
        )
    }

    suspend fun localId(pdf: File): String = withContext(Dispatchers.IO) {
        val key = Triple(pdf.absolutePath, pdf.length(), pdf.lastModified())
        // The lock is not held while hashing, so two concurrent calls on one file may both hash
        // it; both store the same id.
        synchronized(hashes) { hashes[key] }?.let { return@withContext it }

        val digest = MessageDigest.getInstance("SHA-256")
        pdf.inputStream().use { stream ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // 24 hex characters keep the first 12 digest bytes.
        val id = "local:" + digest.digest().joinToString("") { "%02x".format(it) }.take(24)
        synchronized(hashes) { hashes[key] = id }
        id
    }

    private suspend fun row(
        context: Context,
        documentId: String?,
        groupId: String?,
    ): ZoteroClient.RemoteDocument? {
        val accountId = AccountStore.activeId ?: return null
        // A null group becomes an empty segment, matching the empty group id passed to load.
        val key = "$accountId/${groupId ?: ""}/$documentId"
        val now = System.currentTimeMillis()
        synchronized(rows) { rows[key] }
            ?.takeIf { now - it.first < ROW_KEPT_MILLIS }
            ?.let { return it.second }

        // A load exception or a missing document yields null and caches nothing, so the next call
        // tries the store again.
        val keptRow = runCatching {
            LibraryCatalogStore(context.applicationContext, accountId).load(groupId.orEmpty())
                ?.documents?.firstOrNull { it.id == documentId }
        }.getOrNull() ?: return null

        synchronized(rows) { rows[key] = now to keptRow }
        return keptRow
    }
}
