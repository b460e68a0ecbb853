package com.bradania.zotero.archive

import android.content.Context
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.sync.PaperSyncGate
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.zotero.ZoteroClient
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Imports an annotation archive.
 *
 * Each entry in the archive is matched to a local PDF, the plan is shown, and
 * the import gates on the paper through [PaperSyncGate].
 *
 * Matching is by identity, not by name: the archive records the Zotero
 * documentId and the content filehash, so a renamed or re-downloaded PDF still
 * lines up with the sync catalog.
 */
class LibraryArchiveImporter(
    private val context: Context,
    private val client: ZoteroClient
) {
    /**
     * Stages the archive: accepts a .zip or a bare annotation .json, pulls
     * every JSON out of it, and returns the annotation files (the manifest
     * excluded) for planning.
     */
    suspend fun stage(name: String, bytes: ByteArray): List<File> = withContext(Dispatchers.IO) {
        // The staging folder is wiped on every call, so files from an earlier archive never join
        // this plan. Zip entries that flatten to the same name overwrite each other, and the later
        // one wins.
        val staging = File(context.cacheDir, "import-archive").apply {
            deleteRecursively()
            mkdirs()
        }
        val isZip = name.endsWith(".zip", ignoreCase = true)
                || bytes.take(2).let { it.size == 2 && it[0] == 'P'.code.toByte() && it[1] == 'K'.code.toByte() }
        if (isZip) {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory && entry.name.endsWith(".json")) {
                        // Flatten the entry name so a zip-slip path stays inside the staging folder.
                        val flat = entry.name.substringAfterLast('/')
                        File(staging, flat).outputStream().use { zip.copyTo(it) }
                    }
                    entry = zip.nextEntry
                }
            }
        } else {
            // Flatten the given name the same way, so the file stays inside the staging folder.
            val flat = name.substringAfterLast('/')
                .takeUnless { it.isBlank() || it == "." || it == ".." } ?: "archive.json"
            val file = File(staging, flat)
            file.writeBytes(bytes)
        }
        // listFiles returns null on an I/O error, and that is treated here as no files.
        staging.listFiles().orEmpty()
            .filter { it.name.endsWith(".json") && it.name != "manifest.json" }
    }

    /**
     * Builds the plan from staged files. A file that does not parse becomes
     * an unmatched entry with the reason, not a thrown exception, so one bad
     * item never sinks the plan.
     */
    fun plan(files: List<File>): ArchiveImportPlan {
        val catalogEntries = SyncCatalog(context, client.userId).entries()
        val byDocument = catalogEntries.associateBy { it.documentId }
        val byFileId = catalogEntries.associateBy { it.fileId }
        // Entries with an empty filehash are left out so they never all collapse under one shared
        // key; on a duplicate hash the last entry wins.
        val byFilehash = catalogEntries.filter { it.filehash.isNotEmpty() }
            .associateBy { it.filehash }

        // Sorted so that matched entries with a consistent hash come first, then matched entries
        // with a mismatched hash, then unmatched ones, each group ordered by title ignoring case.
        val entries = files.map { source ->
            runCatching {
                val header = ArchiveFile.header(source.readBytes())
                // Match precedence is documentId, then fileId, then content hash; the first hit
                // decides the reported match kind.
                val catalogMatch = header.documentId?.let { byDocument[it] }?.let { it to ArchiveMatch.DOCUMENT_ID }
                    ?: byFileId[header.fileId]?.let { it to ArchiveMatch.FILE_ID }
                    ?: header.filehash?.let { byFilehash[it] }?.let { it to ArchiveMatch.CONTENT_SHA1 }
                val catalogEntry = catalogMatch?.first
                // The PDF to host against: the synced paper's cached file, or
                // a same-named PDF in one of the sidecar roots.
                val localPdf = catalogEntry?.let { client.cachedFilePath(it.fileId) }
                    ?: sidecarRoots(context, client).map { File(it, "${header.fileId}.pdf") }
                        .firstOrNull { it.exists() }
                // A PDF found only in a sidecar root, with no catalog entry, still counts as a
                // FILE_ID match.
                val hostedBy = catalogMatch?.second
                    ?: if (localPdf != null) ArchiveMatch.FILE_ID else ArchiveMatch.NONE
                val knownFilehash = catalogEntry?.filehash
                val targetPdf = localPdf
                    ?: client.cachedFilePath(header.fileId)?.takeIf { header.fileId.isNotEmpty() }
                ArchiveImportEntry(
                    source = source,
                    title = header.title,
                    archiveFileId = header.fileId,
                    documentId = header.documentId ?: catalogEntry?.documentId,
                    annotationCount = header.annotationCount,
                    hasInk = header.hasInk,
                    targetPdf = targetPdf,
                    match = hostedBy,
                    mismatchedPdf = header.filehash != null && !knownFilehash.isNullOrEmpty()
                        && header.filehash != knownFilehash,
                    problem = null
                )
            }.getOrElse { error ->
                ArchiveImportEntry(
                    source = source,
                    title = source.nameWithoutExtension,
                    archiveFileId = "",
                    documentId = null,
                    annotationCount = 0,
                    hasInk = false,
                    targetPdf = null,
                    match = ArchiveMatch.NONE,
                    mismatchedPdf = false,
                    problem = error.message ?: "unreadable"
                )
            }
        }.sortedWith(
            compareByDescending<ArchiveImportEntry> { it.matched && !it.mismatchedPdf }
                .thenByDescending { it.matched }
                .thenComparator { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.title, b.title) }
        )
        return ArchiveImportPlan(entries)
    }

    /**
     * Imports the chosen entries one at a time through [PaperSyncGate],
     * reporting progress and collecting a reason for every entry that failed.
     */
    suspend fun apply(
        targets: List<ArchiveImportEntry>,
        progress: (ArchiveProgress) -> Unit = {}
    ): ArchiveImportReport = withContext(Dispatchers.IO) {
        var papers = 0
        var annotations = 0
        val failures = mutableListOf<String>()

        targets.forEachIndexed { index, entry ->
            currentCoroutineContext().ensureActive()
            // Progress is reported before each entry is worked, so the index runs from 0 to size-1
            // during the loop.
            progress(ArchiveProgress(index, targets.size, entry.title))
            val pdf = entry.targetPdf
            // An entry with no target PDF fails by title alone and is not logged.
            if (pdf == null) {
                failures += entry.title
                return@forEachIndexed
            }
            runCatching {
                val archive = entry.source.readBytes()
                val bindToZotero = entry.documentId != null
                val applied = PaperSyncGate.whileClosed(
                    pdf,
                    { paper ->
                        // A paper open in the reader imports the archive itself.
                        paper.importArchive(archive, true, entry.hasInk, bindToZotero)
                    },
                    {
                        val params = JSONObject().put("bindToZotero", bindToZotero).toString()
                            .toByteArray(Charsets.UTF_8)
                        // Paper not open: write the annotation sidecar, then
                        // merge the ink overlay if the archive carries one.
                        AnnotationSidecarStore(pdf).update { given ->
                            checkNotNull(BradaniaCore.archiveApply(given, archive, params)) { "not a readable archive" }
                        }
                        if (entry.hasInk) {
                            val overlay = ArchiveFile.inkBytes(archive)
                            InkSidecarStore(pdf).update { given ->
                                BradaniaCore.mergeInk(given, overlay)
                            }
                        }
                        true
                    }
                )
                // A paper left to the open reader counts as a failure here, so the report never
                // claims it was imported.
                when (applied.outcome) {
                    PaperSyncGate.Outcome.LEFT_TO_READER ->
                        throw IllegalStateException("open in the reader")
                    else -> if (!applied.ok) {
                        throw IllegalStateException("the reader could not apply it")
                    }
                }
                // Record the binding in the sync catalog unless the file is
                // already known there.
                entry.documentId?.let { documentId ->
                    val fileId = pdf.name.removeSuffix(".pdf")
                    val catalog = SyncCatalog(context, client.userId)
                    // The catalog is read again here rather than reused from the plan, and an
                    // existing fileId is never re-recorded.
                    if (catalog.entries().none { it.fileId == fileId }) {
                        // The whole archive is parsed as one JSON object; a missing zoteroFilehash
                        // is recorded as an empty string.
                        val filehash = JSONObject(String(archive, Charsets.UTF_8))
                            .optString("zoteroFilehash")
                        catalog.record(fileId, documentId, filehash, entry.title)
                    }
                }
                // Counts only move once the apply and the catalog step have both finished without
                // throwing.
                papers += 1
                annotations += entry.annotationCount
            }.onFailure { error ->
                failures += "${entry.title}: ${error.message}"
                // The log records only the exception class; the message goes to the user-facing
                // failure list.
                DiagnosticLog.recordFailure(
                    "archive",
                    "import failed for ${pdf.nameWithoutExtension}",
                    error.javaClass.simpleName
                )
            }
        }
        // Final report at size/size with an empty title marks completion, including when targets
        // is empty.
        progress(ArchiveProgress(targets.size, targets.size, ""))
        ArchiveImportReport(papers, annotations, failures)
    }
}
