package com.bradania.zotero.library

import android.os.ParcelFileDescriptor
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.work.WorkInfo
import com.bradania.zotero.R
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.billing.LocalPdfAllowance
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.mayOpen
import com.bradania.zotero.billing.requireFor
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.OpenOrigin
import com.bradania.zotero.sync.PdfAddPipeline
import com.bradania.zotero.sync.PdfAddWorker
import com.bradania.zotero.sync.PdfDownloads
import com.bradania.zotero.sync.PendingAddCleanup
import com.bradania.zotero.sync.PendingAddStore
import com.bradania.zotero.sync.TransferWork
import com.bradania.zotero.sync.WatchedFolderImporter
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroSyncContext
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The Add-to-Zotero half of the library model: the upload run as a background WorkManager job, its progress and completion, the duplicate-check hand-off, and the watched-folder sweep. */
class LibraryPdfAdd(private val model: LibraryModel) {
    /** The question about a finished add, raised together with the document it concerns. */
    var pending by mutableStateOf<Pending?>(null)
        internal set

    /** Live progress of an upload in flight, reported by the worker; null when none is underway. */
    var progress by mutableStateOf<Progress?>(null)
        internal set

    /** True while an upload is starting or its job is in flight; [begin] refuses another one meanwhile. */
    var uploading by mutableStateOf(false)
        internal set

    /** Document ids whose question has been answered this session, so a late-arriving worker result for the just-resolved add is ignored rather than re-raised. */
    internal val answeredIds = mutableSetOf<String>()

    private val appContext get() = model.appContext

    /** The created item awaiting the user's answer, with the catalogue entry it may duplicate. */
    data class Pending(val created: ZoteroClient.RemoteDocument, val duplicateOf: ZoteroClient.RemoteDocument?)

    /** UI mirror of the worker's progress: a phase string resource and an optional fraction. */
    data class Progress(val phase: Int, val fraction: Float?)

    /** The job run queued by the current start, so only its terminal state ends that start. */
    private var queuedRun: UUID? = null
    /** True from [begin] until its own job ends or the start fails. */
    private var starting = false

    /** Imports new files from the watched folder and reports the outcome in the status line. */
    internal suspend fun importWatchedFolder() {
        // Only the unscoped library runs a sweep.
        if (model.scopeGroup != null) return
        val importer = WatchedFolderImporter(appContext, model.client)
        val outcome = runCatching {
            importer.importNew { slot ->
                model.status = appContext.getString(R.string.library_watched_importing, slot)
            }
        }.getOrElse { reason ->
            return model.report(R.string.library_watched_import_failed, reason)
        }
        if (outcome.imported.isNotEmpty() || outcome.failures != 0) {
            // Imported items appear in the catalogue at once.
            if (outcome.imported.isNotEmpty() && model.scopeGroup == null) {
                model.fileIntoCatalog(outcome.imported.map { it.item.asRemoteDocument(it.filename) })
            }
            if (outcome.failures == 0) {
                model.status = appContext.getString(R.string.library_watched_imported, outcome.imported.size)
            } else {
                val notice = FileSyncNotices.forAddBlocked(
                    FileSyncFacts.of(appContext, model.client.userId),
                )
                // Without a notice, the failure count stands in as the reason.
                val text = notice?.sentence?.text(appContext) ?: outcome.failures.toString()
                model.statusLine = StatusLine(
                    appContext.getString(R.string.library_watched_import_failed, text),
                    notice?.fix,
                )
            }
        }
    }

    /** Stages a picked PDF through [copyInto] and queues it for the background add worker. */
    fun begin(displayName: String, copyInto: suspend (File) -> Boolean) {
        // When content decides, the paywall is skipped here. The staged file is checked later
        // through mayOpen, and requireFor is evaluated only when not tracked.
        val tracked = LocalPdfAllowance.contentDecides()
        val allowed = (tracked || Paywall.requireFor(GatedAction.ADD_PDF_TO_ZOTERO))
        // An unanswered question blocks a new add as well as an upload in flight.
        if (!allowed || uploading || pending != null) return
        if (blockedByWebDav()) return
        uploading = true
        starting = true
        // Cleared so that endUpload ignores every terminal run until this start's own job id is
        // known.
        queuedRun = null
        progress = Progress(R.string.library_add_processing, null)
        val group = model.groupId
        val startedAt = System.currentTimeMillis()
        model.scope.launch {
            // A random name per start keeps leftover or concurrent staged files from colliding.
            val stage = File(PdfAddPipeline.stagingDir(appContext), "${UUID.randomUUID()}.pdf")
            val copied = withContext(Dispatchers.IO) {
                // A copy that throws, reports failure or yields an empty file all count as
                // unreadable.
                runCatching { stage.parentFile?.mkdirs(); copyInto(stage) && stage.length() > 0L }.getOrDefault(false)
            }
            if (!copied) {
                withContext(Dispatchers.IO) { stage.delete() }
                endStarting(appContext.getString(R.string.library_add_failed, "unreadable"))
                return@launch
            }
            if (tracked && !LocalPdfAllowance.mayOpen(appContext, stage, LocalPdfAllowance.Way.ADD)) {
                withContext(Dispatchers.IO) { stage.delete() }
                // Settle quietly without a status line.
                endStarting(null)
                return@launch
            }
            val start: () -> Unit = {
                model.scope.launch {
                    val id = PdfAddWorker.enqueue(
                        appContext, stage, displayName, group, model.ownerId, startedAt,
                    )
                    if (id != null) {
                        queuedRun = id
                    } else {
                        withContext(Dispatchers.IO) { stage.delete() }
                        endStarting(appContext.getString(R.string.library_transfer_busy))
                    }
                }
            }
            // The model may hold the transfer back first; otherwise it starts at once.
            val hook = model.beforeBackgroundTransfer
            // The hook receives start and may call it later or not at all.
            if (hook != null) hook(start) else start()
        }
    }

    /** Shows the add-blocked notice if file sync currently forbids an add, and reports whether it did. */
    fun blockedByWebDav(): Boolean {
        val facts = FileSyncFacts.of(appContext, model.client.userId, groupId = model.groupId)
        val notice = FileSyncNotices.forAddBlocked(facts) ?: return false
        model.statusLine = StatusLine(notice.sentence.text(appContext), notice.fix)
        return true
    }

    private fun endStarting(status: String?) {
        starting = false
        uploading = false
        progress = null
        status?.let { model.status = it }
    }

    /** Cancels the add worker; a job that was still only queued leaves its staged file and pending record behind, so those are cleaned up. */
    fun cancelUpload() {
        model.scope.launch {
            // The state is read before cancelling, because afterwards the job reports CANCELLED. A
            // job that was only ENQUEUED never ran, so nothing else removes its staged file and
            // pending record. If the query throws, this counts as not enqueued.
            val enqueued = runCatching { PdfAddWorker.latest(appContext)?.state == WorkInfo.State.ENQUEUED }.getOrDefault(false)
            PdfAddWorker.cancel(appContext, model.ownerId)
            if (enqueued) cleanupInterrupted()
        }
    }

    /** Follows the add worker's jobs for this account, mirroring their progress and raising the question once one succeeds. */
    internal fun observe() {
        model.scope.launch {
            // The latest run seen in flight, so only its failure is reported.
            var shownRun: UUID? = null
            PdfAddWorker.infoFlow(appContext).collect collecting@{ runs ->
                val run = runs.lastOrNull() ?: return@collecting
                if (!TransferWork.belongsTo(run, model.ownerId)) return@collecting
                when (run.state) {
                    WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED -> {
                        shownRun = run.id
                        uploading = true
                        // Phase 0 means the worker reported none, so the default phase shows. A
                        // percent of -1 means indeterminate, and 45 becomes 0.45.
                        progress = Progress(
                            run.progress.getInt("phase", 0)
                                .takeIf { it != 0 } ?: R.string.library_add_processing,
                            run.progress.getInt("percent", -1)
                                .let { if (it >= 0) it / 100f else null },
                        )
                    }
                    WorkInfo.State.SUCCEEDED -> {
                        endUpload(run.id)
                        // The flags are already ended, so an output without a decodable item only
                        // stops here.
                        val created = PdfAddWorker.decodeCreated(run.outputData.getString("created")) ?: return@collecting
                        val adopted = PendingAddStore(appContext, model.ownerId).pending
                        // Raised only for the add this session recorded and has not answered yet.
                        if (pending == null && adopted?.id == created.id && created.id !in answeredIds) {
                            model.transfer.refreshCachedDocIds()
                            val document = run.outputData.getString("filename").let { created.asRemoteDocument(it ?: created.title) }
                            // The scan runs off the main thread, and the new item's own id is
                            // passed along with its title, DOI and arXiv id.
                            val duplicate = withContext(Dispatchers.Default) {
                                LibraryCatalogDuplicateFinder.find(model.documents,
                                    document.title, document.doi, document.arxiv, document.id)
                            }?.document
                            // The question may have been answered while the duplicate scan ran.
                            if (pending == null && created.id !in answeredIds) {
                                pending = Pending(document, duplicate)
                            }
                        }
                    }
                    WorkInfo.State.FAILED -> {
                        endUpload(run.id)
                        // A failure is reported only for a run seen in flight during this
                        // collection. An old failed run delivered on the first emission stays
                        // silent.
                        if (shownRun == run.id) {
                            // The failed run's own output carries the reason and the fix.
                            val fix = FileSyncFix.of(run.outputData.getString("fix"))
                            model.statusLine = StatusLine(appContext.getString(R.string.library_add_failed,
                                run.outputData.getString("error") ?: ""), fix)
                        }
                    }
                    WorkInfo.State.CANCELLED -> endUpload(run.id)
                }
            }
        }
    }

    /** Ends an upload on a terminal state; while a start is in progress, only its own queued run may end it. */
    private fun endUpload(run: UUID) {
        // A start in progress ignores terminal states of other runs. The flow may still end with
        // an earlier run's SUCCEEDED or CANCELLED, and that must not clear the flags before the
        // new job is queued. Until enqueue returns, queuedRun is null, so every terminal state is
        // ignored.
        if (starting && run != queuedRun) return
        starting = false
        uploading = false
        progress = null
    }

    /** Cleans up the pending record of an add whose job is gone or failed, and deletes the staged files when no job is in flight. */
    internal suspend fun cleanupInterrupted() {
        val latest = runCatching { PdfAddWorker.latest(appContext) }.getOrNull()
        PendingAddStore(appContext, model.ownerId).pending?.let { p ->
            val run = latest?.takeIf { p.workId == it.id.toString() }
            // A record whose job is missing, or finished without success, is rolled back. A
            // succeeded job keeps its record for the question.
            if (run == null || (run.state.isFinished && run.state != WorkInfo.State.SUCCEEDED))
                PendingAddCleanup.run(model.client, appContext, PendingAddCleanup.Trigger.LAUNCH, p)
        }
        // A job in flight still reads its staged file, so the directory is emptied only when none
        // is. That includes a failed query, where latest is null.
        if (latest == null || latest.state.isFinished) {
            withContext(Dispatchers.IO) {
                PdfAddPipeline.stagingDir(appContext).listFiles()?.forEach { it.delete() }
            }
        }
    }

    /** Accepts the added item, writing the edited title, authors and year first if they changed, then opens it. */
    fun confirm(
        title: String,
        authorNames: List<String>,
        year: Int?,
        onOpened: (ParcelFileDescriptor, File, ZoteroSyncContext) -> Unit,
    ) {
        val taken = pending ?: return
        val created = taken.created
        // Cleared and marked answered before any suspension, so a second tap or a late worker
        // result finds nothing to raise.
        pending = null
        answeredIds += created.id
        // An unchanged title, author list and year issue no request.
        val cleanTitle = title.trim().ifEmpty { created.title }
        val cleanAuthors = authorNames.map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { created.authorNames }
        val metadataChanged = cleanTitle != created.title || cleanAuthors != created.authorNames || year != created.year
        model.scope.launch {
            var updated = created
            if (metadataChanged) {
                runCatching {
                    model.client.updateDocumentMetadata(
                        created.id, cleanTitle, cleanAuthors, year, created.groupId)
                }.onSuccess {
                    // The author line joins the names with "; ", so ["A", "B"] gives "A; B".
                    updated = created.copy(
                        title = cleanTitle, year = year,
                        authors = cleanAuthors.joinToString("; "), authorNames = cleanAuthors)
                }.onFailure { reason -> model.report(R.string.library_add_failed, reason) }
            }
            // The record is cleared whether or not the metadata write succeeded.
            PendingAddStore(appContext, model.ownerId).clear(updated.id)
            // Filed into the catalogue only when it belongs to the open group.
            if (updated.groupId == model.groupId) model.fileIntoCatalog(listOf(updated))
            OpenOrigin.next = Analytics.OpenVia.ADD
            model.transfer.open(updated, updated.groupId, onOpened)
        }
    }

    /** Declines the added item: deletes it permanently, discards its uploaded file, and clears its pending record. */
    fun cancel() {
        val taken = pending ?: return
        val created = taken.created
        pending = null
        answeredIds += created.id
        model.scope.launch {
            // Read before the delete, while the stored record still matches this item.
            val copy = PendingAddStore(appContext, model.ownerId).pending?.takeIf { it.id == created.id }
            runCatching { model.client.deleteItemPermanently(created.id, created.groupId) }
                .onFailure { reason -> model.report(R.string.library_add_cancel_failed, reason); return@launch }
            created.fileId?.let { PdfDownloads.discardUploaded(model.client, appContext, it) }
            // A WebDAV upload may already sit on the server; remove it.
            if (copy != null && copy.isWebDav) copy.attachmentKey?.let { WebDavAccounts.removeUploaded(appContext, model.client.userId, it) }
            model.transfer.refreshCachedDocIds()
            PendingAddStore(appContext, model.ownerId).clear(created.id)
        }
    }

    /** Declines the added item and opens the catalogue entry it duplicates instead. */
    fun openDuplicateInstead(onOpened: (ParcelFileDescriptor, File, ZoteroSyncContext) -> Unit) {
        val taken = pending ?: return
        val duplicate = taken.duplicateOf ?: return
        // cancel clears pending, so the duplicate is taken beforehand.
        cancel()
        model.transfer.open(duplicate, onOpened)
    }
}
