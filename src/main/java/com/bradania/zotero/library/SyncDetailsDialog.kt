/*
 * Shows a dialog that compares this device's library counts with counts fetched from the server,
 * then reports whether papers and collections agree. A keyed effect loads the server census into
 * remembered state. Pressing refresh bumps the key, which cancels any running load and starts a
 * new one. Local counts and the verdict are recomputed on every recomposition. Three small private
 * composables render headings, label/value rows and notes, and a fourth renders each verdict.
 */
package com.bradania.zotero.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import java.util.concurrent.CancellationException

/**
 * Side-by-side "what lives here vs what lives on the server" detail for the library header, plus an
 * item-reconciliation verdict. The server census is fetched when the dialog opens (and again on
 * refresh); the local counts are derived from the model.
 */
@Composable
fun SyncDetailsDialog(model: LibraryModel, onDismiss: () -> Unit) {
    var census by remember { mutableStateOf<LibraryCensus?>(null) }
    var failed by remember { mutableStateOf(false) }
    var counting by remember { mutableStateOf(true) }
    // Restart key for the census load: each refresh press increments it.
    var attempt by remember { mutableStateOf(0) }

    // Runs on first composition and again whenever attempt changes; Compose cancels the previous
    // run before starting the next.
    LaunchedEffect(attempt) {
        // Resetting both flags first shows the counting note and disables refresh until this load
        // settles; the previous census stays on screen meanwhile.
        counting = true
        failed = false
        try {
            census = model.census()
        } catch (e: CancellationException) {
            // Cancellation from a refresh or from leaving the dialog is rethrown, so it ends the
            // load instead of being reported as a server failure.
            throw e
        } catch (e: Exception) {
            // Clearing the census hides the server section and passes null to the verdict, so
            // stale numbers are not shown next to the warning.
            census = null
            failed = true
        }
        // Skipped when cancelled, which leaves counting true for the run that replaces this one.
        counting = false
    }

    val local = model.localCounts()
    // Computed on every pass, even while counting, but shown only once a load has finished without
    // error.
    val verdict = LibrarySyncCheck.of(census, local)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss, content = `ComposableSingletons$SyncDetailsDialogKt`.libraryCloseLabel)
        },
        dismissButton = {
            TextButton(
                onClick = { attempt++ },
                enabled = !counting,
                content = `ComposableSingletons$SyncDetailsDialogKt`.librarySyncDetailsRefreshLabel,
            )
        },
        title = `ComposableSingletons$SyncDetailsDialogKt`.librarySyncDetailsTitleText,
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Heading(stringResource(R.string.library_sync_details_device))
                CountRow(stringResource(R.string.library_sync_details_papers), local.papers)
                CountRow(stringResource(R.string.library_sync_details_with_pdf), local.withPdf)
                CountRow(stringResource(R.string.library_sync_details_on_device), local.onDevice)
                CountRow(stringResource(R.string.library_section_collections), local.collections)
                CountRow(stringResource(R.string.library_view_trash), local.trashedPapers)

                // The server section appears only after a census has loaded; after a failure it
                // disappears.
                census?.let { c ->
                    Heading(stringResource(R.string.library_sync_details_server))
                    CountRow(stringResource(R.string.library_sync_details_top_items), c.topLevelItems)
                    CountRow(stringResource(R.string.library_sync_details_standalone_notes), c.standaloneNotes)
                    CountRow(stringResource(R.string.library_sync_details_standalone_attachments), c.standaloneAttachments)
                    CountRow(stringResource(R.string.library_section_collections), c.collections)
                    CountRow(stringResource(R.string.library_sync_details_trashed_collections), c.trashedCollections)
                    CountRow(stringResource(R.string.library_sync_details_trash_items), c.trashedItems)
                    Note(stringResource(R.string.library_sync_details_footer))
                }

                Heading(stringResource(R.string.library_sync_details_check))
                // Order matters: a load in progress takes precedence over an earlier failure, and
                // verdicts appear only when neither applies.
                when {
                    counting -> Note(stringResource(R.string.library_sync_details_counting))
                    failed -> Note(stringResource(R.string.library_sync_details_unavailable), warn = true)
                    else -> {
                        Verdict(verdict.papers, R.string.library_sync_details_papers_match, R.string.library_sync_details_papers_off)
                        Verdict(verdict.collections, R.string.library_sync_details_collections_match, R.string.library_sync_details_collections_off)
                        // Extra hint when the verdict reports any mismatch.
                        if (verdict.hasGap) {
                            Note(stringResource(R.string.library_sync_details_off_hint))
                        }
                        // A missing census counts as zero trashed collections, so this note needs
                        // a loaded server census.
                        if ((census?.trashedCollections ?: 0) > 0) {
                            Note(stringResource(R.string.library_sync_details_trashed_collections_note))
                        }
                    }
                }
            }
        },
    )
}

@Composable
private fun Heading(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
    )
}

@Composable
private fun CountRow(label: String, value: Int?) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        // A null count shows as a dash rather than zero, so an unknown value is not read as empty.
        Text(value?.toString() ?: "—", style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun Note(text: String, warn: Boolean = false) {
    // Warnings use the theme's error colour; other notes use the muted on-surface-variant colour.
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = if (warn) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/**
 * matched and off are string resource ids; the off string takes the gap as a format argument.
 */
@Composable
private fun Verdict(verdict: LibrarySyncCheck.Verdict, matched: Int, off: Int) {
    when (verdict) {
        // Unknown renders nothing, leaving the line out rather than claiming a match.
        LibrarySyncCheck.Verdict.Unknown -> Unit // no server number to compare against
        LibrarySyncCheck.Verdict.Matches ->
            Text(stringResource(matched), style = MaterialTheme.typography.bodyMedium)
        is LibrarySyncCheck.Verdict.Off ->
            Text(
                stringResource(off, verdict.by),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
    }
}
