package com.bradania.zotero.ai

import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.annotations.parseVisibleHighlights
import com.bradania.zotero.cite.CitedPaper
import com.bradania.zotero.cite.CitedPapers
import com.bradania.zotero.library.AnnotationScope
import com.bradania.zotero.library.CrossPaperScope
import com.bradania.zotero.reader.NotePassage
import com.bradania.zotero.reader.NoteSource
import com.bradania.zotero.reader.PageLabels
import com.bradania.zotero.reader.SendToNote
import com.bradania.zotero.search.CrossPaperLibrary
import com.bradania.zotero.zotero.ZoteroAnnotationRow
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every note the user has made across the library: highlights stored in the local annotation
 * sidecars, and Zotero's own annotation rows.
 */
object CrossPaperNotes {

    /** Gathers the notes of every paper in [pdfs] and of the Zotero rows the library can map to a paper. */
    internal suspend fun collect(
        pdfs: () -> List<File>,
        library: CrossPaperLibrary?,
        zoteroRows: List<ZoteroAnnotationRow>,
        scope: AnnotationScope?,
        /** File path -> title, used when neither the remote row nor the catalog has one. */
        resolveTitle: (String) -> String?,
    ): Notes = withContext(Dispatchers.IO) {
        // Catalog indexed by file id. Without a library or catalog every lookup falls through to
        // the remote row, the path title or the file id.
        val byFile = library?.catalog?.invoke()?.associateBy { it.fileId } ?: emptyMap()
        // Filled by paperFor as papers resolve, then handed to Notes so citations reuse the remote
        // document.
        val docs = HashMap<String, ZoteroClient.RemoteDocument>()

        fun paperFor(fileId: String, path: String?): OwnNotes.Paper {
            // The live row names both the group and a current title; the catalog is the fallback.
            val remote = library?.paperOf?.invoke(fileId)
            if (remote != null) docs[fileId] = remote
            val entry = byFile[fileId]
            // Document id falls back from remote row to library lookup to catalog entry, and may
            // stay null.
            val key = remote?.id ?: library?.documentIdOf?.invoke(fileId) ?: entry?.documentId
            // Each rung skips a blank title.
            val title = remote?.title?.takeIf { it.isNotBlank() }
                ?: entry?.title?.takeIf { it.isNotBlank() }
                ?: path?.let { resolveTitle(it) }
                ?: fileId
            return OwnNotes.Paper(fileId, key, remote?.groupId ?: entry?.groupId, title)
        }

        // The file id is the PDF's name without its ".pdf" suffix.
        val own = pdfs().flatMap { file ->
            val fileId = file.name.removeSuffix(".pdf")
            val book = AnnotationSidecarStore.sidecarFor(file)
            // PDFs without a sidecar contribute nothing and trigger no lookups.
            if (!book.isFile) return@flatMap emptyList()

            val paper = paperFor(fileId, file.path)
            // Scope is checked after resolving so the document id can match. The remote document
            // is still recorded even when the paper is out of scope.
            if (scope != null && !scope.contains(fileId, paper.documentId)) return@flatMap emptyList()
            // A sidecar that fails to parse contributes no notes.
            val highlights = runCatching { parseVisibleHighlights(book.readBytes()) }.getOrNull().orEmpty()
            highlights.map { paper to it }
        }

        // Without a library no Zotero rows are kept, since none could be mapped to a paper.
        val zotero = if (library == null) emptyList() else CrossPaperScope.listed(
            // Only rows the library can map to a paper are kept.
            zoteroRows.filter { library.paperOf(it.fileId) != null },
            library.hasLocalAnnotations,
            scope,
        ).map { row -> paperFor(row.fileId, null) to row }

        Notes(OwnNotes.collect(own, zotero), docs)
    }

    class Notes(val notes: List<OwnNote>, private val rows: Map<String, ZoteroClient.RemoteDocument>) {
        /**
         * The paper a note cites: the remote Zotero document when one was found for its file,
         * otherwise a paper built from the note itself.
         */
        fun citedPaper(note: OwnNote): CitedPaper {
            val remote = rows[note.fileId]
            // The note's own group wins over the remote document's.
            if (remote != null) return CitedPapers.of(remote, note.groupId ?: remote.groupId, note.fileId)
            // An empty document id counts as missing and becomes "local:<fileId>".
            val documentId = note.documentId?.takeIf { it.isNotEmpty() } ?: localDocumentId(note)
            return CitedPaper(documentId, note.paperTitle, note.fileId, note.groupId)
        }
    }

    /** The note's source, carrying its Zotero annotation id when it has one. */
    fun source(note: OwnNote): NoteSource {
        val id = note.documentId?.takeIf { it.isNotEmpty() } ?: localDocumentId(note)
        // Only local notes carry noteId. An empty remote annotation id yields no refs.
        return NoteSource(
            id, note.page, note.fileId, groupId = note.groupId?.takeIf { it.isNotEmpty() },
            mode = NoteSource.Mode.PDF,
            annotationId = note.id.takeIf { !note.isFromZotero },
            blockId = note.blockId,
            extra = note.remoteAnnotationId?.takeIf { it.isNotEmpty() }?.let { mapOf("mann" to it) }.orEmpty(),
        )
    }

    /** The printed line for a note, pointing back at its page. */
    fun block(note: OwnNote, paper: CitedPaper): String = SendToNote.format(
        NotePassage(note.quote, listOf(note.page), note.note, source(note)),
        SendToNote.source(paper, PageLabels.NONE, listOf(note.page)), true,
    )

    // Document id for a note whose paper has none.
    private fun localDocumentId(note: OwnNote) = "local:${note.fileId}"
}
