/*
 * Runs the update APK download as a unique foreground WorkManager job. doWork looks up the
 * checker's target version, gets the shared download for it from AppUpdate and starts it. It then
 * polls the download's state every 250 ms, rebuilding the foreground notification only when the
 * whole percent changes. If the job is stopped, the download is cancelled. When polling ends, a
 * Ready state posts a tap-to-open notice and the job succeeds; any other end state makes it fail.
 * The notification's pause action is WorkManager's cancel intent for this job, so pausing goes
 * through that same cancellation path.
 */
package com.bradania.zotero.update

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.bradania.zotero.MainActivity
import com.bradania.zotero.R
import com.bradania.zotero.sync.TransferNotifications
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/**
 * Downloads the update APK in a foreground WorkManager job, showing progress in an
 * ongoing notification with a pause action and posting a "ready" notification once
 * the download has finished.
 */
internal class ApkUpdateWorker(
  context: Context,
  parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
  override suspend fun doWork(): Result {
    val target = AppUpdate.get(applicationContext).decision.target
    val download = AppUpdate.download(applicationContext, target)
      // No version to download: nothing to do.
      ?: return Result.success()
    TransferNotifications.ensureChannel(applicationContext)
    // Any failure to enter the foreground is ignored, and the download still runs.
    runCatching {
      setForeground(foregroundInfo(download))
    }
    download.start()
    // -1 never equals a computed percent (always 0..100), so the first loop pass always refreshes
    // the notification.
    var lastPercent = -1
    try {
      while (download.active) {
        val percent = percent(download.state)
        if (percent != lastPercent) {
          runCatching {
            setForeground(foregroundInfo(download))
          }
          lastPercent = percent
        }
        // The suspension in delay is where a stopped job receives its CancellationException, which
        // is caught below.
        delay(POLL_MILLIS)
      }
    } catch (error: CancellationException) {
      // The job is being stopped: cancel the download before rethrowing.
      download.cancel()
      throw error
    }
    if (download.state is ApkUpdateDownload.State.Ready) {
      postReady(download.version)
    }
    // Any end state other than Ready, such as Failed or Paused, reports failure. Because work is
    // enqueued with KEEP under one name, a later enqueue can start a fresh job.
    return if (download.state is ApkUpdateDownload.State.Ready) Result.success() else Result.failure()
  }

  /**
   * A null download, when there is no target version, gives an indeterminate progress bar through
   * foregroundInfo.
   */
  override suspend fun getForegroundInfo(): ForegroundInfo {
    val download = AppUpdate.download(applicationContext, AppUpdate.get(applicationContext).decision.target)
    return foregroundInfo(download)
  }

  private fun percent(state: ApkUpdateDownload.State): Int {
    val (done, total) = when (state) {
      is ApkUpdateDownload.State.Downloading -> state.done to state.total
      is ApkUpdateDownload.State.Verifying -> state.done to state.total
      is ApkUpdateDownload.State.Paused -> state.done to state.total
      ApkUpdateDownload.State.Idle, is ApkUpdateDownload.State.Ready,
      is ApkUpdateDownload.State.Failed,
      -> 0L to 0L
    }
    // Example: done 512 of total 2048 gives 25. A zero or unknown total gives 0, and coerceIn
    // keeps a done value past total at 100.
    return if (total > 0) ((done * 100L) / total).toInt().coerceIn(0, 100) else 0
  }

  private fun foregroundInfo(download: ApkUpdateDownload?): ForegroundInfo {
    // The action labelled pause cancels this work by its id, which reaches the
    // CancellationException handler in doWork.
    val cancel = WorkManager.getInstance(applicationContext)
      .createCancelPendingIntent(id)
    val notification = NotificationCompat.Builder(applicationContext, "downloads")
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setContentTitle(
        applicationContext.getString(R.string.update_download_title, download?.version.orEmpty()),
      )
      .setProgress(100, download?.let { percent(it.state) } ?: 0, download == null)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .addAction(0, applicationContext.getString(R.string.update_pause), cancel)
      .build()
    return TransferNotifications.foregroundInfo(NOTIFICATION_ID, notification)
  }

  private fun postReady(version: String) {
    if (!TransferNotifications.canPost(applicationContext)) return
    // Tapping the notification opens the app.
    val tap = PendingIntent.getActivity(
      applicationContext,
      0,
      Intent(applicationContext, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val notification = NotificationCompat.Builder(applicationContext, "downloads")
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setContentTitle(applicationContext.getString(R.string.update_ready_notification, version))
      .setContentIntent(tap)
      .setAutoCancel(true)
      .build()
    // On Android 13 and later without POST_NOTIFICATIONS granted, the ready notice is skipped
    // without error.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS)
      != PackageManager.PERMISSION_GRANTED
    ) {
      return
    }
    // A SecurityException from notify is swallowed; any other failure propagates out of doWork.
    runCatching {
      NotificationManagerCompat.from(applicationContext).notify(READY_NOTIFICATION_ID, notification)
    }.onFailure { error -> if (error !is SecurityException) throw error }
  }

  companion object {
    /** Unique work name of the download job. */
    const val NAME = "bradania-apk-update-download"

    /** Progress poll; coarse on purpose — it only feeds the per-percent
     * foreground-notification refresh and the cancellation check. */
    private const val POLL_MILLIS = 250L

    /**
     * Separate ids keep the ready notice from replacing or being removed with the ongoing progress
     * notification.
     */
    private const val NOTIFICATION_ID = 1012

    private const val READY_NOTIFICATION_ID = 1013

    /**
     * Enqueues the unique download job; an already enqueued or running one is kept.
     */
    fun enqueue(context: Context) {
      val request = OneTimeWorkRequest.Builder(ApkUpdateWorker::class.java).build()
      // KEEP makes a call while a job is queued or running do nothing.
      WorkManager.getInstance(context).enqueueUniqueWork(NAME, ExistingWorkPolicy.KEEP, request)
    }
  }
}
