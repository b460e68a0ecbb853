/*
 * Downloads either the translation model or the embedding model under WorkManager, choosing by the
 * "model" input key, and shows progress in a foreground notification. doWork sets up the channel
 * and goes foreground, then starts the download object. It polls the object's active flag and
 * state, and reposts the notification only when the whole-number percent changes. When polling
 * ends, the work succeeds only if the state is Installed. If the worker is cancelled, it cancels
 * the download too.
 */
package com.bradania.zotero.translation

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.bradania.zotero.R
import com.bradania.zotero.similar.MultilingualEmbedding
import com.bradania.zotero.sync.TransferNotifications
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Keeps a model download running as a foreground (data-sync) worker with a progress
 * notification that offers cancel.
 *
 * The worker doesn't do the bytes itself: it starts the shared download and mirrors its
 * state every [POLL_MILLIS] into the notification.
 *
 * [enqueue]/[enqueueEmbedding] are the entry points. KEEP policy makes duplicate calls safe.
 */
class TranslationModelDownloadWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    /** The model class this instance downloads, from the work request's input data. */
    private val isEmbedding: Boolean
        get() = inputData.getString(KEY_MODEL) == MODEL_EMBEDDING

    /**
     * The getter runs again on every read: doWork reads it once into model, but foregroundInfo and
     * getForegroundInfo read it again.
     */
    private val download: TranslationModelDownload
        get() = if (isEmbedding) MultilingualEmbedding.download(applicationContext)
        else TranslationModelDownload.shared(applicationContext)

    override suspend fun doWork(): Result {
        val model = download
        TransferNotifications.ensureChannel(applicationContext)
        // Failing to go foreground is ignored, so the download still starts; the first percent
        // comes from the state before start().
        runCatching { setForeground(foregroundInfo(percent(model.state))) }
        model.start()
        // -1 is outside the 0..100 range percent returns, so the first loop pass always posts a
        // notification.
        var lastPercent = -1
        try {
            while (model.active) {
                val percent = percent(model.state)
                // At four polls a second, this skips reposting an unchanged notification.
                if (percent != lastPercent) {
                    runCatching { setForeground(foregroundInfo(percent)) }
                }
                lastPercent = percent
                delay(POLL_MILLIS)
            }
        } catch (cancelled: CancellationException) {
            // Worker stopped or cancelled: cancel the shared download, then let the
            // cancellation propagate.
            model.cancel()
            // Rethrowing keeps the coroutine cancelled instead of turning the stop into a normal
            // return.
            throw cancelled
        }
        // Paused or Failed after the loop gives failure, not retry, so WorkManager ends this work.
        return when (model.state) {
            is TranslationModelDownload.State.Installed -> Result.success()
            else -> Result.failure()
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo =
        foregroundInfo(percent(download.state))

    private fun percent(state: TranslationModelDownload.State): Int {
        val (done, total) = when (state) {
            is TranslationModelDownload.State.Downloading -> state.done to state.total
            is TranslationModelDownload.State.Verifying -> state.done to state.total
            is TranslationModelDownload.State.Paused -> state.done to state.total
            // States with no byte counts show 0%.
            TranslationModelDownload.State.Absent,
            TranslationModelDownload.State.Installed,
            is TranslationModelDownload.State.Failed -> 0L to 0L
        }
        // The multiply is done in Long. For example, done 512 of total 2048 gives 51200 / 2048 =
        // 25. A total of 0 or less gives 0, and done above total is clamped, so 2100 of 2048 gives
        // 100.
        return if (total > 0) ((done * 100) / total).toInt().coerceIn(0, 100) else 0
    }

    private fun foregroundInfo(percent: Int): ForegroundInfo {
        val workManager = WorkManager.getInstance(applicationContext)
        // Tapping cancel cancels this work id, which stops the coroutine and reaches the catch
        // block in doWork.
        val cancel = workManager.createCancelPendingIntent(id)
        val notification = NotificationCompat
            .Builder(applicationContext, "downloads")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(download.model.fileName)
            .setProgress(100, percent, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, applicationContext.getString(R.string.reader_cancel), cancel)
            .build()
        // Separate ids let the translation and embedding downloads show notifications at the same
        // time.
        val notificationId = if (isEmbedding) EMBEDDING_NOTIFICATION_ID else NOTIFICATION_ID
        // The constructor that takes a foreground service type needs API 29; older versions use
        // the two-argument form.
        return if (Build.VERSION.SDK_INT >= 29) {
            ForegroundInfo(
                notificationId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            ForegroundInfo(notificationId, notification)
        }
    }

    companion object {
        const val NAME = "bradania-translation-model-download"
        const val EMBEDDING_NAME = "bradania-embedding-model-download"
        private const val KEY_MODEL = "model"
        private const val MODEL_EMBEDDING = "embedding"
        private const val NOTIFICATION_ID = 1005
        private const val EMBEDDING_NOTIFICATION_ID = 1006
        private const val POLL_MILLIS = 250L

        /** Hands the translation download to WorkManager (idempotent: KEEP). */
        fun enqueue(context: Context) {
            // No input data is set, so isEmbedding is false and the translation download runs.
            val request = OneTimeWorkRequest
                .Builder(TranslationModelDownloadWorker::class.java)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                NAME,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }

        /** Hands the embedding-model download to WorkManager (idempotent: KEEP). */
        fun enqueueEmbedding(context: Context) {
            val request = OneTimeWorkRequest
                .Builder(TranslationModelDownloadWorker::class.java)
                .setInputData(workDataOf(KEY_MODEL to MODEL_EMBEDDING))
                .build()
            // A unique name of its own keeps this from colliding with the translation work, and
            // KEEP drops the new request while one with this name is still pending or running.
            WorkManager.getInstance(context).enqueueUniqueWork(
                EMBEDDING_NAME,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }
}
