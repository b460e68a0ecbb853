/*
 * Two Compose dialogs export and import annotation archives, and they share the private progress,
 * label and row helpers at the end. The export dialog keeps its scope and content choices in
 * remembered local state. It turns them into an ArchiveScope only when Export is pressed. Both
 * dialogs switch their body to progress lines while a job runs and ignore outside dismissal
 * meanwhile. The import dialog shows one of three views, chosen by which of report and progress is
 * non-null, with report taking priority: the plan summary with include choices, the progress, or
 * the final report.
 */
package com.bradania.zotero.library

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R
import com.bradania.zotero.archive.ArchiveContent
import com.bradania.zotero.archive.ArchiveImportPlan
import com.bradania.zotero.archive.ArchiveImportReport
import com.bradania.zotero.archive.ArchiveProgress
import com.bradania.zotero.archive.ArchiveScope

/** Export dialog: a scope and a content choice; on Export the picked scope is handed back. */
@Composable
fun ExportArchiveDialog(
    model: LibraryModel,
    onExport: (ArchiveScope, ArchiveContent) -> Unit,
    onDismiss: () -> Unit,
) {
    // These two values decide which scope options appear and which one starts selected.
    val hasSelection = model.selectedIds.isNotEmpty()
    val folder = model.selectedFolder
    // The remember has no keys, so the starting scope is computed only on first composition and
    // later changes to the selection don't reset it. Selection wins over folder: with 3 selected
    // ids and a folder open, SELECTION is chosen; with no selection but a folder, COLLECTION.
    var scope by remember {
        mutableStateOf(
            when {
                hasSelection -> ArchiveExportScope.SELECTION
                folder != null -> ArchiveExportScope.COLLECTION
                else -> ArchiveExportScope.ALL
            }
        )
    }
    var content by remember { mutableStateOf(ArchiveContent.ANNOTATIONS_AND_INK) }
    // A non-null progress means an export is running; the body, both buttons and outside dismissal
    // all change on it.
    val progress = model.archive.progress

    // Dismiss requests are dropped while progress is non-null, so tapping outside or pressing back
    // can't close the dialog mid-run.
    AlertDialog(
        onDismissRequest = { if (progress == null) onDismiss() },
        title = { Text(stringResource(R.string.archive_export_title)) },
        text = {
            Column {
                // While running, the choices are replaced by progress and the Export button is
                // removed, so the scope can't be changed during a job.
                if (progress != null) {
                    ProgressLines(progress)
                } else {
                    SectionLabel(stringResource(R.string.archive_scope))
                    RadioRow(stringResource(R.string.archive_scope_all), scope == ArchiveExportScope.ALL) { scope = ArchiveExportScope.ALL }
                    // The selection option is offered only when ids exist, and its label takes the
                    // selection count as a format argument.
                    if (hasSelection) {
                        RadioRow(stringResource(R.string.archive_scope_selection, model.selectedIds.size), scope == ArchiveExportScope.SELECTION) { scope = ArchiveExportScope.SELECTION }
                    }
                    if (folder != null) {
                        RadioRow(stringResource(R.string.archive_scope_collection, model.selectedFolder?.name ?: ""), scope == ArchiveExportScope.COLLECTION) { scope = ArchiveExportScope.COLLECTION }
                    }
                    SectionLabel(stringResource(R.string.archive_content))
                    RadioRow(stringResource(R.string.archive_content_annotations), content == ArchiveContent.ANNOTATIONS_ONLY) { content = ArchiveContent.ANNOTATIONS_ONLY }
                    RadioRow(stringResource(R.string.archive_content_ink), content == ArchiveContent.ANNOTATIONS_AND_INK) { content = ArchiveContent.ANNOTATIONS_AND_INK }
                    Text(
                        text = stringResource(R.string.archive_export_footer),
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        confirmButton = {
            if (progress == null) {
                // The scope is resolved at click time, so it reads the current selectedIds and
                // memberships. If folderMemberships is null or has no entry for the folder, a
                // collection export gets an empty DocumentIds set rather than AllLocal.
                Button(onClick = {
                    val resolved = when (scope) {
                        ArchiveExportScope.ALL -> ArchiveScope.AllLocal
                        ArchiveExportScope.SELECTION -> ArchiveScope.DocumentIds(model.selectedIds)
                        // A collection scope is the member ids of that collection.
                        ArchiveExportScope.COLLECTION -> ArchiveScope.DocumentIds(
                            model.selectedFolder?.let { model.folderMemberships?.get(it.id) } ?: emptySet()
                        )
                    }
                    onExport(resolved, content)
                }) { Text(stringResource(R.string.export)) }
            }
        },
        dismissButton = {
            TextButton(onClick = { if (progress != null) model.archive.cancel() else onDismiss() }) {
                // This one button cancels the running job through model.archive.cancel while
                // progress is shown, and otherwise just closes the dialog.
                Text(stringResource(R.string.cancel))
            }
        },
    )
}

/** Import dialog: the plan summary + include choices; on Import the choices are handed back. */
@Composable
fun ImportArchiveDialog(
    plan: ArchiveImportPlan,
    progress: ArchiveProgress?,
    report: ArchiveImportReport?,
    onApply: (includeUnmatched: Boolean, includeMismatched: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both include flags start false, so the import targets only what plan.targets returns for
    // (false, false) until the user opts in.
    var includeUnmatched by remember { mutableStateOf(false) }
    var includeMismatched by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { if (progress == null) onDismiss() },
        title = { Text(stringResource(R.string.archive_import_title)) },
        text = {
            Column {
                // The report branch is checked first, so once a report exists it is shown even if
                // progress is still non-null.
                when {
                    report != null -> {
                        Text(stringResource(R.string.archive_import_report, report.applied, report.annotations))
                        // At most five failure lines are listed, while the header carries the full
                        // count; with 12 failures the header says 12 and five lines follow.
                        if (report.failures.isNotEmpty()) {
                            Text(
                                stringResource(R.string.archive_import_failures, report.failures.size) +
                                    "\n" + report.failures.take(5).joinToString("\n"),
                                modifier = Modifier.padding(top = 8.dp),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                    progress != null -> ProgressLines(progress)
                    else -> {
                        Text(stringResource(R.string.archive_import_matched, plan.matchedCount))
                        Text(stringResource(R.string.archive_import_unmatched, plan.unmatchedCount))
                        // The mismatched count line and its checkbox appear only when that count
                        // is above zero. The unmatched count is always shown, but its checkbox
                        // only when above zero.
                        if (plan.mismatchedCount > 0) {
                            Text(stringResource(R.string.archive_import_mismatched, plan.mismatchedCount))
                        }
                        // Unreadable entries are reported in the error colour but get no include
                        // option.
                        if (plan.unreadableCount > 0) {
                            Text(
                                stringResource(R.string.archive_import_unreadable, plan.unreadableCount),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        if (plan.unmatchedCount > 0) {
                            CheckRow(stringResource(R.string.archive_import_include_unmatched), includeUnmatched) { includeUnmatched = it }
                        }
                        if (plan.mismatchedCount > 0) {
                            CheckRow(stringResource(R.string.archive_import_include_mismatched), includeMismatched) { includeMismatched = it }
                        }
                        Text(
                            stringResource(R.string.reader_import_replaces),
                            modifier = Modifier.padding(top = 8.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        },
        confirmButton = {
            when {
                // After a report the only button is OK, which calls onDismiss. While progress runs
                // without a report there is no confirm or cancel button at all, unlike export.
                report != null -> Button(onClick = onDismiss) { Text(stringResource(R.string.ok)) }
                // Import is disabled whenever plan.targets for the current two flags is empty, so
                // ticking a box can enable it. Both flags are passed to onApply exactly as shown.
                progress == null -> Button(onClick = { onApply(includeUnmatched, includeMismatched) },
                    enabled = plan.targets(includeUnmatched, includeMismatched).isNotEmpty()) { Text(stringResource(R.string.import_button)) }
            }
        },
        dismissButton = {
            if (report == null && progress == null) TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}

/**
 * Shows "completed of total", the current item label and a bar; both dialogs call it in place of
 * their normal body.
 */
@Composable
private fun ProgressLines(progress: ArchiveProgress) {
    Text(
        stringResource(R.string.archive_progress, progress.completed, progress.total),
        style = MaterialTheme.typography.labelLarge,
    )
    // The current label is cut to a single line so long names don't grow the dialog.
    Text(progress.currentLabel, style = MaterialTheme.typography.bodySmall, maxLines = 1)
    // The bar is skipped when total is zero, which avoids dividing by zero. For 3 of 12 the
    // fraction is 0.25.
    if (progress.total > 0) {
        LinearProgressIndicator(
            progress = { progress.completed.toFloat() / progress.total.toFloat() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        )
    }
}

/**
 * A primary-coloured heading that separates the scope and content groups in the export dialog.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
    )
}

/**
 * The whole row is selectable with the same onClick as the button, so tapping the label also
 * selects the option.
 */
@Composable
private fun RadioRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Only the checkbox itself toggles, because the row has no click handling; onChange receives the
 * new checked value.
 */
@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}
