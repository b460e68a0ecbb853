package com.bradania.zotero.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.bradania.zotero.R
import com.bradania.zotero.filesync.FileSource
import com.bradania.zotero.filesync.FileSyncMode
import com.bradania.zotero.filesync.WebDavSettingsStore
import com.bradania.zotero.library.FileSyncFacts
import com.bradania.zotero.library.FileSyncNotices
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.Observability
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroErrorText
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Adds a staged PDF through [WorkManager]: runs [PdfAddPipeline], mirrors its phase to the
 * work progress and the foreground notification, and retries when the pipeline asks to.
 *
 * On success it returns the created item encoded into [KEY_CREATED]; on failure, a humane
 * message in [KEY_ERROR] and, where file sync has one, a fix in [KEY_FIX].
 */
class PdfAddWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // Shown before doWork reports its first phase.
        val acc = inputData.getString(KEY_ACCOUNT)
        // With no account in the input, this falls back to activeIdOrAnonymous, whereas doWork
        // uses AccountStore.activeId.
        val phase = PdfAddPipeline.uploadPhase(
            applicationContext,
            acc ?: AccountStore.activeIdOrAnonymous,
            inputData.getString(KEY_GROUP),
            false,
        )
        // Without a label this shows an empty one, while doWork falls back to the staged file's
        // name.
        return foregroundInfo(inputData.getString(KEY_LABEL).orEmpty(), phase, percent = null)
    }

    override suspend fun doWork(): Result = coroutineScope {
        val app = applicationContext
        // Without a staged path there is nothing to clean up, and the failure carries no message.
        val stagedPath = inputData.getString(KEY_STAGED) ?: return@coroutineScope Result.failure()
        val staged = File(stagedPath)
        val label = inputData.getString(KEY_LABEL) ?: staged.name
        val group = inputData.getString(KEY_GROUP)
        // A request without a start time counts from this run.
        val started: Long = inputData.getLong(KEY_STARTED, System.currentTimeMillis())

        Observability.startInBackground(app)

        // The enqueuing account rides in the input data; none means the active account.
        val client = ZoteroClient(app, inputData.getString(KEY_ACCOUNT) ?: AccountStore.activeId)

        // Nothing was attempted yet: just clean up the staged file.
        if (!client.isSignedIn || !staged.exists()) {
            // This also runs when the file is already gone. The delete then simply does nothing.
            staged.delete()
            return@coroutineScope Result.failure(failureData(app.getString(R.string.zotero_error_auth)))
        }

        TransferNotifications.ensureChannel(app)
        val workIdString: String = id.toString()

        // A pending add left by an earlier run of this same work, if any.
        val prior: PendingAddStore.Pending? =
            PendingAddStore(app, client.userId).pending?.takeIf { it.workId == workIdString }
        // One that can't be resumed is cleaned up instead.
        val resume: PendingAddStore.Pending? = prior?.takeIf { it.canResume }
        // A prior add that can't be resumed is cleaned up, and resume stays null, so the pipeline
        // starts fresh.
        if (prior != null && resume == null) {
            PendingAddCleanup.run(client, app, PendingAddCleanup.Trigger.LAUNCH, prior)
        }

        val progress: MutableStateFlow<PdfAddPipeline.Progress> =
            MutableStateFlow(PdfAddPipeline.Progress(R.string.library_add_processing))

        // Mirror phase progress to the work progress and to the foreground notification.
        val reporter: Job = launch {
            // Only a change in phase or percent reaches setProgress and setForeground.
            progress
                .map { p -> p.phase to p.percent }
                .distinctUntilChanged()
                .collect { (phase, percent) ->
                    setProgress(
                        workDataOf(KEY_PHASE to phase, KEY_PERCENT to (percent ?: -1))
                    )
                    // A missing progress card is only noted, never fails the upload.
                    try {
                        setForeground(foregroundInfo(label, phase, percent))
                    } catch (e: Throwable) {
                        TransferNotifications.note(app, "upload: no progress card: ${e::class.simpleName}")
                    }
                }
        }
        try {
            // queuedHere lives only in process memory. After a process restart every id is missing
            // from it, so such a run reports "relaunched".
            val relaunched: String = if (id in queuedHere) "running" else "relaunched"
            val added = PdfAddPipeline.run(
                client, app, staged, label, group,
                workIdString,
                started,
                relaunched,
                Analytics.AddVia.ADD_BUTTON,
                // Reads the live work state: cancelled means CANCELLED, any error means not.
                stopIsFinal = {
                    runCatching {
                        // first() reads the current state once. Any error reading it counts as not
                        // cancelled, so the add carries on.
                        WorkManager.getInstance(app)
                            .getWorkInfoByIdFlow(id)
                            .first()
                            ?.state == WorkInfo.State.CANCELLED
                    }.getOrDefault(false)
                },
                onProgress = { p -> progress.value = p },
                resume = resume,
                // An expiring token defers only while attempts remain.
                mayRetry = runAttemptCount + 1 < MAX_RUN_ATTEMPTS,
            )
            notifyIfAway(succeeded = true, label)
            val data = workDataOf(
                KEY_CREATED to encodeCreated(added.item),
                KEY_FILENAME to added.filename,
                KEY_ACCOUNT to client.userId,
            )
            Result.success(data)
        } catch (e: CancellationException) {
            throw e
        } catch (e: PdfAddPipeline.RetryLater) {
            Result.retry()
        } catch (e: Exception) {
            notifyIfAway(succeeded = false, label)
            Result.failure(
                failureData(
                    message = ZoteroErrorText.describe(app, e, client.userId),
                    fix = fixFor(e, client.userId, group),
                )
            )
        } finally {
            // The progress StateFlow never completes, so the reporter would keep coroutineScope,
            // and so doWork, from returning unless it is cancelled here.
            reporter.cancel()
        }
    }

    /** The wire form of the file-sync fix for [error], if file sync has one. */
    private fun fixFor(error: Throwable, userId: String, groupId: String?): String? {
        // Errors that don't concern file sync get no fix, without gathering file-sync facts.
        if (!FileSyncNotices.concerns(error)) {
            return null
        }
        val notice = FileSyncNotices.forError(
            error,
            FileSyncFacts.of(applicationContext, userId, groupId = groupId),
        )
        return notice?.fix?.wire
    }

    /**
     * The ongoing upload card with a cancel action for this work. [percent] is 0–100, or null
     * when there is none.
     */
    private fun foregroundInfo(label: String, phase: Int, percent: Int?): ForegroundInfo {
        // The card's cancel action cancels this work by its id.
        val cancel = WorkManager.getInstance(applicationContext)
            .createCancelPendingIntent(id)
        return TransferNotifications.foregroundInfo(
            TransferNotifications.Kind.UPLOAD.progressId,
            TransferNotifications.uploadProgress(applicationContext, label, phase, percent, cancel)
        )
    }

    private fun notifyIfAway(succeeded: Boolean, label: String) {
        val app = applicationContext
        val kind = TransferNotifications.Kind.UPLOAD
        val title = app.getString(
            if (succeeded) R.string.notif_upload_done_title else R.string.notif_upload_failed_title
        )
        val body = app.getString(
            if (succeeded) R.string.notif_upload_done_body else R.string.notif_upload_failed_body,
            label
        )
        // Report the route this post actually took.
        val route = TransferNotifications.postCompletion(app, kind, succeeded, title, body)
        Analytics.transferNotified(kind.wire, succeeded, route.wire)
    }

    private fun failureData(message: String, fix: String? = null): Data {
        return workDataOf(
            KEY_ERROR to message.take(500),
            KEY_FIX to fix,
            KEY_ACCOUNT to inputData.getString(KEY_ACCOUNT),
        )
    }

    companion object {
        const val NAME = "bradania-pdf-add"

        const val KEY_STAGED = "staged"
        const val KEY_LABEL = "label"
        const val KEY_GROUP = "group"
        const val KEY_STARTED = "started"

        const val KEY_PHASE = "phase" // a string resource id
        const val KEY_PERCENT = "percent" // -1 = no percent

        const val KEY_CREATED = "created"
        const val KEY_FILENAME = "filename"
        const val KEY_ERROR = "error" // humane message
        const val KEY_FIX = "fix"
        const val KEY_ACCOUNT = "account" // the work's owning account

        /** Runs after which an expiring token no longer defers the add. */
        const val MAX_RUN_ATTEMPTS = 6

        /** Work ids enqueued by this process. A run whose id is missing here was relaunched
         *  (e.g. after a process death) rather than queued by this process. */
        private val queuedHere: MutableSet<UUID> = ConcurrentHashMap.newKeySet()

        /**
         * Enqueues an add of [staged] unless the transfer queue is busy; returns the work id,
         * or null when nothing was enqueued.
         */
        suspend fun enqueue(
            context: Context,
            staged: File,
            label: String,
            groupId: String?,
            accountId: String,
            startedAt: Long,
        ): UUID? {
            val request = OneTimeWorkRequestBuilder<PdfAddWorker>()
                .setInputData(
                    workDataOf(
                        KEY_STAGED to staged.absolutePath,
                        KEY_LABEL to label,
                        KEY_GROUP to groupId,
                        KEY_ACCOUNT to accountId,
                        KEY_STARTED to startedAt,
                    )
                )
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .addTag(TransferWork.accountTag(accountId))
                .apply {
                    // A personal-library upload in WebDAV mode waits for a network.
                    if (groupId == null &&
                        WebDavSettingsStore(context, accountId).settings.mode == FileSyncMode.WEBDAV
                    ) setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                }
                .build()
            // The id goes into the set before enqueueing, so a run that starts before
            // enqueueUnlessBusy returns already counts as "running". It is taken back out when
            // nothing was enqueued.
            queuedHere += request.id
            val enqueued = TransferWork.enqueueUnlessBusy(context, NAME, request)
            if (!enqueued) {
                queuedHere.remove(request.id)
                return null
            }
            return request.id
        }

        suspend fun cancel(context: Context, accountId: String) {
            TransferWork.cancel(context, NAME, accountId)
        }

        /** The PDF add entries in WorkManager. */
        fun infoFlow(context: Context): Flow<List<WorkInfo>> =
            WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow(NAME)

        suspend fun latest(context: Context): WorkInfo? = infoFlow(context).first().lastOrNull()

        fun encodeCreated(c: ZoteroClient.CreatedItem): String = JSONObject()
            .put("id", c.id)
            .put("title", c.title)
            .put("authors", c.authors)
            .put("authorNames", JSONArray(c.authorNames))
            .putOpt("year", c.year)
            .putOpt("doi", c.doi)
            .putOpt("arxiv", c.arxiv)
            .put("fileId", c.fileId)
            .putOpt("filehash", c.filehash)
            .putOpt("groupId", c.groupId)
            .put("source", c.source.wire)
            .putOpt("fileMtime", c.fileMtime)
            .toString()

        /**
         * A null input, malformed JSON, or a missing id, title or fileId all yield null rather
         * than throwing.
         */
        fun decodeCreated(raw: String?): ZoteroClient.CreatedItem? = runCatching {
            JSONObject(raw ?: return null).let { o ->
                val names = o.optJSONArray("authorNames")
                ZoteroClient.CreatedItem(
                    id = o.getString("id"),
                    title = o.getString("title"),
                    authors = o.optString("authors"),
                    authorNames = if (names == null) {
                        emptyList()
                    } else {
                        (0 until names.length()).map(names::getString)
                    },
                    year = if (o.has("year")) o.getInt("year") else null,
                    doi = o.optString("doi").ifEmpty { null },
                    arxiv = o.optString("arxiv").ifEmpty { null },
                    fileId = o.getString("fileId"),
                    filehash = o.optString("filehash").ifEmpty { null },
                    groupId = o.optString("groupId").ifEmpty { null },
                    source = FileSource.of(o.optString("source").ifEmpty { null }) ?: FileSource.ZFS,
                    fileMtime = o.optLong("fileMtime", 0).takeIf { it > 0 },
                )
            }
        }.getOrNull()
    }
}
