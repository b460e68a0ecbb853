package com.bradania.zotero.themes

import android.content.Context

import com.bradania.zotero.cite.CatalogBibFacts
import com.bradania.zotero.cite.CitedPaper
import com.bradania.zotero.cite.CitedPapers
import com.bradania.zotero.library.LibraryCatalogStore
import com.bradania.zotero.reader.OpenDocumentsSession
import com.bradania.zotero.zotero.AccountStore

import kotlinx.coroutines.runBlocking

/**
 * Paper records the platform already holds: open documents without a library id, the
 * saved-library catalog of the active account, and then the remaining open documents.
 * On an id clash the first entry added wins.
 */
object ThemeLibraryRecords {

    fun papers(context: Context): List<CitedPaper> {
        val out = mutableListOf<CitedPaper>()
        val seen = HashSet<String>()

        OpenDocumentsSession.papers.forEach { live ->
            val paper = if (live.documentId == null) {
                // A live PDF without a library id gets a local id derived from its file.
                runCatching { runBlocking { CitedPapers.localId(live.file) } }
                    .getOrNull()
                    ?.let { CitedPaper(it, live.title, live.fileId) }
            } else {
                null
            } ?: return@forEach
            // seen.add is false for a repeated id, so earlier passes take precedence over later
            // ones.
            if (seen.add(paper.documentId)) out += paper
        }

        // Without an active account both the catalog and the remaining open documents are skipped,
        // so only open documents without a library id are returned.
        val accountId = AccountStore.activeId ?: return out
        val store = LibraryCatalogStore(context.applicationContext, accountId)
        // A scope whose load throws is skipped, and the other scopes still load.
        store.savedScopes().forEach { partition ->
            val snapshot = runCatching { runBlocking { store.load(partition) } }.getOrNull()
                ?: return@forEach
            snapshot.documents.forEach { document ->
                if (seen.add(document.id)) {
                    // An empty scope name is passed on as null.
                    out += CitedPapers.of(document, partition.ifEmpty { null })
                }
            }
        }

        // Open documents the catalog did not cover, with the facts from their own
        // reading identity (`OpenPaper.authors/year/doi`).
        OpenDocumentsSession.papers.forEach { live ->
            val id = live.documentId ?: return@forEach
            if (!seen.add(id)) return@forEach
            // Only authors, year and DOI are known here, so the other fact fields stay null.
            val facts = CatalogBibFacts(
                live.authors,
                live.year,
                null,
                live.doi,
                null,
            )
            out += CitedPaper(id, live.title, live.fileId, metadata = facts)
        }
        return out
    }
}
