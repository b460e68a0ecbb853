/*
 * Shows the app-update prompt that checker.decision calls for, as either a blocking dialog for a
 * required update or a dismissible one for a recommended update. Each prompt uses the in-app
 * download card when AppUpdate.download returns a download, and otherwise a plain card whose
 * Update button opens the update URL. The in-app card builds its text, progress bar and buttons
 * from the download's current state. It re-reads the install permission whenever the screen
 * resumes. User choices are reported through Analytics with the prompt's level and the action
 * taken, and recommended prompts are closed through checker.dismissRecommendation.
 */
package com.bradania.zotero.update

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.layout.RowScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics
import java.util.Locale

/**
 * A REQUIRED decision shows only the blocking dialog and returns early. Every other kind goes on
 * to the recommendation check, so the two dialogs are never composed together.
 */
@Composable
fun AppUpdateGate(checker: AppUpdateChecker) {
    val context = LocalContext.current
    val decision = checker.decision
    // Null means no in-app download; the cards then open the update URL instead.
    val download = AppUpdate.download(context, decision.target)

    if (decision.kind == AppUpdatePolicy.Kind.REQUIRED) {
        val title = stringResource(R.string.update_required_title)
        // Message for the device locale, or the built-in text.
        val locale = Locale.getDefault().toLanguageTag()
        val body = checker.messageFor(locale) ?: stringResource(R.string.update_required_body)
        // Non-dismissible: the only way out is to update.
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            ),
        ) {
            // The required card gets later = null, so it has no Later button and the user can only
            // act on the download itself.
            if (download != null) {
                InAppUpdateCard(
                    title = title,
                    body = body,
                    download = download,
                    level = Analytics.UpdateLevel.REQUIRED,
                    later = null,
                    modifier = Modifier.padding(24.dp),
                )
            } else {
                // With no in-app download there is a single button, which logs UPDATE at the
                // REQUIRED level and opens decision.url. The empty onDismissRequest keeps the
                // dialog on screen afterwards.
                UpdateCard(title, body, Modifier.padding(24.dp)) {
                    Button(onClick = {
                        Analytics.updatePrompted(Analytics.UpdateLevel.REQUIRED, Analytics.UpdateAction.UPDATE)
                        AppUpdate.open(context, decision.url)
                    }) { Text(stringResource(R.string.update_action_update)) }
                }
            }
        }
        return
    }

    // pendingRecommendation is also given the download, so whether the prompt shows can depend on
    // it. A null result means no dialog is composed this time.
    val recommendation = AppUpdate.pendingRecommendation(checker, download) ?: return
    // A finished download is only marked dismissed, not discarded.
    val dismiss: () -> Unit = {
        if (download?.state is ApkUpdateDownload.State.Ready) download.readyDismissed = true
        checker.dismissRecommendation()
    }
    // A back press or outside tap is reported as DISMISSED, while the Later button reports LATER;
    // both then run the same dismiss logic.
    Dialog(onDismissRequest = {
        answer(Analytics.UpdateAction.DISMISSED)
        dismiss()
    }) {
        val title = stringResource(R.string.update_available_title)
        // orEmpty lets the format string still be filled when the recommendation has no target
        // version.
        val body = stringResource(R.string.update_available_body, recommendation.target.orEmpty())
        if (download != null) {
            InAppUpdateCard(
                title = title,
                body = body,
                download = download,
                level = Analytics.UpdateLevel.RECOMMENDED,
                later = { answer(Analytics.UpdateAction.LATER); dismiss() },
            )
        } else {
            // This branch runs only when download is null, so it calls
            // checker.dismissRecommendation directly, as there is no ready download to mark.
            // Update dismisses the recommendation before opening recommendation.url.
            UpdateCard(title, body) {
                TextButton(onClick = {
                    answer(Analytics.UpdateAction.LATER)
                    checker.dismissRecommendation()
                }) { Text(stringResource(R.string.update_action_later)) }
                Button(onClick = {
                    answer(Analytics.UpdateAction.UPDATE)
                    checker.dismissRecommendation()
                    AppUpdate.open(context, recommendation.url)
                }) { Text(stringResource(R.string.update_action_update)) }
            }
        }
    }
}

/** The plain update card: title, body, and whatever actions the caller lays out. */
@Composable
private fun UpdateCard(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit,
) {
    // The card is capped at 480dp wide; the required dialog turns off the platform default width,
    // so this cap and the 24dp padding set its size.
    Surface(
        modifier = modifier.widthIn(max = 480.dp),
        shape = MaterialTheme.shapes.extraLarge,
        tonalElevation = 2.dp,
    ) {
        Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = title, style = MaterialTheme.typography.titleLarge)
            Text(text = body, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 12.dp))
            Row(modifier = Modifier.fillMaxWidth().padding(top = 20.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The weighted Spacer takes the free width and pushes the action buttons to the
                // end of the row.
                Spacer(Modifier.weight(1f))
                actions()
            }
        }
    }
}

/**
 * The card that downloads and installs the update inside the app. It shows how far along the
 * download is and which steps the user has left: approving installs, installing.
 */
@Composable
private fun InAppUpdateCard(
    title: String,
    body: String,
    download: ApkUpdateDownload,
    level: Analytics.UpdateLevel,
    later: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The card is built from this one state value: the body text, whether a progress bar shows and
    // which buttons appear.
    val context = LocalContext.current
    val state = download.state

    // Re-read on resume, since the user may have just allowed installs in Settings.
    var canInstall by remember { mutableStateOf(ApkUpdateInstaller.canInstall(context)) }
    val lifecycle = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, the effect registers a fresh observer if the owner changes.
    // onDispose removes it, so it does not outlive the card.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) canInstall = ApkUpdateInstaller.canInstall(context)
        }
        lifecycle.lifecycle.addObserver(observer)
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }

    // Ready adds the allow-installs hint after a blank line while installs are not permitted.
    // Failed replaces the caller's body with a reason-specific message, and every other state
    // keeps the caller's body.
    val bodyText = when {
        state is ApkUpdateDownload.State.Ready ->
            stringResource(R.string.update_ready_body, download.version) +
                if (canInstall) "" else "\n\n" + stringResource(R.string.update_allow_install_body)
        state is ApkUpdateDownload.State.Failed -> when (state.reason) {
            ApkUpdateDownload.Reason.NETWORK -> stringResource(R.string.update_failed_network)
            // This shows the shortfall: with 120 MB needed and 80 MB available it reads 40 MB. If
            // available exceeds needed, coerceAtLeast turns the negative difference into 0 B.
            ApkUpdateDownload.Reason.SPACE -> stringResource(
                R.string.update_failed_space,
                Formatter.formatShortFileSize(context, (state.needed - state.available).coerceAtLeast(0L)),
            )
            ApkUpdateDownload.Reason.CORRUPT -> stringResource(R.string.update_failed_corrupt)
            ApkUpdateDownload.Reason.DISK -> stringResource(R.string.update_failed_disk)
        }
        else -> body
    }
    // This pairs a bar fraction with a label. Idle, Ready and Failed give null, which hides both
    // the bar and the label.
    val progress = when (state) {
        is ApkUpdateDownload.State.Downloading ->
            fraction(state.done, state.total) to stringResource(
                R.string.update_download_progress,
                Formatter.formatShortFileSize(context, state.done),
                Formatter.formatShortFileSize(context, state.total),
                Formatter.formatShortFileSize(context, state.bytesPerSecond),
            )
        is ApkUpdateDownload.State.Paused ->
            fraction(state.done, state.total) to stringResource(
                R.string.update_download_paused,
                Formatter.formatShortFileSize(context, state.done),
                Formatter.formatShortFileSize(context, state.total),
            )
        is ApkUpdateDownload.State.Verifying -> fraction(state.done, state.total) to stringResource(R.string.update_verifying)
        else -> null
    }

    Surface(
        modifier = modifier.widthIn(max = 480.dp),
        shape = MaterialTheme.shapes.extraLarge,
        tonalElevation = 2.dp,
    ) {
        Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = title, style = MaterialTheme.typography.titleLarge)
            Text(text = bodyText, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 12.dp))
            if (progress != null) {
                val (fraction, label) = progress
                // The fraction is null when the total is not positive, so the bar becomes
                // indeterminate instead of showing a made-up ratio.
                if (fraction != null) {
                    LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth().padding(top = 16.dp))
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 16.dp))
                }
                Text(text = label, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
            }
            Row(modifier = Modifier.fillMaxWidth().padding(top = 20.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Spacer(Modifier.weight(1f))
                if (later != null) {
                    TextButton(onClick = later) { Text(stringResource(R.string.update_action_later)) }
                }
                // Idle logs UPDATE at the card's level before starting. Paused (Resume) and Failed
                // (Retry) both call download.start again. Downloading offers only Cancel, and
                // Verifying shows no button.
                when (state) {
                    ApkUpdateDownload.State.Idle -> Button(onClick = {
                        Analytics.updatePrompted(level, Analytics.UpdateAction.UPDATE)
                        download.start()
                    }) { Text(stringResource(R.string.update_action_update)) }
                    is ApkUpdateDownload.State.Downloading ->
                        Button(onClick = download::cancel) { Text(stringResource(R.string.update_action_cancel)) }
                    is ApkUpdateDownload.State.Paused ->
                        Button(onClick = download::start) { Text(stringResource(R.string.update_action_resume)) }
                    is ApkUpdateDownload.State.Verifying -> {} // almost done; nothing to press yet
                    is ApkUpdateDownload.State.Ready -> if (canInstall) {
                        // This installs the file carried by the Ready state, so the install step
                        // needs no second lookup.
                        Button(onClick = { ApkUpdateInstaller.install(context, state.file) }) {
                            Text(stringResource(R.string.update_action_install))
                        }
                    } else {
                        // After the user grants the permission and comes back, the ON_RESUME
                        // observer refreshes canInstall and this button turns into Install.
                        Button(onClick = { ApkUpdateInstaller.openPermission(context) }) {
                            Text(stringResource(R.string.update_action_allow))
                        }
                    }
                    is ApkUpdateDownload.State.Failed -> {
                        // A failed download offers the link as a fallback next to Retry, passing
                        // no URL of its own.
                        TextButton(onClick = { AppUpdate.open(context, null) }) {
                            Text(stringResource(R.string.update_action_link))
                        }
                        Button(onClick = download::start) { Text(stringResource(R.string.update_action_retry)) }
                    }
                }
            }
        }
    }
}

/** Reports how the user answered the recommended-update prompt. */
private fun answer(action: Analytics.UpdateAction) =
    Analytics.updatePrompted(Analytics.UpdateLevel.RECOMMENDED, action)

/**
 * Clamps done/total to 0..1, so done 30 of total 120 gives 0.25 and done past total gives 1. A
 * total of 0 or below gives null, which shows the indeterminate bar.
 */
private fun fraction(done: Long, total: Long): Float? =
    if (total > 0) (done.toDouble() / total).toFloat().coerceIn(0f, 1f) else null
