package com.bradania.zotero.sync

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.work.ForegroundInfo
import com.bradania.zotero.MainActivity
import com.bradania.zotero.R
import com.bradania.zotero.observability.AppState

/**
 * System notifications for the two background transfer jobs (download and upload).
 *
 * - The PROGRESS notifications (one ongoing item per job) back the workers' foreground info.
 * - The COMPLETION notifications are posted through [postCompletion], which skips posting while
 *   the app is in the foreground or when [canPost] says no.
 *
 * GATING — `canPost` is true only when notifications are enabled for the app AND the downloads
 * channel importance is not NONE.
 */
object TransferNotifications {

    /**
     * Which job a notification belongs to. `wire` names the job in the recorded notes;
     * `progressId` / `doneId` are the notification ids of its progress and finished items.
     */
    enum class Kind(val wire: String, val progressId: Int, val doneId: Int) {
        /**
         * Each id is distinct, so a job's finished item never replaces its own progress item or
         * the other job's items.
         */
        DOWNLOAD("download", 1001, 1002),
        UPLOAD("upload", 1003, 1004),
    }

    /**
     * Outcome of one posting decision.
     *
     * - [POSTED] — `NotificationManagerCompat.notify` returned (it cannot report delivery).
     * - [NOT_AUTHORIZED] — [canPost] said no.
     * - [ADD_FAILED] — `notify` threw a `SecurityException`.
     * - [SKIPPED_FOREGROUND] — the app is in the foreground, so nothing is posted.
     */
    enum class PostResult(val wire: String) {
        POSTED("posted"),
        NOT_AUTHORIZED("not_authorized"),
        ADD_FAILED("add_failed"),
        SKIPPED_FOREGROUND("skipped_foreground"),
    }

    /**
     * Whether the finished notifications can reach the user.
     * - [ALLOWED] — notifications enabled and the channel importance is not NONE.
     * - [DENIED] — blocked, and the permission prompt is not available anymore (or not applicable).
     * - [NOT_ASKED] — POST_NOTIFICATIONS not granted yet on API 33+ and never asked for.
     */
    enum class Status { ALLOWED, DENIED, NOT_ASKED }

    /** Id of the notification channel shared by progress and completion items. */
    const val CHANNEL: String = "downloads"

    private const val PREFS = "download-notifications"
    private const val KEY_ASKED = "permissionAsked"

    /**
     * Most recent posting note, surfaced read-only in Settings.
     * - [KEY_NOTE] — a short human string.
     * - [KEY_NOTE_AT] — `System.currentTimeMillis()` of the moment.
     */
    private const val KEY_NOTE = "lastNote"
    private const val KEY_NOTE_AT = "lastNoteAt"

    /**
     * Creates the transfers channel with `IMPORTANCE_LOW` (no heads-up peek, sound or vibration).
     * Idempotent.
     */
    fun ensureChannel(context: Context) {
        // Creating a channel whose id already exists only refreshes its name and description; an
        // importance the user changed is kept.
        val manager = context.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.notif_channel_transfers),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = context.getString(R.string.notif_channel_transfers_detail)
            },
        )
    }

    // region progress

    /**
     * The ongoing "X of N" item for an in-flight download, with a cancel action.
     */
    fun downloadProgress(
        context: Context,
        completed: Int,
        total: Int,
        title: String,
        cancel: PendingIntent,
    ): Notification {
        // The title counts the item in progress one-based while the bar shows finished items:
        // completed = 2, total = 5 gives "3 of 5" over a bar at 2 of 5.
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(context.getString(R.string.notif_download_progress, completed + 1, total))
            .setContentText(title)
            .setProgress(total, completed, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp(context))
            .addAction(0, context.getString(R.string.reader_cancel), cancel)
            .build()
    }

    /**
     * The ongoing item for an in-flight upload, with a cancel action. [phase] is the string
     * resource used as the title; a null [percent] shows an indeterminate bar.
     */
    fun uploadProgress(
        context: Context,
        label: String,
        phase: Int,
        percent: Int?,
        cancel: PendingIntent,
    ): Notification {
        // A null percent gives an indeterminate bar at 0 of 100; otherwise percent is read against
        // a maximum of 100.
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(context.getString(phase))
            .setContentText(label)
            .setProgress(100, percent ?: 0, percent == null)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp(context))
            .addAction(0, context.getString(R.string.reader_cancel), cancel)
            .build()
    }

    /**
     * Builds the `ForegroundInfo` for a background job, using the `dataSync` service type on
     * API ≥29.
     */
    fun foregroundInfo(id: Int, notification: Notification): ForegroundInfo =
        if (Build.VERSION.SDK_INT >= 29) {
            // The dataSync service type and this three-argument form exist only from API 29; older
            // devices get the untyped form.
            ForegroundInfo(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(id, notification)
        }

    // endregion

    // region completion

    /**
     * Posts the finished item for [kind]. Returns what became of the attempt, see [PostResult],
     * and records it with [note]. Never throws a `SecurityException` from `notify` to the caller.
     */
    fun postCompletion(
        context: Context,
        kind: Kind,
        succeeded: Boolean,
        title: String,
        body: String,
    ): PostResult {
        // While the app is in the foreground no system notification is posted.
        if (AppState.isForeground()) {
            note(context, "${kind.wire}: not posted, app in the foreground")
            return PostResult.SKIPPED_FOREGROUND
        }
        if (!canPost(context)) {
            // canPost was false, so the recorded reason is DENIED or NOT_ASKED lowercased, e.g.
            // "upload: not posted, not_asked".
            note(
                context,
                "${kind.wire}: not posted, ${status(context).name.lowercase()}",
            )
            return PostResult.NOT_AUTHORIZED
        }
        // The item is only shown once its channel exists; calling this again changes nothing for
        // an existing channel.
        ensureChannel(context)
        // A failure shows the error icon whatever the kind; only success picks the download or
        // upload icon.
        val icon = when {
            !succeeded -> android.R.drawable.stat_notify_error
            kind == Kind.DOWNLOAD -> android.R.drawable.stat_sys_download_done
            else -> android.R.drawable.stat_sys_upload_done
        }
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
            .build()
        // notify can throw SecurityException when posting is refused; it becomes ADD_FAILED so the
        // caller never sees the exception.
        return try {
            NotificationManagerCompat.from(context).notify(kind.doneId, notification)
            note(context, "${kind.wire}: posted")
            PostResult.POSTED
        } catch (e: SecurityException) {
            // The message is cut to 60 characters; a null message is written as "null".
            note(context, "${kind.wire}: not posted, ${e.message?.take(60)}")
            PostResult.ADD_FAILED
        }
    }

    // endregion

    // region gating + onboarding state

    /** True iff a finished notification would actually reach the user — see the class doc. */
    fun canPost(context: Context): Boolean = status(context) == Status.ALLOWED

    /** Current notification status for the transfers channel. */
    fun status(context: Context): Status {
        val manager = NotificationManagerCompat.from(context)
        // A channel not created yet has a null importance, which is not counted as off.
        val channelImportance = context.getSystemService(NotificationManager::class.java)
            ?.getNotificationChannel(CHANNEL)?.importance
        val channelOff = channelImportance == NotificationManager.IMPORTANCE_NONE
        // An enabled app with a live channel is ALLOWED whatever was asked before.
        if (manager.areNotificationsEnabled() && !channelOff) return Status.ALLOWED
        // The permission prompt exists only on API 33+, and only until it has been shown once.
        if (Build.VERSION.SDK_INT >= 33 && !granted(context) && !asked(context)) {
            return Status.NOT_ASKED
        }
        return Status.DENIED
    }

    /**
     * Below API 33 there is no runtime POST_NOTIFICATIONS permission, so it counts as granted.
     */
    private fun granted(context: Context): Boolean = Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * True once the app has shown the POST_NOTIFICATIONS request at least once.
     * Distinguishes "never asked" from "denied".
     */
    fun asked(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ASKED, false)

    /** Records that the permission prompt has been shown. */
    fun markAsked(context: Context) {
        // The edit is applied asynchronously, but SharedPreferences updates memory at once, so a
        // following asked() in this process already sees true.
        prefs(context).edit { putBoolean(KEY_ASKED, true) }
    }

    /**
     * Opens this app's system notification settings; falls back to the app details screen.
     * Never throws.
     */
    fun openSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If the notification settings screen cannot be opened, the app details screen is tried;
        // if that fails too, the failure is swallowed and nothing opens.
        if (runCatching { context.startActivity(intent) }.isFailure) {
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", context.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }

    // endregion

    /**
     * Stores the latest posting note and its time for Settings → Notifications.
     */
    fun note(
        context: Context,
        line: String,
    ) {
        // Only one note is kept: each call overwrites the previous text and time together in a
        // single edit, so they stay paired.
        prefs(context).edit {
            putString(KEY_NOTE, line)
            putLong(KEY_NOTE_AT, System.currentTimeMillis())
        }
    }

    /** Text and capture time of the most recent note, or null if none was recorded. */
    fun lastNote(context: Context): Pair<String, Long>? {
        val text = prefs(context).getString(KEY_NOTE, null) ?: return null
        // A text stored without a time reports 0.
        return text to prefs(context).getLong(KEY_NOTE_AT, 0L)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Tapping any of our notifications opens the app. */
    private fun openApp(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
