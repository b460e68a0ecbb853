/*
 * Shows a dialog that asks an AI to sort a set of notes into labelled groups, then lists each note
 * under its group with its paper and page, and can save the result as a theme. One NoteOrganizeRun
 * per note set holds the state: its phase (Ready, Running, Failed or Done) picks what the
 * scrolling list shows, and the buttons call its run, cancel and saveAsTheme methods with the
 * dialog's coroutine scope. Every way out of the dialog cancels the run first, and leaving the
 * composition cancels it too. The private and internal composables below only draw parts of the
 * list and hold no state.
 */
package com.bradania.zotero.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.zotero.R
import com.bradania.zotero.settings.TranslationModelSection
import com.bradania.zotero.ui.HorizontalDivider

// Group your notes: AI sorts them into groups, each note shown with the paper and
// page it came from. The result can be saved as a theme.
@Composable
fun NoteOrganizeDialog(
    notes: CrossPaperNotes.Notes,
    scopeName: String,
    onOpen: (OwnNote) -> Unit,
    onOpenThemes: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // The context feeds both the run and the on-device model status check below.
    val context = LocalContext.current
    // Work launched through run.run and saveAsTheme uses this scope, which Compose cancels when
    // the dialog leaves the composition.
    val scope = rememberCoroutineScope()
    // Keyed on `notes`, so a changed note set makes a fresh run.
    val run = remember(notes) { NoteOrganizeRun(context, notes) }
    // Every exit inside the dialog goes through this, so the run is cancelled before the caller's
    // onDismiss is called.
    val dismiss: () -> Unit = {
        run.cancel()
        onDismiss()
    }
    val view = LocalView.current
    // Read on each composition, so the screen-on effect below restarts each time the phase enters
    // or leaves Running.
    val running = run.phase is NoteOrganizeRun.Phase.Running
    // When running turns false, the old effect is disposed and clears keepScreenOn. The new effect
    // sets nothing, so the screen stays on only while a run is in progress.
    DisposableEffect(running) {
        if (running) view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
    // Stop an unfinished organisation when the dialog leaves the composition.
    DisposableEffect(run) { onDispose { run.cancel() } }
    // Estimated token budget, shown before the run.
    val tokens = remember(notes) { OwnKeyEstimate.organizeTokens(notes.notes) }
    // Back and outside taps also go through dismiss. Platform default width is turned off so the
    // Surface's own width rules apply.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // widthIn caps the constraint first, then fillMaxWidth takes 92% of what is left. A
        // 1000dp-wide window gives 0.92 × 640 = 588.8dp, and a 400dp window gives 368dp. Height
        // works the same way, at most 0.9 × 760 = 684dp.
        androidx.compose.material3.Surface(
            shape = MaterialTheme.shapes.large,
            tonalElevation = 2.dp,
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxWidth(0.92f)
                .heightIn(max = 760.dp)
                .fillMaxHeight(0.9f),
        ) {
            androidx.compose.foundation.layout.Column {
                // weight(1f) gives the list only the space left above the divider and button row,
                // so the Done button stays visible however long the list grows.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // This is the 16dp Spacer defined at the end of this file, not the foundation
                    // one.
                    item { Spacer() }
                    item { Summary(scopeName, notes.notes.size) }
                    // The status is checked on every composition, so the download offer appears
                    // only while the on-device model is missing.
                    if (AndroidOnDeviceAI.status(context) == OnDeviceAI.Status.NEEDS_MODEL) {
                        item { OnDeviceUnavailableNote() }
                    }
                    when (val phase = run.phase) {
                        NoteOrganizeRun.Phase.Ready -> item {
                            // Whether the run can start is up to run.canRun. The button is shown
                            // in the Ready phase either way.
                            Button(onClick = { run.run(scope) }, enabled = run.canRun) {
                                Text(stringResource(R.string.ai_organize_run))
                            }
                            OwnKeyRunNote(Modifier.padding(top = 6.dp), tokens)
                            // With fewer than three notes a footnote explains the limit. The
                            // button itself is not hidden here.
                            if (notes.notes.size < 3) {
                                Footnote(stringResource(R.string.ai_organize_too_few))
                            }
                        }
                        is NoteOrganizeRun.Phase.Running -> item {
                            Text(stringResource(R.string.ai_organize_busy), style = MaterialTheme.typography.bodyMedium)
                            // The fraction is step divided by total, with total raised to at least
                            // 1. Step 3 of 4 gives 0.75, and step 0 of total 0 gives 0 rather than
                            // a NaN from dividing by zero.
                            LinearProgressIndicator(
                                progress = { phase.progress.step.toFloat() / phase.progress.total.coerceAtLeast(1) },
                                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                            )
                            OutlinedButton(onClick = run::cancel) { Text(stringResource(R.string.ai_cancel)) }
                        }
                        is NoteOrganizeRun.Phase.Failed -> item {
                            // In the Failed phase, message is a string resource id and is resolved
                            // here.
                            Text(
                                stringResource(phase.message),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Retrying reuses the same run object and scope.
                            TextButton(onClick = { run.run(scope) }) { Text(stringResource(R.string.ai_organize_again)) }
                        }
                        // If the phase is Done but organization is null, nothing is emitted for
                        // this branch.
                        NoteOrganizeRun.Phase.Done -> run.organization?.let { organization ->
                            item {
                                // The theme name appears once saveAsTheme has stored it. Until
                                // then the save button shows instead.
                                ResultActions(
                                    savedThemeName = run.savedTheme,
                                    onSave = { run.saveAsTheme(scope, scopeName) },
                                    onAgain = { run.run(scope) },
                                    onOpenThemes = onOpenThemes?.let { open ->
                                        {
                                            // The dialog closes and cancels the run before the
                                            // themes screen is opened. A null onOpenThemes stays
                                            // null, which hides that button.
                                            dismiss()
                                            open()
                                        }
                                    },
                                )
                            }
                            // Lazy item keys must be unique. Group labels serve as keys, and both
                            // groups and unplaced notes use "note-" plus the id, so a label or
                            // note id appearing twice in one result would collide.
                            organization.groups.forEach { group ->
                                item(key = "group-${group.label}") {
                                    GroupHeading(group.label, aiMade = true)
                                }
                                items(group.notes, key = { "note-${it.id}" }) { note ->
                                    NoteRow(note) {
                                        // Opening a note closes the dialog first.
                                        dismiss()
                                        onOpen(note)
                                    }
                                }
                            }
                            // The unplaced section appears only when the AI left some notes out of
                            // every group. Its heading has no AI icon.
                            if (organization.unplaced.isNotEmpty()) {
                                item(key = "unplaced") {
                                    GroupHeading(stringResource(R.string.ai_organize_unplaced), aiMade = false)
                                }
                                items(organization.unplaced, key = { "note-${it.id}" }) { note ->
                                    NoteRow(note) {
                                        dismiss()
                                        onOpen(note)
                                    }
                                }
                            }
                        }
                    }
                    item { Spacer() }
                }
                HorizontalDivider()
                // This row sits outside the LazyColumn, so it never scrolls away.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(onClick = dismiss) { Text(stringResource(R.string.ai_done)) }
                }
            }
        }
    }
}

/**
 * Shows the scope name and note count as label and value rows, followed by an explanatory
 * footnote.
 */
@Composable
private fun Summary(scopeName: String, count: Int) {
    androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row {
            Text(
                text = stringResource(R.string.ai_organize_scope),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // weight with fill = false lets a long scope name shrink and end in an ellipsis, while
            // a short one keeps its natural width next to the label.
            Text(
                text = scopeName,
                modifier = Modifier.padding(start = 12.dp).weight(1f, fill = false),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Row {
            Text(
                text = stringResource(R.string.ai_organize_count),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = count.toString(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Footnote(stringResource(R.string.ai_organize_explain))
    }
}

/**
 * Before saving, offers a save button. After saving, shows a confirmation with the theme name and,
 * if the caller supplied one, a button to the themes screen. The run-again button and footnote
 * show in both cases.
 */
@Composable
private fun ResultActions(
    savedThemeName: String?,
    onSave: () -> Unit,
    onAgain: () -> Unit,
    onOpenThemes: (() -> Unit)?,
) {
    androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (savedThemeName != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Outlined.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = stringResource(R.string.ai_organize_saved, savedThemeName),
                    modifier = Modifier.padding(start = 8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            onOpenThemes?.let {
                Button(onClick = it) {
                    Text(stringResource(R.string.ai_organize_open_themes))
                }
            }
        } else {
            Button(onClick = onSave) {
                Text(stringResource(R.string.ai_organize_save_copy))
            }
        }
        TextButton(onClick = onAgain) {
            Text(stringResource(R.string.ai_organize_again))
        }
        Footnote(stringResource(R.string.ai_organize_result_note))
    }
}

/**
 * An icon marks groups made by the AI. The 6dp start padding is only applied when that icon is
 * present, so plain headings stay flush with the list edge.
 */
@Composable
internal fun GroupHeading(label: String, aiMade: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 12.dp)) {
        if (aiMade) {
            Icon(
                Icons.Outlined.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Text(
            text = label,
            modifier = Modifier.padding(start = if (aiMade) 6.dp else 0.dp),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * The whole row is clickable. Padding comes after clickable, so the padded area also responds to
 * taps.
 */
@Composable
internal fun NoteRow(note: OwnNote, onClick: () -> Unit) {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
    ) {
        // Long notes are cut at five lines.
        Text(
            text = note.note,
            maxLines = 5,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        // A quote shows only when the note has one, wrapped in curly quotation marks and cut at
        // two lines.
        note.quote?.let {
            Text(
                text = "“$it”",
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
                fontStyle = FontStyle.Italic,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Pages are stored 0-based and shown 1-based, so page 0 shows as "1".
        Text(
            text = stringResource(R.string.ai_organize_where, note.paperTitle, (note.page + 1).toString()),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Small, muted text used for hints and explanations throughout the dialog.
 */
@Composable
private fun Footnote(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * A fixed 16dp square used at the top and bottom of the dialog's list. Within this package its
 * name hides the foundation Spacer, which is why that one is called by its full name.
 */
@Composable
internal fun Spacer() = androidx.compose.foundation.layout.Spacer(Modifier.size(16.dp))

/** Offers the on-device model's download while the model is missing. */
@Composable
internal fun OnDeviceUnavailableNote() = Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    TranslationModelSection(false, null, null)
}
