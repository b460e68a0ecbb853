package com.bradania.zotero.export

import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.annotations.parseVisibleHighlights
import com.bradania.zotero.cite.CitedPaper
import com.bradania.zotero.cite.CitedPapers
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import java.util.concurrent.CancellationException

/**
 * The one walk over a library that gives every annotated paper its note in the notes folder
 * ([NotesFolder]), for papers annotated before the folder was chosen. Notes already there are
 * left as they are.
 */
object NotesFolderBackfill {

    /** What the walk reads of one library, as the library screen hands it over. */
    class Library(
        /** Whose library this is. */
        val accountId: String,
        /** The library's documents, to name the papers found. */
        val documents: List<ZoteroClient.RemoteDocument>,
        /** The group library, or null for the personal one. */
        val groupId: String?,
        /** The cached PDFs that carry annotations. */
        val pdfs: () -> List<File>,
        /** Reads the library's annotations from Zotero first; null when that may not run now. */
        val pull: (suspend () -> Unit)?,
        /** The library's step after the walk. */
        val push: suspend () -> Unit,
    )

    /** Walks [library]: each annotated PDF gets its note, marked with [marker]. */
    suspend fun run(library: Library, marker: String) {
        if (!NotesFolder.isOn) return
        library.pull?.let { pull -> step("pull") { pull() } }
        val byFileId = library.documents.filter { it.fileId != null }.associateBy { it.fileId }
        for (pdf in library.pdfs()) {
            if (!NotesFolder.isOn) return
            step("note") {
                val highlights = parseVisibleHighlights(AnnotationSidecarStore(pdf).load())
                if (highlights.isEmpty()) return@step
                val fileId = pdf.name.removeSuffix(".pdf")
                val paper = byFileId[fileId]?.let { CitedPapers.of(it, library.groupId, fileId) }
                    ?: CitedPaper(CitedPapers.localId(pdf), pdf.nameWithoutExtension, fileId)
                NotesFolder.write(paper, highlights, hint = marker, askZotero = false, accountId = library.accountId, createOnly = true)
            }
        }
        step("push") { library.push() }
    }

    /** Runs one step of the walk; a failure is logged and the walk goes on. */
    private suspend fun step(name: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DiagnosticLog.recordFailure("notes-folder", "backfill $name failed", e.javaClass.simpleName)
        }
    }
}
