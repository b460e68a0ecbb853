package com.bradania.zotero.themes

import android.content.Context
import com.bradania.zotero.cite.CitedPapers
import com.bradania.zotero.reader.NoteSource
import com.bradania.zotero.reader.OpenDocumentsSession
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.reader.SamplePaper
import com.bradania.zotero.reader.citation.CitationLibrary
import com.bradania.zotero.workspace.PaperLocator
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

// Finds the paper behind a note: among the opened papers, in the library, or
// as a PDF on this device whose content id matches.
object ThemePaperFinder {

    // Result of a search: a paper to open, a library document, or nothing.
    sealed interface Found {
        data class Paper(val paper: OpenPaper) : Found
        data class Library(val documentId: String) : Found
        object Missing : Found
    }

    /**
     * Runs on the IO dispatcher because the locator callbacks block with runBlocking and may walk
     * whole directory trees.
     */
    suspend fun find(context: Context, source: NoteSource): Found =
        withContext(Dispatchers.IO) {
            // The callbacks keep the application context rather than the caller's.
            val app = context.applicationContext
            val paper = PaperLocator(
                { id -> id.takeIf { catalogHas(app, it) } },
                { id -> localByContent(app, id) },
            ).locate(
                source,
                emptyList(),
                OpenDocumentsSession.papers.map { paper ->
                    PaperLocator.Candidate(
                        paper,
                        paper.documentId ?: localId(paper.file),
                        paper.filehash,
                        paper.fileId,
                    )
                },
            )
            // A paper already open and one found on the device both open the same way; only a
            // library hit yields a document id.
            when (paper) {
                is PaperLocator.Found.Showing -> Found.Paper(paper.paper)
                is PaperLocator.Found.OnDevice -> Found.Paper(paper.paper)
                is PaperLocator.Found.InLibrary -> Found.Library(paper.row)
                PaperLocator.Found.Missing -> Found.Missing
            }
        }

    // The document id of a file on this device; null when it cannot be
    // determined or reading fails.
    private fun localId(file: File): String? =
        runCatching { runBlocking { CitedPapers.localId(file) } }.getOrNull()

    // Whether the library knows this document; false when the lookup fails.
    private fun catalogHas(context: Context, documentId: String): Boolean =
        runCatching { runBlocking { CitationLibrary.document(context, documentId) != null } }
            .getOrDefault(false)

    // A copy on this device with the given document id: the sample paper,
    // or a PDF under the app's files or the inbox cache directory.
    private fun localByContent(context: Context, documentId: String): OpenPaper? {
        val sample = SamplePaper.file(context)
        // The bundled sample is checked before any directory walk.
        if (sample.isFile && localId(sample) == documentId) return SamplePaper.paper(context)
        // Files under filesDir are searched before the inbox, and the first PDF whose id matches
        // wins. Every PDF before it has its id computed, so cost grows with the file count.
        return listOf(context.filesDir, java.io.File(context.cacheDir, "inbox"))
            .asSequence()
            .flatMap { it.walkTopDown() }
            .filter { it.isFile && it.extension.equals("pdf", ignoreCase = true) }
            .firstOrNull { localId(it) == documentId }
            ?.let { OpenPaper(it, null, null, it.nameWithoutExtension) }
    }
}
