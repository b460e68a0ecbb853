/*
 * Renders the transfer-notification setting as a row whose shape follows the permission status
 * reported by TransferNotifications, followed by a footer, a last-attempt diagnostic line and, in
 * debug builds only, a test row. Status and last attempt live in remembered state that is read on
 * first composition and re-read on each resume and after the permission dialog returns, so the
 * branches recompose to match. The NOT_ASKED button records the ask before requesting the
 * permission. The DENIED button leaves for system settings, and the resume refresh picks up any
 * change made there.
 */
package com.bradania.zotero.settings

import android.os.Build
import android.text.format.DateFormat
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.bradania.zotero.R
import com.bradania.zotero.sync.TransferNotifications
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Settings row for the POST_NOTIFICATIONS permission, followed by a footer
 * and the most recent notification attempt.
 *
 * States:
 *  - [TransferNotifications.Status.NOT_ASKED] : button that requests the permission
 *  - [TransferNotifications.Status.ALLOWED]   : plain status row
 *  - [TransferNotifications.Status.DENIED]    : button that opens the system settings
 */
@Composable
fun TransferNotificationSettingsSection() {
    val context = LocalContext.current
    // Seeds the state once per composition. Without the resume effect and launcher callback below,
    // this value would go stale after the user changed the permission elsewhere.
    val status = remember {
        mutableStateOf(TransferNotifications.status(context))
    }
    val lastAttempt = remember {
        mutableStateOf(TransferNotifications.lastNote(context))
    }
    // Refresh on resume so returning from a system Settings round
    // trip updates the row.
    LifecycleResumeEffect(context) {
        status.value = TransferNotifications.status(context)
        lastAttempt.value = TransferNotifications.lastNote(context)
        // The resume effect has to end with an onPauseOrDispose block. It is empty because the
        // refresh leaves nothing to undo on pause.
        onPauseOrDispose { }
    }
    // The callback ignores the granted flag the contract delivers. Instead it re-reads both status
    // and last attempt from TransferNotifications, so the row always reflects that object's view
    // rather than the dialog's raw result.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) {
        status.value = TransferNotifications.status(context)
        lastAttempt.value = TransferNotifications.lastNote(context)
    }
    val label = stringResource(R.string.settings_download_notify)
    // The subtitle is resolved for every status, including ALLOWED, which shows it under the label
    // in a plain row with no button.
    val subtitle = when (status.value) {
        TransferNotifications.Status.ALLOWED -> {
            stringResource(R.string.settings_download_notify_status_allowed)
        }

        TransferNotifications.Status.DENIED -> {
            stringResource(R.string.settings_download_notify_status_denied)
        }

        TransferNotifications.Status.NOT_ASKED -> {
            stringResource(R.string.settings_download_notify_status_not_asked)
        }
    }
    when (status.value) {
        TransferNotifications.Status.ALLOWED -> {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) makes the text column take the row's remaining width.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        TransferNotifications.Status.NOT_ASKED -> {
            val buttonLabel = stringResource(R.string.settings_download_notify_allow)
            // markAsked runs before the launch, so the ask is already recorded by the time the
            // launcher callback re-reads the status.
            ActionRow(
                title = label,
                description = subtitle,
                action = buttonLabel,
                onClick = {
                    TransferNotifications.markAsked(context)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // POST_NOTIFICATIONS is requested only on API 33 (TIRAMISU) and above. On
                        // older versions the click only records the ask, and the launcher callback
                        // never fires.
                        launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                    }
                },
            )
        }

        TransferNotifications.Status.DENIED -> {
            val buttonLabel = stringResource(R.string.settings_download_notify_open_settings)
            // openSettings returns no result to this composable. The new status shows up through
            // the resume effect once the user comes back.
            ActionRow(
                title = label,
                description = subtitle,
                action = buttonLabel,
                onClick = { TransferNotifications.openSettings(context) },
            )
        }
    }
    Text(
        text = stringResource(R.string.settings_download_notify_footer),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 6.dp),
    )

    // Diagnostic line: the most recent notification attempt and its
    // recorded result, stamped with the device's date and time format.
    val diag = lastAttempt.value
    // With no recorded attempt, lastNote gives null and the whole diagnostic line is omitted.
    if (diag != null) {
        // The pair splits into the recorded result text and its timestamp. The timestamp is
        // formatted twice, once as a date and once as a time, and the two parts are joined with a
        // single space.
        val (note, at) = diag
        Text(
            text = stringResource(
                R.string.settings_download_notify_last_attempt,
                DateFormat.getDateFormat(context).format(at) + " " +
                    DateFormat.getTimeFormat(context).format(at),
                note,
            ),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.padding(top = 4.dp),
        )
    }

    // Debug builds get a row that posts a test completion notification
    // five seconds after the click.
    if (com.bradania.zotero.BuildConfig.DEBUG) {
        // This scope is cancelled when the section leaves composition. If the user navigates away
        // before the five-second delay ends, the test notification is never posted.
        val scope = androidx.compose.runtime.rememberCoroutineScope()
        ActionRow(
            title = stringResource(R.string.settings_download_notify_test),
            description = stringResource(R.string.settings_download_notify_test_hint),
            action = stringResource(R.string.settings_download_notify_test_button),
            onClick = {
                scope.launch {
                    delay(5_000L)
                    // The application context is used both for posting and for the title and body
                    // lookups. The body formats the bulk-download-done string with a count of 1,
                    // and the post reports a successful DOWNLOAD.
                    val appContext = context.applicationContext
                    TransferNotifications.postCompletion(
                        context = appContext,
                        kind = TransferNotifications.Kind.DOWNLOAD,
                        succeeded = true,
                        title = appContext.getString(R.string.notif_download_done_title),
                        body = appContext.getString(R.string.library_bulk_download_done, 1),
                    )
                }
            },
        )
    }
}
