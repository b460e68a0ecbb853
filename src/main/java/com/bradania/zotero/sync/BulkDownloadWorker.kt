/*
 * Runs one batch of PDF downloads per account as WorkManager work. enqueue writes the targets as a
 * JSON array to a cache file and passes its path with the owner id as input. It deletes that file
 * itself when the unique work is busy. doWork reads the file back and fetches each target in order
 * through PdfDownloads.fetch, posting progress and a foreground card before each one. It deletes
 * the file once the loop ends or throws. A failed paper never stops the rest: only the first
 * failure is kept, and it becomes the output note and fix. Target.json and Target.of must stay in
 * step, because the file is the only link between queueing and running.
 */
package com.bradania.zotero.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.bradania.zotero.R
import com.bradania.zotero.library.FileSyncFacts
import com.bradania.zotero.library.FileSyncNotices
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroErrorText
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Downloads a batch of papers' PDFs for offline use through [WorkManager], so the batch outlives
 * the library screen. Progress carries `completed`, `total` and `title`; the output `done`,
 * `failed` and, after a failure, a humane `note` and the file-sync `fix`.
 */
class BulkDownloadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /** One paper to fetch, with the document fields [PdfDownloads.fetch] reads. */
    data class Target(
        val docId: String,
        val fileId: String,
        val filehash: String?,
        val title: String,
        val groupId: String?,
        val linkedFileName: String?,
        val linkMode: String?,
        val linkedPath: String?,
        val fileMtime: Long?,
    ) {
        /** The library document this target stands for. */
        fun document() = ZoteroClient.RemoteDocument(
            id = docId, title = title, year = null, authors = "", authorNames = emptyList(), source = null,
            created = null, lastModified = null, tags = emptyList(), doi = null, arxiv = null,
            fileId = fileId, filehash = filehash, fileName = linkedFileName, groupId = groupId,
            linkMode = linkMode, linkedPath = linkedPath, fileMtime = fileMtime,
        )

        /** This target as the JSON the batch file holds. */
        fun json(): JSONObject = JSONObject()
            .put("docId", docId).put("fileId", fileId).putOpt("filehash", filehash).put("title", title)
            .putOpt("groupId", groupId).putOpt("linkedFileName", linkedFileName).putOpt("linkMode", linkMode)
            .putOpt("linkedPath", linkedPath).putOpt("fileMtime", fileMtime)

        /**
         * docId and fileId are required: if one is missing, getString throws, and doWork's
         * runCatching turns that into failure of the whole batch. Any other absent field reads
         * back as null, the title as "". A fileMtime of 0 or below also reads back as null.
         */
        companion object {
            /** The target [o] holds, as [json] wrote it. */
            fun of(o: JSONObject) = Target(
                o.getString("docId"), o.getString("fileId"), o.optString("filehash").ifEmpty { null },
                o.optString("title"), o.optString("groupId").ifEmpty { null },
                o.optString("linkedFileName").ifEmpty { null }, o.optString("linkMode").ifEmpty { null },
                o.optString("linkedPath").ifEmpty { null }, o.optLong("fileMtime", 0L).takeIf { it > 0L },
            )
        }
    }

    /**
     * WorkManager may ask for this card before doWork has posted one, as for expedited work. It
     * shows 0 of 0 with no title until the loop posts the real count.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = foregroundInfo(0, 0, "")

    override suspend fun doWork(): Result {
        val app = applicationContext
        // Without an owner id or a batch path there is nothing to run, so the work fails with no
        // output data.
        val owner = inputData.getString(KEY_ACCOUNT) ?: return Result.failure()
        // The batch rides in a file: a long one would outgrow WorkManager's input data.
        val batch = File(inputData.getString(KEY_TARGETS) ?: return Result.failure())
        // An unreadable file or malformed JSON gives null here, and the work fails before any
        // download starts.
        val targets = runCatching { JSONArray(batch.readText()) }.getOrNull()
            ?.let { array -> List(array.length()) { Target.of(array.getJSONObject(it)) } }
            ?: return Result.failure()
        // The client is built for the owner id from the input, not for whichever account is active
        // when the work runs.
        val client = ZoteroClient(app, owner)
        TransferNotifications.ensureChannel(app)
        var done = 0
        var firstFailure: Pair<Exception, String?>? = null
        try {
            // Progress reports index as completed, so it runs ahead of the download. For 3 targets
            // it posts 0, 1 and 2 of 3, and the finished count appears only in the output as done.
            targets.forEachIndexed { index, target ->
                setProgress(workDataOf("completed" to index, "total" to targets.size, "title" to target.title))
                // A missing progress card is only noted, never fails the batch.
                runCatching { setForeground(foregroundInfo(index, targets.size, target.title)) }
                    .onFailure { TransferNotifications.note(app, "download: no progress card: ${it::class.simpleName}") }
                try {
                    PdfDownloads.fetch(client, app, target.document(), target.groupId)
                    done++
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so a stop from WorkManager or the card's cancel
                    // action ends the loop at once. The finally block still deletes the batch
                    // file.
                    throw e
                } catch (e: Exception) {
                    // Only the first failure and its group are kept for the note and fix. Later
                    // failures only count toward failed.
                    if (firstFailure == null) firstFailure = e to target.groupId
                }
            }
        } finally {
            // Deleting here covers normal completion, cancellation and any thrown error alike, so
            // no batch file outlives its run.
            batch.delete()
        }
        // Every target that did not finish counts as failed. With 5 targets and 3 done, failed is
        // 2 and the notification uses the failed text with both numbers.
        val failed = targets.size - done
        val route = TransferNotifications.postCompletion(
            app, TransferNotifications.Kind.DOWNLOAD, failed == 0,
            app.getString(R.string.notif_download_done_title),
            if (failed == 0) app.getString(R.string.library_bulk_download_done, done)
            else app.getString(R.string.library_bulk_download_failed, done, failed),
        )
        Analytics.transferNotified(TransferNotifications.Kind.DOWNLOAD.wire, failed == 0, route.wire)
        val (failure, failedGroup) = firstFailure ?: (null to null)
        // The work succeeds even when papers failed, since the counts carry the outcome. note is
        // set only after a failure. fix is set only when FileSyncNotices.concerns accepts that
        // failure and forError returns a notice with a fix.
        return Result.success(
            workDataOf(
                "done" to done,
                "failed" to failed,
                "note" to failure?.let { ZoteroErrorText.describe(app, it, owner) },
                "fix" to failure?.takeIf(FileSyncNotices::concerns)
                    ?.let { FileSyncNotices.forError(it, FileSyncFacts.of(app, owner, groupId = failedGroup))?.fix?.wire },
            ),
        )
    }

    /** The ongoing "X of N" card with a cancel action for this work. */
    private fun foregroundInfo(completed: Int, total: Int, title: String): ForegroundInfo =
        TransferNotifications.foregroundInfo(
            TransferNotifications.Kind.DOWNLOAD.progressId,
            TransferNotifications.downloadProgress(
                applicationContext, completed, total, title,
                WorkManager.getInstance(applicationContext).createCancelPendingIntent(id),
            ),
        )

    companion object {
        const val NAME = "bradania-bulk-download"
        private const val KEY_ACCOUNT = "account"
        private const val KEY_TARGETS = "targets"

        /**
         * Queues a batch for [ownerId] unless a batch is still running; false when busy (nothing
         * queued then).
         */
        suspend fun enqueue(context: Context, targets: List<Target>, ownerId: String): Boolean {
            // The request asks to run expedited and falls back to ordinary work when the expedited
            // quota is spent. The account tag lets the batch be found and cancelled per owner.
            val request = OneTimeWorkRequestBuilder<BulkDownloadWorker>()
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .addTag(TransferWork.accountTag(ownerId))
            // A nanoTime name keeps each batch in its own file inside the bulk-download cache
            // folder.
            val batch = File(context.cacheDir, "bulk-download").also { it.mkdirs() }.resolve("${System.nanoTime()}.json")
            batch.writeText(JSONArray(targets.map { it.json() }).toString())
            val queued = TransferWork.enqueueUnlessBusy(
                context, NAME,
                request.setInputData(workDataOf(KEY_ACCOUNT to ownerId, KEY_TARGETS to batch.path)).build(),
            )
            // When another batch is still running nothing is queued, so the file just written is
            // removed at once.
            if (!queued) batch.delete()
            return queued
        }

        /** Stops [ownerId]'s running batch. */
        suspend fun cancel(context: Context, ownerId: String) = TransferWork.cancel(context, NAME, ownerId)

        /** The bulk download runs in WorkManager. */
        fun infoFlow(context: Context): Flow<List<WorkInfo>> =
            WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow(NAME)
    }
}
