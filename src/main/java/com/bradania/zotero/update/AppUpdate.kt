/*
 * Gives process-wide access to update checking and the APK download. get builds one
 * AppUpdateChecker lazily, using double-checked locking over a volatile field, and on first
 * creation starts a background sweep of staged APKs. download keeps at most one ApkUpdateDownload,
 * keyed by version. Its enqueue hook starts ApkUpdateWorker, and its analytics hook reports only
 * Ready and Failed outcomes. target and open turn an update link into a view intent, sending Play
 * Store links to the site page by default. pendingRecommendation combines the checker's state with
 * a finished download to decide what to show.
 */
package com.bradania.zotero.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.StatFs
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.observability.Analytics
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread

/**
 * In-app update entry point: holds the process-wide [AppUpdateChecker] and the
 * resumable APK download ([download]), and resolves where an update link opens.
 */
object AppUpdate {
  /** Default update target when no URL is given. */
  private const val PLAY_URL = "https://play.google.com/store/apps/details?id=com.bradania.read"

  /** App-private dir update APK downloads live in. */
  private const val UPDATES_DIR = "updates"

  @Volatile
  private var checker: AppUpdateChecker? = null

  @Volatile
  private var cachedDownload: ApkUpdateDownload? = null

  /** The update platform name for the current edition. */
  val PLATFORM: String
    get() = BradaniaEdition.current.appUpdatePlatform("android")

  fun get(context: Context): AppUpdateChecker {
    // The fast path reads the volatile field without locking. The synchronized re-check stops two
    // threads from each creating a checker and each starting the cleanup.
    checker?.let { return it }
    return synchronized(this) {
      val again = checker
      if (again != null) return again
      val created = AppUpdateChecker(context.applicationContext, PLATFORM, "1.0.5", 6)
      checker = created
      // Staged APKs that the running version already reached are removed in the background.
      dropInstalledDownloads(context)
      created
    }
  }

  /** The site page for the current edition. */
  private val siteUrl: String
    get() = "https://site.example".trimEnd('/') + BradaniaEdition.current.sitePath

  fun open(context: Context, url: String?) {
    // A failure to start the activity, such as no app handling the link, is ignored.
    runCatching {
      context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target(url)))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
  }

  /**
   * Where the banner's "Update" opens. When [sideload] is set, a Play Store link
   * is replaced by the site page.
   */
  internal fun target(url: String?, sideload: Boolean = true): String {
    val store = url ?: PLAY_URL
    // Example: a null url becomes PLAY_URL, and with sideload true that becomes siteUrl. A url
    // that is not a Play Store link passes through unchanged.
    return if (sideload && store.startsWith("https://play.google.com/")) siteUrl else store
  }

  /**
   * The resumable APK download for [version]; null when [version] is null or empty.
   * One per process, keyed by version: a download for another version is cancelled
   * and replaced.
   */
  internal fun download(context: Context, version: String?): ApkUpdateDownload? {
    if (version.isNullOrEmpty()) return null
    val existing = cachedDownload
    // Repeated calls for the same version return the same instance without locking.
    if (existing?.version == version) return existing
    return synchronized(this) {
      val again = cachedDownload
      if (again?.version == version) return again
      val created = newDownload(context.applicationContext, version)
      // The previous download is cancelled only when a different version replaces it.
      cachedDownload?.cancel()
      cachedDownload = created
      created
    }
  }

  private fun newDownload(app: Context, version: String): ApkUpdateDownload =
    ApkUpdateDownload(
      version = version,
      edition = ApkUpdateArtifact.edition,
      cacheRootProvider = { File(app.filesDir, UPDATES_DIR) },
      availableBytes = { root ->
        // StatFs failures report -1 (unknown).
        runCatching { StatFs(root.path).availableBytes }.getOrDefault(-1L)
      },
      enqueue = { ApkUpdateWorker.enqueue(app) },
      analytics = { state, durationMillis ->
        when (state) {
          is ApkUpdateDownload.State.Ready -> Analytics.updateDownloaded(
            "ready",
            "none",
            durationMillis / 1000,
          )

          is ApkUpdateDownload.State.Failed -> Analytics.updateDownloaded(
            "failed",
            state.reason.name.lowercase(Locale.ROOT),
            durationMillis / 1000,
          )

          is ApkUpdateDownload.State.Idle,
          is ApkUpdateDownload.State.Downloading,
          is ApkUpdateDownload.State.Verifying,
          is ApkUpdateDownload.State.Paused,
          -> Unit
        }
      },
    )

  /**
   * The recommendation to show right now: the checker's pending one, or else a
   * recommended decision whose APK download is ready and hasn't been dismissed.
   */
  internal fun pendingRecommendation(checker: AppUpdateChecker, download: ApkUpdateDownload?): AppUpdatePolicy.Decision? {
    // A pending recommendation from the checker takes precedence. Otherwise only a RECOMMENDED
    // decision with a Ready download that was not dismissed counts.
    checker.pendingRecommendation?.let { return it }
    if (checker.decision.kind != AppUpdatePolicy.Kind.RECOMMENDED) return null
    if (download?.state is ApkUpdateDownload.State.Ready && !download.readyDismissed) {
      return checker.decision
    }
    return null
  }

  fun recommendationPending(context: Context, checker: AppUpdateChecker): Boolean =
    pendingRecommendation(checker, download(context, checker.decision.target)) != null

  /**
   * Deletes, on a background thread, every staged update whose version is at or
   * behind the running one.
   */
  private fun dropInstalledDownloads(context: Context) {
    val directory = File(context.applicationContext.filesDir, UPDATES_DIR)
    // The thread is a daemon, so the sweep never keeps the process alive. listFiles returns null
    // when the directory is missing, making the sweep a no-op.
    thread(isDaemon = true, name = "bradania-update-cleanup") {
      directory.listFiles()?.forEach { entry ->
        if (AppUpdateInfo.compareVersions(entry.name, "1.0.5") <= 0) {
          runCatching { entry.deleteRecursively() }
        }
      }
    }
  }
}
