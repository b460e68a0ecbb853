package com.bradania.zotero.billing

import android.Manifest
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.AppState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

// Side effects of the paywall funnel.

/** Pause between the paywall closing after a trial start and the notification permission ask. */
private const val TRIAL_START_PERMISSION_DELAY_MILLIS = 1000L

/** Asks for the notification permission right after a trial starts, once the paywall has closed.
 *  Only a live trial-available → trial-active transition triggers it; no-op below API 33. */
@Composable
fun TrialStartPermissionEffect() {
    val context = LocalContext.current.applicationContext
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        Analytics.notificationPermission(
            Analytics.NotificationAsk.TRIAL_START,
            Analytics.PermissionAnswer.of(it),
        )
        // Re-plan the trial reminder now that the answer is known.
        TrialDayReminder.refresh(context, BillingStore.entitlements)
    }
    LaunchedEffect(Unit) {
        // Before 33 there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return@LaunchedEffect
        // Seeded with the current state, so a trial already active when this starts is not treated
        // as a new start.
        var previous = BillingStore.entitlements.state
        snapshotFlow { BillingStore.entitlements.state }
            .collect { state ->
                val started =
                    previous == Entitlements.State.TrialAvailable && state is Entitlements.State.TrialActive
                // Updated before the early return, so every emitted state becomes the baseline for
                // the next comparison.
                previous = state
                if (!started) return@collect
                // Wait until the paywall is no longer shown.
                snapshotFlow { Paywall.context == null }.first { it }
                delay(TRIAL_START_PERMISSION_DELAY_MILLIS)
                val reminders = TrialReminderPermission.asksAtTrialStart(
                    Build.VERSION.SDK_INT,
                    NotificationManagerCompat.from(context).areNotificationsEnabled(),
                    TrialReminderScheduler.askedAtTrialStart(context),
                    BradaniaEdition.current.remindsByReadingPlan,
                )
                if (!reminders) return@collect
                // Marked before the launch, not in the result callback, so the mark does not
                // depend on an answer arriving.
                TrialReminderScheduler.markAskedAtTrialStart(context)
                // Repeats the earlier version check so the API 33 permission constant is used
                // inside a guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
    }
}

/** Requests the Play review prompt for a pending trigger when nothing is in front and nothing else
 *  blocks it, after a short pause, and only while the app is still in the foreground. */
@Composable
fun ReviewPromptEffect(
    activity: ComponentActivity,
    front: Any?,
    otherwiseBlocked: Boolean,
) {
    val pending = ReviewPrompt.pending
    // A change to pending or front cancels the wait and restarts it; otherwiseBlocked is only read
    // when the effect starts.
    LaunchedEffect(pending, front) {
        if (pending == null || front != null || otherwiseBlocked) return@LaunchedEffect
        delay(3000)
        // The app may have left the foreground during the delay.
        if (!AppState.isForeground()) return@LaunchedEffect
        ReviewPrompt.request(activity)
    }
}
