/*
 * Builds the Compose screens for translation settings. TranslationSection stacks an optional
 * own-key link, the on-device model block, target-language settings, a prefetch toggle and host
 * settings. TranslationModelSection reads the state of the shared model download and shows one
 * branch per state, with buttons that start, cancel, resume or remove it. Once the model is
 * installed, the speed rows read TranslationSpeed and TranslationTiers to show a notice, a speed
 * summary and a re-measure button. TranslationSettingsDialog hosts the whole section in a sized
 * dialog and can swap in the AI settings page without leaving the dialog.
 */
package com.bradania.zotero.settings

import android.content.Context
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.zotero.R
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.reading.ReadingTranslationGate
import com.bradania.zotero.translation.TranslationEngineGuard
import com.bradania.zotero.translation.TranslationModelDownload
import com.bradania.zotero.translation.TranslationModelDownload.Reason
import com.bradania.zotero.translation.TranslationModelDownload.State
import com.bradania.zotero.translation.TranslationModelEvents
import com.bradania.zotero.translation.TranslationModelStore
import com.bradania.zotero.translation.TranslationOffload
import com.bradania.zotero.translation.TranslationSpeed
import com.bradania.zotero.translation.TranslationTier
import com.bradania.zotero.translation.TranslationTiers
import com.bradania.zotero.translation.shared
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.HorizontalDivider as AppDivider

/**
 * Shared by the settings screen and the reading-mode dialog. The first three parameters are only
 * passed on to the model section, and onOpenAISettings only decides whether the own-key link row
 * appears.
 */
@Suppress("LongMethod")
@Composable
fun TranslationSection(
    fromReadingMode: Boolean = false,
    paper: OpenPaper? = null,
    onTurnedOn: (() -> Unit)? = null,
    onOpenAISettings: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Keyed on Unit, so the speed data is refreshed once each time the section enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { TranslationSpeed.refresh(context) }
    // Both conditions must hold. A caller that passes no callback never shows the link, even when
    // an own key is offered.
    if (onOpenAISettings != null && OwnKey.live?.isOffered == true) {
        AISettingsLinkRow(onOpenAISettings)
        AppDivider(Modifier.padding(vertical = 8.dp))
    }
    TranslationModelSection(fromReadingMode, paper, onTurnedOn)
    AppDivider(Modifier.padding(vertical = 8.dp))
    TranslationTargetSettings()
    // Greyed rather than hidden on the slow tier.
    val slow = TranslationTiers.current == TranslationTier.ON_SCREEN
    Text(
        stringResource(R.string.settings_translation_prefetch_title),
        Modifier.padding(top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
    )
    // The subtitle appears only on the ON_SCREEN tier, and the switch is disabled there while
    // still showing the stored preference. Flipping it writes the new value straight to AppPrefs.
    ToggleRow(
        stringResource(R.string.settings_translation_prefetch_open),
        if (slow) stringResource(R.string.settings_translation_speed_slow) else null,
        ReadingTranslationGate.prefetchesOpenDocument(),
        enabled = !slow,
    ) { AppPrefs.updateTranslationPrefetchOpenDocument(it) }
    TranslationNote(stringResource(R.string.settings_translation_prefetch_conditions))
    AppDivider(Modifier.padding(vertical = 8.dp))
    TranslationHostSettings()
    RemoteTranslationAwaySettings()
}

/**
 * Chooses what to render from the device memory check and the current download state. The removal
 * confirmation is the only state kept locally.
 */
@Suppress("CyclomaticComplexMethod", "LongMethod")
@Composable
fun TranslationModelSection(
    fromReadingMode: Boolean,
    paper: OpenPaper?,
    onTurnedOn: (() -> Unit)?,
) {
    val context = LocalContext.current
    // remember keeps the same shared download object across recompositions, so the LaunchedEffect
    // keyed on it runs refresh once for that object.
    val downloads = remember { TranslationModelDownload.shared(context) }
    LaunchedEffect(downloads) { downloads.refresh() }
    val state = downloads.state
    // Plain remember, not rememberSaveable, so an open removal prompt is not restored after the
    // activity is recreated.
    var confirmRemove by remember { mutableStateOf(false) }

    // The memory check wins over every download state except Installed. An already installed model
    // still gets its normal controls on a low-memory device.
    if (!TranslationModelStore.deviceHasMemory(context) && state !is State.Installed) {
        // With an active own key translation does not depend on the on-device model, so say which tier applies.
        val ownKey = TranslationOffload.ownKey
        // With an active own key, one error-coloured note is shown. Otherwise two neutral notes
        // explain the device limit.
        if (ownKey != null && ownKey.isActive) {
            TranslationNote(stringResource(R.string.settings_translation_device_unsupported), error = true)
        } else {
            TranslationNote(stringResource(R.string.reader_translation_device_note))
            TranslationNote(stringResource(R.string.reader_translation_device_note_detail))
        }
    } else when (state) {
        is State.Absent -> {
            Button(onClick = downloads::start) {
                Text(
                    stringResource(
                        R.string.settings_translation_download,
                        context.translationSize(downloads.model.approximateBytes),
                    ),
                )
            }
            TranslationNote(stringResource(R.string.settings_translation_download_wifi))
            TranslationNote(stringResource(R.string.settings_translation_footer_local))
        }
        is State.Downloading -> {
            // Done and total bytes feed both the bar and the "x of y" text.
            TranslationProgress(state.done, state.total)
            TranslationNote(
                stringResource(
                    R.string.settings_translation_downloading,
                    context.translationSize(state.done),
                    context.translationSize(state.total),
                ),
            )
            OutlinedButton(onClick = downloads::cancel, content = `ComposableSingletons$TranslationSettingsKt`.settingsTranslationDownloadCancelLabel)
        }
        is State.Paused -> {
            TranslationProgress(state.done, state.total)
            // Resuming calls the same start as a fresh download. The Paused state itself does not
            // say where it picks up.
            Button(onClick = downloads::start, content = `ComposableSingletons$TranslationSettingsKt`.settingsTranslationDownloadResumeLabel)
        }
        is State.Verifying -> {
            TranslationProgress(state.done, state.total)
            TranslationNote(stringResource(R.string.settings_translation_verifying))
        }
        is State.Failed -> {
            TranslationNote(translationFailure(state), error = true)
            // For example, a NETWORK failure after 10 MB shows the resume label. A CORRUPT
            // failure, or any failure with 0 bytes done, shows the full download label with the
            // size. Both labels call start.
            val resumable = state.reason != Reason.CORRUPT && state.done > 0
            Button(onClick = downloads::start) {
                Text(
                    if (resumable) {
                        stringResource(R.string.settings_translation_download_resume)
                    } else {
                        stringResource(
                            R.string.settings_translation_download,
                            context.translationSize(downloads.model.approximateBytes),
                        )
                    },
                )
            }
        }
        is State.Installed -> {
            TranslationNote(stringResource(R.string.settings_translation_installed))
            TranslationSpeedRows()
            // Offered only from reading mode. onTurnedOn runs only when the toggle reports ON,
            // which lets the dialog close after turning translation on.
            if (fromReadingMode) {
                Button(
                    onClick = {
                        if (ReadingTranslationGate.toggle(context, false, paper)
                            == ReadingTranslationGate.Toggle.ON
                        ) {
                            onTurnedOn?.invoke()
                        }
                    },
                    content = `ComposableSingletons$TranslationSettingsKt`.settingsTranslationTurnOnLabel,
                )
            }
            // This button does not remove anything directly. It opens the confirmation, and it
            // stays disabled while a removal is in progress.
            OutlinedButton(onClick = { confirmRemove = true }, enabled = !downloads.removing, content = `ComposableSingletons$TranslationSettingsKt`.settingsTranslationRemoveLabel)
        }
    }
    // Shown below every branch, including the low-memory notes.
    LinkRow(
        stringResource(R.string.settings_translation_license),
        "https://dl.vendor.example/models/translation/LICENSE",
    )
    // Confirming first hides the dialog and then starts the removal in the background. The
    // callback refreshes the speed data once removal finishes.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRemove = false
                        downloads.removeAsync { TranslationSpeed.refresh(context) }
                    },
                    content = `ComposableSingletons$TranslationSettingsKt`.settingsTranslationRemoveConfirmLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }, content = `ComposableSingletons$TranslationSettingsKt`.actionCancelLabel)
            },
            text = `ComposableSingletons$TranslationSettingsKt`.settingsTranslationRemoveBodyText,
        )
    }
}

/** Speed notice, summary and re-measure rows, shown once the model is installed. */
@Composable
private fun TranslationSpeedRows() {
    val context = LocalContext.current
    // noticeKey may return null, in which case there is no notice. Every notice except the
    // measuring one is shown in the error colour. Retry appears only for the engine-stopped and
    // measure-failed keys: it resets the engine guard, then measures again with retryAll.
    TranslationSpeed.noticeKey()?.let { notice ->
        TranslationNote(
            stringResource(notice.translationNoticeRes()),
            error = notice != NOTICE_MEASURING,
        )
        if (notice == NOTICE_ENGINE_STOPPED || notice == NOTICE_MEASURE_FAILED) {
            TextButton(
                onClick = {
                    TranslationEngineGuard.retry()
                    TranslationSpeed.startMeasuring(context, retryAll = true)
                },
                content = `ComposableSingletons$TranslationSettingsKt`.settingsTranslationEngineRetryLabel,
            )
        }
    }
    // FULL maps to the fast text and ON_SCREEN to the slow text. UNSUPPORTED maps to the too-slow
    // text unless its reason is MEMORY or ENGINE_STOPPED. A null result, including UNMEASURED,
    // returns early, so the re-measure button only appears alongside a summary.
    val summary =
        when (TranslationTiers.current) {
            TranslationTier.FULL -> R.string.settings_translation_speed_fast
            TranslationTier.ON_SCREEN -> R.string.settings_translation_speed_slow

            TranslationTier.UNSUPPORTED ->
                if (TranslationTiers.reason in EXPLAINED_BY_THE_ENGINE) {
                    null
                } else {
                    R.string.settings_translation_speed_too_slow
                }

            TranslationTier.UNMEASURED -> null
        } ?: return
    // Only the UNSUPPORTED summary uses the error colour.
    TranslationNote(
        stringResource(summary),
        error = TranslationTiers.current == TranslationTier.UNSUPPORTED,
    )
    // Re-runs the speed measurement.
    TextButton(onClick = { TranslationModelEvents.remeasure() }, content = `ComposableSingletons$TranslationSettingsKt`.settingsTranslationRetestLabel)
}

/**
 * Keys compared against the value of TranslationSpeed.noticeKey().
 */
private const val NOTICE_MEASURING = "settings.translation.speed.measuring"
private const val NOTICE_ENGINE_STOPPED = "settings.translation.engine.stopped"
private const val NOTICE_MEASURE_FAILED = "settings.translation.speed.failed"

/** Reasons already explained by the notice above, so no summary line repeats them. */
private val EXPLAINED_BY_THE_ENGINE = setOf(TranslationTiers.Reason.MEMORY, TranslationTiers.Reason.ENGINE_STOPPED)

/**
 * Any key not matched here, NOTICE_MEASURING included, falls back to the measuring text.
 */
private fun String.translationNoticeRes(): Int =
    when (this) {
        NOTICE_ENGINE_STOPPED -> R.string.settings_translation_engine_stopped
        NOTICE_MEASURE_FAILED -> R.string.settings_translation_speed_failed
        "settings.translation.unsupported.memory" -> R.string.settings_translation_unsupported_memory
        else -> R.string.settings_translation_speed_measuring
    }

/**
 * A NETWORK failure with a positive HTTP status, such as 404, shows that status. Without one it
 * shares the generic message with DISK. SPACE reports both the needed and the available size.
 */
@Composable
private fun translationFailure(state: State.Failed): String {
    val context = LocalContext.current
    return when (state.reason) {
        Reason.NETWORK ->
            if (state.httpStatus > 0) {
                stringResource(R.string.settings_translation_error_http, state.httpStatus)
            } else {
                stringResource(R.string.settings_translation_download_failed)
            }
        Reason.CORRUPT -> stringResource(R.string.settings_translation_download_corrupt)
        Reason.SPACE ->
            stringResource(
                R.string.settings_translation_error_space,
                context.translationSize(state.needed),
                context.translationSize(state.available),
            )
        Reason.DISK -> stringResource(R.string.settings_translation_download_failed)
    }
}

/**
 * Bytes are converted to a 0–1 fraction for the bar.
 */
@Composable
private fun TranslationProgress(
    done: Long,
    total: Long,
) {
    // A zero or negative total gives an empty bar instead of dividing by zero. Overshoot is
    // clamped, so done 150 of total 100 shows a full bar.
    LinearProgressIndicator(
        progress = {
            if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
        },
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
    )
}

/**
 * Small body text, in the error colour when error is true and in the muted surface colour
 * otherwise.
 */
@Composable
private fun TranslationNote(
    text: String,
    error: Boolean = false,
) {
    Text(
        text,
        Modifier.padding(top = 4.dp, bottom = 4.dp),
        color =
            if (error) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Formats a byte count as a short human-readable size. If the platform formatter throws, it falls
 * back to the raw count, for example "2048 B".
 */
private fun Context.translationSize(bytes: Long): String =
    runCatching { Formatter.formatShortFileSize(this, bytes) }.getOrElse { "$bytes B" }

/** Confirmation shown before a translation is redone. */
@Composable
fun TranslationRedoConfirmDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside the dialog and pressing Cancel both call onDismiss. The caller decides when
    // to stop showing the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, content = `ComposableSingletons$TranslationSettingsKt`.readerTranslationRedoConfirmLabel)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = `ComposableSingletons$TranslationSettingsKt`.actionCancelLabel)
        },
        text = `ComposableSingletons$TranslationSettingsKt`.readerTranslationRedoConfirmBodyText,
    )
}

/** Models, target language and translation host settings in a dialog. */
@Composable
fun TranslationSettingsDialog(
    paper: OpenPaper?,
    onDismiss: () -> Unit,
) {
    // The own-key link opens the AI settings inside this dialog; back returns to translation.
    var showAISettings by rememberSaveable { mutableStateOf(false) }
    // With the platform default width turned off, the Surface sets the size: 92% of the width up
    // to 640 dp, and 90% of the height up to 700 dp.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Enabled only while the AI page is shown, so back returns to translation. On the
        // translation page, back reaches the dialog's own dismiss and calls onDismiss.
        BackHandler(enabled = showAISettings) { showAISettings = false }
        Surface(
            modifier =
                Modifier
                    .widthIn(max = 640.dp)
                    .fillMaxWidth(0.92f)
                    .heightIn(max = 700.dp)
                    .fillMaxHeight(0.9f),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 2.dp,
        ) {
            Column {
                // weight(1f) gives the scrolling content all the height left over, which keeps the
                // Close row pinned at the bottom.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                ) {
                    if (showAISettings) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconButton(
                                onClick = { showAISettings = false },
                                modifier = Modifier.padding(end = 4.dp),
                                content = `ComposableSingletons$TranslationSettingsKt`.actionBackIcon,
                            )
                            Text(
                                stringResource(R.string.settings_category_ai),
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // Receives the same paper and onDismiss as the translation page.
                        AISettings(true, paper, onDismiss)
                    } else {
                        Text(
                            stringResource(R.string.settings_category_translation),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // With fromReadingMode true, the turn-on button is shown, and a successful
                        // turn-on closes the dialog through onDismiss.
                        TranslationSection(
                            fromReadingMode = true,
                            paper = paper,
                            onTurnedOn = onDismiss,
                            onOpenAISettings = { showAISettings = true },
                        )
                    }
                }
                AppDivider()
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Closes the dialog from either page.
                    TextButton(onClick = onDismiss, content = `ComposableSingletons$TranslationSettingsKt`.settingsCloseLabel)
                }
            }
        }
    }
}
