/*
 * Asks for the notification permission used by trial reminders, on Android 13 and later only. It
 * first suspends until onboarding, terms, reader eligibility and the reminder setting all hold. It
 * then waits for a quiet screen and passes a fresh set of facts to TrialReminderPermission.asks.
 * When that returns true, the ask is recorded before the system dialog opens.
 */
package com.bradania.zotero

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.core.app.NotificationManagerCompat
import com.bradania.zotero.billing.TrialReminderPermission
import com.bradania.zotero.billing.TrialReminderScheduler
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.sync.TransferNotifications
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.flow.first

internal suspend fun requestTrialReminderPermission(
    activity: MainActivity,
    reminderPermission: ManagedActivityResultLauncher<String, Boolean>,
    whatsNewThisLaunch: MutableState<Boolean>,
) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older versions
    // return at once.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    // Wait until the reminder preconditions all hold.
    snapshotFlow {
        // first { it } suspends until this combined value is true; snapshotFlow only re-checks it
        // after a snapshot state read here changes.
        AppPrefs.onboardingDone && AppPrefs.termsAccepted &&
            TrialReminderScheduler.forThisReader && AppPrefs.trialReminders
    }.first { it }
    // Let the screen settle, then check every condition again.
    awaitQuietScreen(2000L)

    // Facts repeats the four preconditions because they may have changed during the wait. It adds
    // whether notifications are already enabled, whether either scheduler has asked before, the
    // what's-new flag and whether the screen is free.
    val decision = TrialReminderPermission.asks(
        TrialReminderPermission.Facts(
            Build.VERSION.SDK_INT,
            AppPrefs.onboardingDone,
            AppPrefs.termsAccepted,
            TrialReminderScheduler.forThisReader,
            AppPrefs.trialReminders,
            NotificationManagerCompat.from(activity.applicationContext)
                .areNotificationsEnabled(),
            TrialReminderScheduler.permissionAsked(activity.applicationContext) ||
                TransferNotifications.asked(activity.applicationContext),
            whatsNewThisLaunch.value,
            !screenTaken() && !HintCenter.env().userBusy,
            BradaniaEdition.current.remindsByReadingPlan,
        )
    )
    if (!decision) return
    // The ask is stored before launch, so it counts as made even if no result comes back.
    TrialReminderScheduler.markPermissionAsked(activity.applicationContext)
    TrialReminderPermission.putThisLaunch = true
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        reminderPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
