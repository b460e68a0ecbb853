package com.bradania.zotero.reader

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.archive.ArchiveFile
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.cite.CitedPaper
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.export.ExportService
import com.bradania.zotero.export.NotesExport
import com.bradania.zotero.export.NotesStructure
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroNotFoundException
import com.bradania.zotero.zotero.ZoteroSyncContext
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The reader's export-side actions: export files, sending notes to Zotero, and
 * previewing and importing archives.
 */
class ReaderExport(
    private val scope: CoroutineScope,
    private val document: () -> OpenPdfDocument?,
    private val annotations: AnnotationDocModel,
    private val ink: InkDocModel,
    private val structure: ReaderStructure,
    private val paper: OpenPaper?,
    private val pdfFile: File?,
    private val readingFileId: String,
    private val syncContext: ZoteroSyncContext?,
    private val appContext: Context?,
    /** The paper for the Cite notes; null writes the plain notes file. */
    private val citedPaper: suspend () -> CitedPaper? = { null },
    /** Printed-vs-PDF page labels for the Cite notes; NONE without them. */
    private val pageLabels: () -> PageLabels = { PageLabels.NONE },
    /** Whether an imported archive is bound to Zotero; read when the import runs. */
    private val canSync: () -> Boolean,
    private val onStatus: (SyncStatus) -> Unit,
    private val onImported: suspend () -> Unit,
) {
    // -- Archive import confirmation ----------------------------------------------------
    //
    // The archive waiting for the user's confirmation before it is imported.

    var archiveConfirm: ArchivePreview? by mutableStateOf<ArchivePreview?>(null)

    /**
     * The export service for this document. Built on demand: it reads annotations,
     * structure and ink as they are when the user asks for them.
     */
    private fun exportService(doc: OpenPdfDocument): ExportService = ExportService(
        pdf = doc,
        readingFileId = readingFileId,
        highlights = annotations.highlights,
        paper = ExportService.Paper(
            id = readingFileId,
            title = paper?.title ?: pdfFile?.nameWithoutExtension ?: readingFileId,
            authors = paper?.authors.orEmpty(),
            year = paper?.year,
            doi = paper?.doi,
            zoteroItemKey = syncContext?.documentId,
            zoteroGroupId = syncContext?.groupId,
        ),
        sections = { structure.readingEnvelope()?.let { NotesStructure.fromEnvelope(it) } },
        inkForPage = { page -> ink.pageStrokes(page) },
    )

    /** The export files, written under [cacheDir] for the share sheet. */
    suspend fun exportFiles(cacheDir: java.io.File): List<java.io.File> {
        // With no open document there is nothing to export, and the share sheet gets no files.
        val doc = document() ?: return emptyList()
        val service = exportService(doc)
        val out = java.io.File(cacheDir, "export")
        val burned = service.burnInPdf(out)
        // Cite notes when a cited paper is available, plain notes otherwise.
        val notes = notesMarkdown(service, out)
        // The bundle is only worth the file when there is something to bundle.
        val files = buildList {
            add(burned)
            add(notes)
            if (annotations.highlights.isNotEmpty()) add(service.notesBundle(out))
            archiveJson(out)?.let(::add)
        }
        return files
    }

    /**
     * The Bradania archive of this document's annotations and ink, with its title and
     * Zotero identifiers. Null when there are no annotations or the archive can't be made.
     */
    private fun archiveJson(dir: java.io.File): java.io.File? {
        val doc = annotations.doc ?: return null
        val obj = JSONObject()
            .put("title", pdfFile?.nameWithoutExtension ?: readingFileId)
        syncContext?.let { ctx ->
            obj.put("zoteroItemKey", ctx.documentId)
            // putOpt skips null, so an empty filehash leaves the key out of the header.
            obj.putOpt("zoteroFilehash", ctx.filehash.ifEmpty { null })
        }
        // Any failure to build the archive returns null, and the export then goes without it.
        val bytes = runCatching {
            BradaniaCore.archiveMake(
                doc,
                obj.toString().toByteArray(),
                ink.doc ?: ByteArray(0),
            )
        }.getOrNull() ?: return null
        // Named by readingFileId, so each export overwrites the previous archive for this file.
        val file = java.io.File(dir, "$readingFileId-archive.json")
        file.writeBytes(bytes)
        return file
    }

    // -- Notes to Zotero ----------------------------------------------------------------

    private suspend fun notesMarkdown(
        service: ExportService,
        dir: java.io.File,
    ): java.io.File {
        // With a cited paper, write the Cite notes; without one, the plain notes file.
        val cited = citedPaper() ?: return service.notesMarkdown(dir)
        return withContext(Dispatchers.IO) {
            val export = com.bradania.zotero.export.NotesExport(
                highlights = annotations.highlights,
                paper = NotesExport.Paper.of(cited),
                pages = pageLabels(),
            )
            val md = export.markdown()
            // The export directory may not exist yet on a first export.
            dir.mkdirs()
            java.io.File(dir, "$readingFileId-notes.md").apply { writeText(md) }
        }
    }

    fun sendNotesToZotero(doneMessage: String, failedMessage: String) {
        // Gated at the entry point.
        if (!Paywall.require(Analytics.PaywallGate.SEND_NOTES, freeSurface = Paywall.isFreeSurface(paper))) return
        val ctx = syncContext ?: return
        val doc = document() ?: return
        // Null without appContext: no key is read or stored, so every send creates a new note.
        val keys = appContext?.let { AccountStore.notesKeys(it, ctx.client.userId) }
        scope.launch {
            val result = try {
                val service = exportService(doc)
                val html = service.notesHtml()
                // Update the note already created for this document, if there is one, so
                // re-sending replaces it rather than adding another.
                val existing = keys?.getString(ctx.documentId, null)
                // The update is tried only when a note key is stored. Only ZoteroNotFoundException
                // drops the key and falls through to create. Any other error goes to the outer
                // catch, so no second note is created.
                val updated = existing != null && try {
                    ctx.client.updateNote(existing, html, ctx.groupId)
                    true
                } catch (e: ZoteroNotFoundException) {
                    // Only re-create a note Zotero no longer has.
                    keys?.edit { remove(ctx.documentId) }
                    false
                }
                // Reached when no key was stored or Zotero no longer had the stored note. The new
                // key replaces it for the next send.
                if (!updated) {
                    val key = ctx.client.createNote(html, ctx.itemKey, ctx.groupId)
                    keys?.edit { putString(ctx.documentId, key) }
                }
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure<Unit>(e)
            }
            result
                .onSuccess {
                    onStatus(SyncStatus(false, detail = doneMessage))
                    // Counted once per highlight id.
                    Analytics.notesSentToZotero(annotations.highlights.distinctBy { it.id }.size)
                }
                .onFailure { err ->
                    DiagnosticLog.recordFailure(
                        category = "zotero-note",
                        what = "send failed parent=${if (ctx.itemKey == null) "standalone" else "child"}",
                        detail = err.javaClass.simpleName,
                    )
                    // The error text is cut to 60 characters. A null message shows as "null".
                    onStatus(SyncStatus(false, true, "$failedMessage: ${err.message?.take(60)}"))
                }
        }
    }

    // -- Transfer: share / import / apply ------------------------------------------------

    /**
     * Read the archive header and ask for confirmation; nothing is imported yet.
     * A file that can't be read reports [badFileMessage].
     */
    fun previewArchive(bytes: ByteArray, badFileMessage: String) {
        runCatching { ArchiveFile.header(bytes) }
            .onSuccess { h ->
                val same = syncContext?.let {
                    // && binds tighter than ||, so this is a hash match or a document-id match. An
                    // empty filehash never matches by hash, so a header with an empty hash can't
                    // pass on that alone.
                    it.filehash.isNotEmpty() && h.filehash == it.filehash ||
                        h.documentId == it.documentId
                } ?: false
                // Setting this shows the confirmation sheet. Nothing is imported until
                // applyArchive.
                archiveConfirm = ArchivePreview(bytes, h.annotationCount, h.hasInk, same)
            }
            .onFailure {
                onStatus(SyncStatus(false, true, badFileMessage))
                // A header that can't be read counts as a failed import of zero items.
                Analytics.importCompleted(Analytics.ImportKind.PACKAGE, Analytics.ImportOutcome.FAILED, 0)
            }
    }

    /** The confirmed import: annotations and ink. */
    fun applyArchive(preview: ArchivePreview) {
        // Cleared before the import starts, so the confirmation sheet closes right away.
        archiveConfirm = null
        scope.launch {
            val ok = importArchive(
                bytes = preview.bytes,
                withAnnotations = preview.annotationCount > 0,
                withInk = preview.hasInk,
                bindToZotero = canSync(),
            )
            Analytics.importCompleted(
                Analytics.ImportKind.PACKAGE,
                if (ok) Analytics.ImportOutcome.OK else Analytics.ImportOutcome.FAILED,
                if (ok) 1 else 0,
            )
        }
    }

    /**
     * Merges the archive's annotations and ink into the open document, then runs
     * [onImported]. `true` when every requested part was merged.
     */
    suspend fun importArchive(
        bytes: ByteArray,
        withAnnotations: Boolean,
        withInk: Boolean,
        bindToZotero: Boolean,
    ): Boolean {
        var ok = true
        // The call comes before && ok, so annotations are applied even when ok is already false.
        if (withAnnotations) ok = annotations.applyArchive(bytes, bindToZotero) && ok
        // Ink is merged even if the annotations failed. Any error other than cancellation only
        // marks the import as not ok.
        if (withInk) ok = runCatching { ink.mergeIn(ArchiveFile.inkBytes(bytes)); true }
            .getOrElse { e -> if (e is CancellationException) throw e; false } && ok
        // Runs even when a part failed, so partially merged state is still picked up.
        onImported()
        return ok
    }

    /** What the archive says about itself, for the confirmation sheet. */
    data class ArchivePreview(
        val bytes: ByteArray,
        val annotationCount: Int,
        val hasInk: Boolean,
        /** Did this file come from the open document? */
        val matchesThisDocument: Boolean,
    )
}
