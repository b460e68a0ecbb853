package com.bradania.zotero.library

import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.work.WorkInfo
import com.bradania.zotero.R
import com.bradania.zotero.billing.OpenRepairFirst
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.filesync.LinkedFiles
import com.bradania.zotero.filesync.LinkedFolderSaf
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.reader.OpenOrigin
import com.bradania.zotero.sync.BulkDownloadWorker
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.sync.TransferWork
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroSyncContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * True only for an uncached doc with a file id that is not blocked by link, storage or WebDAV
 * state.
 */
internal fun isBulkDownloadable(
    doc: ZoteroClient.RemoteDocument,
    cached: Boolean,
    linkedReachable: (String) -> Boolean,
    webDavReady: Boolean,
): Boolean = doc.fileId != null &&
    !cached &&
    !(doc.isLinkedPdf && !linkedReachable(doc.fileId)) &&
    !doc.isPdfMissingFromStorage &&
    !(doc.looksLikeWebDav && !webDavReady)

/**
 * Fetching papers out of the library: opening one, downloading a selection or everything
 * still missing, and removing local copies again.
 */
internal class LibraryPdfTransfer(internal val model: LibraryModel) {

    /**
     * Read through the model on every use, so a replaced client on the model is picked up.
     */
    private val appContext get() = model.appContext
    private val client get() = model.client

    // Available offline. Rebuilt from the disk catalog and advanced as each file opens.
    var cachedDocIds by mutableStateOf<Set<String>>(emptySet())
        private set

    /** Where-is-the-file sheet – set when a failed open asks where the PDF is. */
    var whereabouts by mutableStateOf<AskedWhere?>(null)
        internal set
    /** Progress of the library's bulk download, null while none runs. */
    var bulkProgress by mutableStateOf<BulkProgress?>(null)
        private set

    /** Where-is-the-file request paired with the status strip it replaces while it is up. */
    internal class AskedWhere(val request: PdfWhereaboutsRequest, val line: StatusLine)
    /**
     * This is kept apart from the awaiting fix strip, so a relocate pick and a fix pick cannot
     * take each other's result.
     */
    private var relocating: Relocating? = null
    private class Relocating(val doc: ZoteroClient.RemoteDocument, val reopen: (String?) -> Unit)
    private var awaiting: StatusLine? = null

    /** Re-read which papers have a local file, from the sync catalog on disk. */
    internal fun refreshCachedDocIds() {
        // A catalog entry counts only while its file still exists on disk, so files deleted
        // outside the app drop out here.
        cachedDocIds = SyncCatalog(appContext, client.userId).entries()
            .filter { client.cachedFilePath(it.fileId).exists() }
            .map { it.documentId }
            .toSet()
    }

    fun open(
        doc: ZoteroClient.RemoteDocument,
        onOpened: (ParcelFileDescriptor, java.io.File, ZoteroSyncContext) -> Unit,
    ): Job = open(doc, doc.groupId ?: model.groupId, onOpened)

    /**
     * Resolve the copy the paper opens with, fetch it and hand the descriptor to [onOpened].
     * A failure ends in a where-is sheet, a status strip with a fix, or an error report.
     */
    internal fun open(
        doc: ZoteroClient.RemoteDocument,
        libraryGroupId: String?,
        onOpened: (ParcelFileDescriptor, java.io.File, ZoteroSyncContext) -> Unit,
        readyLine: String? = null,
    ): Job = model.scope.launch {
        // Read before the fetch, because a successful open adds the paper to cachedDocIds and
        // would hide whether this was a first download.
        val wasCached = doc.id in cachedDocIds
        val opensWith = PdfAttachmentChoice.resolve(appContext, client, doc, libraryGroupId)
        val outcome = PaperFetch.fetch(client, appContext, opensWith, libraryGroupId) {
            model.status = appContext.getString(R.string.library_downloading, doc.title.take(40))
        }
        when (outcome) {
            PaperFetch.Outcome.NoPdf -> {
                // This also spends the open origin before the sheet or message appears.
                openFailed(doc, "not_found", PdfWhereabouts.cause(outcome))
                // No attachment: either ask where the file is, or say there is nothing to open.
                val message = appContext.getString(R.string.library_item_has_no_pdf)
                val request = PdfWhereaboutsRequest.of(outcome, null, null, doc.title, message)
                if (request != null) {
                    // The status text is cleared so the sheet takes its place rather than showing
                    // alongside it.
                    model.status = null
                    whereabouts = AskedWhere(request, StatusLine(message, doc = doc))
                } else model.status = message
            }

            // Stopped before finishing: the open origin is spent.
            PaperFetch.Outcome.Stopped -> OpenOrigin.next = null

            // No file to open: record why and explain it, with a fix where one exists.
            PaperFetch.Outcome.NotInStorage, PaperFetch.Outcome.LinkedNoBase,
            is PaperFetch.Outcome.LinkedNotFound, PaperFetch.Outcome.LinkedNoPermission,
            is PaperFetch.Outcome.WebDavFailed, is PaperFetch.Outcome.WebDavUnverified,
            is PaperFetch.Outcome.Failed,
            -> {
                val reason = PaperFetch.failureReason(outcome) ?: Analytics.FailureReason.UNKNOWN.wire
                // Only a paper that was not cached and is in storage counts as a failed download.
                val notInStorage = outcome is PaperFetch.Outcome.NotInStorage
                // An open is a single download, never part of a bulk batch.
                if (!wasCached && !notInStorage) Analytics.downloadFailed(reason, bulk = false)
                val facts = FileSyncFacts.of(appContext, client.userId, opensWith, libraryGroupId)
                openFailed(doc, reason, PdfWhereabouts.cause(outcome, facts.notInStorage))
                val notice = FileSyncNotices.forOutcome(outcome, facts)
                if (notice != null) {
                    val text = notice.sentence.text(appContext)
                    // Its retry reopens with the line it is given, and that line is shown once the
                    // reopen succeeds.
                    val line = StatusLine(
                        text = text,
                        fix = notice.fix,
                        doc = doc,
                        retry = { next -> open(doc, libraryGroupId, onOpened, next) },
                        hint = notice.webDavHint,
                        alsoFix = notice.alsoFix,
                    )
                    // Ask where the file is when the outcome allows it; otherwise show the strip.
                    val request = PdfWhereaboutsRequest.of(outcome, facts, notice, doc.title, line.text)
                    if (request != null) {
                        model.status = null
                        whereabouts = AskedWhere(request, line)
                    } else model.statusLine = line
                } else {
                    // Without a notice, only a genuine failure is reported.
                    val failed = outcome as? PaperFetch.Outcome.Failed
                    // Any other outcome without a notice shows nothing beyond the analytics
                    // already recorded.
                    if (failed != null) model.report(R.string.library_open_failed, failed.error)
                }
            }

            // The file is on disk: open it read-only.
            is PaperFetch.Outcome.Ready -> {
                val fetched = outcome.fetched
                // Marked cached as soon as the file is on disk, even if the descriptor below fails
                // to open.
                cachedDocIds = cachedDocIds + doc.id
                // A file that is on disk but cannot be opened is reported as a local, unreadable
                // failure.
                runCatching { ParcelFileDescriptor.open(fetched.file, ParcelFileDescriptor.MODE_READ_ONLY) }
                    .onSuccess { descriptor ->
                        // A retried open shows the line it was given.
                        model.status = readyLine
                        // A standalone PDF has no parent item.
                        onOpened(
                            descriptor,
                            fetched.file,
                            ZoteroSyncContext(
                                client,
                                if (doc.isStandalonePdf) null else doc.id,
                                fetched.fileId,
                                fetched.filehash ?: "",
                                fetched.groupId,
                            ),
                        )
                    }
                    .onFailure {
                        openFailed(doc, "unreadable", Analytics.OpenFailureCause.LOCAL)
                        model.report(R.string.library_open_failed, it)
                    }
            }
        }
    }

    /**
     * Records why a paper did not open, attributed to the stamped open origin or the library,
     * and notes the failure for the repair-first question.
     */
    private fun openFailed(
        doc: ZoteroClient.RemoteDocument,
        reason: String,
        cause: Analytics.OpenFailureCause?,
    ) {
        // The origin is peeked here and cleared below, so this failure is credited to it exactly
        // once.
        Analytics.paperOpenFailed(
            reason = reason,
            via = OpenOrigin.peek(fallback = Analytics.OpenVia.LIBRARY),
            paperKey = doc.id,
            cause = cause,
        )
        OpenRepairFirst.noteOpenFailed(doc.id, reason)
        // The origin is spent either way: an open that did not happen must not credit the next one.
        OpenOrigin.next = null
    }

    /** Remembers the strip whose fix waits on a picker result. */
    internal fun beginFix(line: StatusLine) {
        awaiting = line
    }

    internal fun cancelFix() {
        awaiting = null
    }

    /** Adopt a picked base folder and re-fetch whatever was awaiting one. */
    internal fun baseChosen(tree: Uri) {
        // Cleared before adopting, so a second picker result cannot retry the same strip again.
        val pending = awaiting
        awaiting = null
        LinkedFolderSaf.adopt(appContext, client.userId, tree)
        // The retry starts with no ready line, and a strip without a retry just adopts the folder.
        pending?.retry?.invoke(null)
    }

    /** Relink one file the base convention could not place. */
    internal fun fileLocated(picked: Uri) {
        val pending = awaiting
        awaiting = null
        // Without a waiting strip the pick is ignored, but the wait is still cleared.
        val doc = pending?.doc ?: return
        relink(doc, picked) { pending.retry?.invoke(it) }
    }

    // ---- Linked files -------------------------------------------------------------

    /** The copy the paper opens with, if it is a linked file. */
    internal fun linkedPdfOf(doc: ZoteroClient.RemoteDocument): ZoteroClient.RemoteDocument? {
        val chosen = PdfAttachmentChoice.opensWith(appContext, client, doc, doc.groupId ?: model.groupId)
        return chosen.takeIf { it.isLinkedPdf }
    }

    internal fun beginRelocate(doc: ZoteroClient.RemoteDocument, reopen: (String?) -> Unit) {
        relocating = Relocating(doc, reopen)
    }

    internal fun cancelRelocate() {
        relocating = null
    }

    /** Relinks the paper being relocated to the picked file. */
    internal fun relocated(picked: Uri) {
        // Cleared first, so one pick relinks at most once.
        val awaiting = relocating ?: return
        relocating = null
        relink(awaiting.doc, picked, awaiting.reopen)
    }

    /**
     * Locate the picked file for [doc], passing the other papers' linked paths so a base folder
     * can cover them too, then drop the stale cached copy and reopen with the outcome's line.
     */
    private fun relink(
        doc: ZoteroClient.RemoteDocument,
        picked: Uri,
        reopen: (String?) -> Unit,
    ) = model.scope.launch {
        // Compared by fileId, so another paper sharing this file is not counted among the others.
        val others = model.documents.filterNot { it.fileId == doc.fileId }
        val linkedPaths = others.mapNotNull { it.linkedPath }
        val outcome = LinkedFolderSaf.locate(appContext, client.userId, doc, picked, linkedPaths)
        val message = when (outcome) {
            is LinkedFolderSaf.Located.Linked ->
                if (outcome.coversOthers) R.string.linked_locate_done else R.string.linked_locate_found
            LinkedFolderSaf.Located.LinkedOne -> R.string.linked_locate_one
            // Returns before the cached copy is forgotten, so the old copy stays and no reopen
            // happens.
            LinkedFolderSaf.Located.Unusable -> {
                model.status = appContext.getString(R.string.linked_locate_unusable)
                return@launch
            }
        }
        val fileId = doc.fileId
        if (fileId != null) {
            // Off the main thread: forgetting the copy touches the filesystem.
            withContext(Dispatchers.IO) {
                // Drops the stale copy, so the reopen fetches from the new link and not the old
                // cached file.
                LinkedFiles.forgetCopy(appContext, client.userId, fileId, client.cachedFilePath(fileId))
            }
            refreshCachedDocIds()
        }
        reopen(appContext.getString(message))
    }

    // ---- Bulk download ------------------------------------------------------------

    /**
     * Download the selected papers for offline use. Runs through [BulkDownloadWorker] so the
     * batch outlives the screen; papers that cannot be fetched are filtered out in
     * [downloadAll], so the caller can pass a whole selection.
     */
    fun downloadSelected() {
        // An empty selection leaves everything unchanged.
        val selected = model.selectedDocumentList
        if (selected.isEmpty()) return
        // The selection clears even if the paywall or the busy check later drops the batch.
        model.clearSelection()
        downloadAll(selected)
    }

    /** Papers of the current list that have no local file yet and can be downloaded. */
    val missingPdfDocuments: List<ZoteroClient.RemoteDocument>
        get() {
            // Read once, so every paper in one pass sees the same WebDAV state.
            val webDavReady = model.webDavReady
            return model.documents.filter { doc ->
                isBulkDownloadable(
                    doc = doc,
                    cached = doc.id in cachedDocIds,
                    linkedReachable = ::linkedReachable,
                    webDavReady = webDavReady,
                )
            }
        }

    /** Whether there is somewhere to look for this linked file right now. */
    private fun linkedReachable(fileId: String): Boolean =
        LinkedFiles.hasSomewhereToLook(appContext, client.userId, fileId)

    /** Download everything the device can actually fetch for the current filter. */
    fun downloadAllMissing() = downloadAll(missingPdfDocuments)

    fun cancelBulkDownload() {
        // Cancellation is matched by owner, so only this library's batch stops.
        model.scope.launch { BulkDownloadWorker.cancel(appContext, model.ownerId) }
    }

    private fun downloadAll(targets: List<ZoteroClient.RemoteDocument>) {
        // A refused paywall returns before anything changes, including lastBulk.
        if (!Paywall.require(Analytics.PaywallGate.DOWNLOAD)) return
        val downloadable = targets.filter { doc ->
            isBulkDownloadable(
                doc = doc,
                cached = false,
                linkedReachable = ::linkedReachable,
                webDavReady = model.webDavReady,
            )
        }
        // Only one library batch runs at a time. A second request while bulkProgress is set is
        // dropped, not queued. Cached papers are not excluded here (cached is false), so a
        // chosen cached paper still counts as downloadable.
        if (downloadable.isEmpty() || bulkProgress != null) return
        // Recorded before the enqueue, so a retry can rerun this batch even if the worker refuses
        // it.
        lastBulk = downloadable
        val queue = downloadable.map { doc ->
            BulkDownloadWorker.Target(
                docId = doc.id,
                fileId = doc.fileId!!,
                filehash = doc.filehash,
                title = doc.title,
                groupId = doc.groupId ?: model.groupId,
                linkedFileName = doc.fileName,
                linkMode = doc.linkMode,
                linkedPath = doc.linkedPath,
                fileMtime = doc.fileMtime,
            )
        }
        // Start once the model's pre-transfer step, if it has one, has run.
        val raise: () -> Unit = {
            bulkProgress = BulkProgress(completed = 0, total = downloadable.size,
                currentTitle = downloadable.first().title)
            model.scope.launch {
                // A refused enqueue clears the progress and says the transfer is busy.
                if (!BulkDownloadWorker.enqueue(appContext, queue, model.ownerId)) {
                    // Clearing the progress allows a later request past the one-batch guard.
                    bulkProgress = null
                    model.status = appContext.getString(R.string.library_transfer_busy)
                }
            }
            Unit
        }
        val before = model.beforeBackgroundTransfer
        // With a pre-transfer step, progress appears and the enqueue happens only when that step
        // calls raise.
        if (before != null) before(raise) else raise()
    }

    /** Tracks the library's own bulk-download worker so progress and the final note stay truthful. */
    internal fun observeBulkDownload() {
        model.scope.launch {
            // Only a run this process watched in flight may set the final status line; a finished
            // worker read back on a cold start must not.
            var sawActive = false
            // The worker reports counts, not which paper landed, so a moved count re-reads the disk.
            var lastCompleted = 0
            BulkDownloadWorker.infoFlow(appContext).collect { infos ->
                val info = infos.firstOrNull() ?: return@collect
                // Ignore work that belongs to another owner.
                if (!TransferWork.belongsTo(info, model.ownerId)) return@collect
                when (info.state) {
                    WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED -> {
                        sawActive = true
                        // -1 tells "no progress reported yet" apart from a real count of zero.
                        val completed = info.progress.getInt("completed", -1)
                        if (completed >= 0) {
                            if (completed != lastCompleted) refreshCachedDocIds()
                            lastCompleted = completed
                            // A tick without a total keeps the total already shown, or 0 if there
                            // is none.
                            val total = info.progress.getInt("total", bulkProgress?.total ?: 0)
                            val title = info.progress.getString("title").orEmpty()
                            bulkProgress = BulkProgress(completed, total, title)
                        } else if (bulkProgress == null) {
                            // Shows a running batch as 0 of 0 until the first tick arrives,
                            // without overwriting real progress.
                            bulkProgress = BulkProgress(0, 0, "")
                        }
                    }
                    WorkInfo.State.SUCCEEDED, WorkInfo.State.FAILED, WorkInfo.State.CANCELLED -> {
                        if (sawActive) {
                            // One final pass: a worker dying mid-batch stops short of its progress
                            // ticks – the disk has the truth.
                            refreshCachedDocIds()
                            // A cancelled batch does not tick the first-steps checklist.
                            if (info.state != WorkInfo.State.CANCELLED) FirstStepsChecklist.notePdfsDone()
                            // Without output data, done falls back to the last ticked count. For
                            // example, 7 ticks then a crash reports 7.
                            val done = info.outputData.getInt("done", lastCompleted)
                            val failed = info.outputData.getInt("failed", 0)
                            val note = info.outputData.getString("note")
                            // Order matters: cancellation wins, then a failure with a note gets a
                            // fix and a retry, then any other failure gets a plain line.
                            model.statusLine = when {
                                info.state == WorkInfo.State.CANCELLED -> StatusLine(
                                    appContext.getString(R.string.library_bulk_download_cancelled, lastCompleted),
                                )
                                // SUCCEEDED too: a batch reported complete over missing files says so.
                                failed > 0 && note != null -> StatusLine(
                                    text = appContext.getString(R.string.library_bulk_download_failed, done, failed) + "\n" + note,
                                    fix = FileSyncFix.of(info.outputData.getString("fix")),
                                    retry = { retryBulk() },
                                )
                                info.state == WorkInfo.State.FAILED || failed > 0 -> StatusLine(
                                    appContext.getString(R.string.library_bulk_download_failed, done, failed),
                                )
                                else -> StatusLine(appContext.getString(R.string.library_bulk_download_done, done))
                            }
                        }
                        // Reset, so another emission of the same finished work cannot post the
                        // summary twice.
                        sawActive = false
                        lastCompleted = 0
                        bulkProgress = null
                    }
                }
            }
        }
    }

    /** The last batch handed to the worker, for [retryBulk]. */
    private var lastBulk: List<ZoteroClient.RemoteDocument> = emptyList()

    /**
     * The retry of the bulk summary line. It reruns only the papers of the last batch that are
     * still missing, or everything missing once none of them is.
     */
    private fun retryBulk() {
        // For example, if the last batch had 5 papers and 3 are now cached, only the other 2
        // rerun. If all 5 are cached, every missing paper of the current list runs.
        val missing = lastBulk.filterNot { it.id in cachedDocIds }
        downloadAll(missing.ifEmpty { missingPdfDocuments })
    }

    fun removeLocalPdf(docs: List<ZoteroClient.RemoteDocument>) {
        if (docs.isEmpty()) return
        // The selection clears at once, before any file is deleted.
        model.clearSelection()
        val ids = docs.map { it.id }.toSet()
        model.scope.launch {
            val removed = withContext(Dispatchers.IO) {
                SyncCatalog(appContext, client.userId).entries()
                    .count { it.documentId in ids && client.cachedFilePath(it.fileId).delete() }
            }
            refreshCachedDocIds()
            model.status = appContext.getString(R.string.library_local_pdf_removed, removed)
        }
    }

    /** Live status of the library-owned bulk download. */
    data class BulkProgress(val completed: Int, val total: Int, val currentTitle: String)
}
