/*
 * Shows the reader's conflicting highlights in a wide dialog and lets the user settle each one or
 * all of them at once. Rows and remote snapshots are read from controller.conflicts, and every
 * choice goes back through its resolve, resolveAll and closeSheet calls. A remotes map of null
 * means the remote snapshots have not been loaded yet. While it is null, a per-row button is
 * disabled if ConflictResolution.needsRemote says that choice depends on remote data. Each row
 * shows a local column and, unless the remote copy was deleted, a remote column built by the same
 * helpers.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.zotero.R
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.ui.HorizontalDivider

/**
 * Conflict resolution UI shown as a wide Dialog. Every row shows the local and
 * the remote side with their dates; keeping local and keeping remote are peer
 * buttons, and the bulk buttons apply the same choice to all rows.
 */
@Composable
fun ConflictResolutionSheet(controller: ReaderController) {
    // The rows list drives three things: the empty message, the count label and the list items.
    val rows = controller.conflicts.rows
    // The map is keyed by each highlight's remoteKey and stays null until the snapshots are
    // loaded.
    val remotes = controller.conflicts.remotes
    // Both a system dismiss and the Close button call closeSheet, so the controller decides when
    // the sheet goes away.
    Dialog(
        onDismissRequest = { controller.conflicts.closeSheet() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // BoxWithConstraints provides maxHeight, which caps the surface at 85 percent of the space
        // available; for example, 800dp of room gives a limit of 680dp. Turning off the platform
        // default width lets the dialog grow up to 720dp wide.
        BoxWithConstraints {
            Surface(
                color = MaterialTheme.colorScheme.background,
                shape = RoundedCornerShape(20.dp),
                tonalElevation = 2.dp,
                modifier = Modifier.padding(16.dp).widthIn(max = 720.dp).heightIn(max = maxHeight * 0.85f),
            ) {
                Column {
                    Row(
                        Modifier.fillMaxWidth().padding(start = 24.dp, top = 12.dp, end = 12.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            stringResource(R.string.conflict_title),
                            style = MaterialTheme.typography.headlineSmall,
                            modifier = Modifier.weight(1f),
                        )
                        TextButton(onClick = { controller.conflicts.closeSheet() }) { Text(stringResource(R.string.action_close)) }
                    }
                    // With no rows the bulk buttons are not drawn, so resolveAll cannot be reached
                    // from an empty list.
                    if (rows.isEmpty()) {
                        Text(
                            stringResource(R.string.conflict_empty),
                            Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        Text(
                            stringResource(R.string.conflict_count, rows.size),
                            Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // weight(1f, fill = false) lets the list shrink to fit its content but
                        // never grow past the space left over. This keeps the footer and bulk
                        // buttons on screen when there are many rows.
                        LazyColumn(Modifier.weight(1f, fill = false)) {
                            // Keying items by highlight id keeps each row's composition attached
                            // to the same highlight when the list changes.
                            items(
                                rows,
                                key = { it.id },
                            ) { highlight ->
                                ConflictRow(controller, highlight, remotes)
                                HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                            }
                        }
                        Text(
                            stringResource(R.string.conflict_footer),
                            Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Row(
                            Modifier.padding(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 16.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The boolean picks the side: true keeps local for every row, and
                            // false below takes remote for every row.
                            FilledTonalButton(onClick = { controller.conflicts.resolveAll(true) }) {
                                Text(stringResource(R.string.conflict_keep_all_local))
                            }
                            OutlinedButton(
                                onClick = { controller.conflicts.resolveAll(false) },
                                modifier = Modifier.padding(start = 8.dp),
                            ) {
                                Text(stringResource(R.string.conflict_accept_all_remote))
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ConflictRow(controller: ReaderController, h: StoredHighlight, remotes: Map<String, RemoteAnnotationSnapshot>?) {
    // A null conflictKind is treated as "edited", which shows both sides and uses the plain
    // keep-local and keep-remote labels.
    val conflictKind = h.conflictKind ?: "edited"
    val needsRemote = conflictKind != "remoteDeleted"
    // snap is null when the highlight has no remoteKey, the remotes have not loaded, or the map
    // has no entry for that key. In any of these cases the remote column shows a dash.
    val snap = h.remoteKey?.let { remotes?.get(it) }
    // Any unrecognised kind falls back to the highlight label.
    val kindLabel = stringResource(
        when (h.kind) {
            "sticky_note" -> R.string.reader_sticky
            "underline" -> R.string.reader_underline
            "text" -> R.string.annotation_kind_text
            "image" -> R.string.annotation_kind_image
            else -> R.string.reader_highlight
        },
    )
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 10.dp)) {
        // pageIndex is zero-based, so index 0 is shown as page 1.
        Text("${stringResource(R.string.sidebar_page_n, h.pageIndex + 1)} · $kindLabel", style = MaterialTheme.typography.titleSmall)
        if (conflictKind == "remoteDeleted") {
            Note(stringResource(R.string.conflict_remote_deleted_note))
        } else if (conflictKind == "duplicate") {
            Note(stringResource(R.string.conflict_duplicate_note))
        }
        Row(Modifier.fillMaxWidth().padding(top = 6.dp), verticalAlignment = Alignment.Top) {
            // The local bodyInText flag is passed for both sides, so local and remote text are
            // formatted the same way.
            Side(
                stringResource(R.string.conflict_local),
                ConflictResolution.shownText(h.bodyInText, h.text, h.comment),
                AnnotationListFilter.formatWireDate(h.lastModified),
                Modifier.weight(1f),
            )
            if (needsRemote) {
                // If formatWireDate returns null for the remote date, the raw string is shown
                // instead. On the local side a null result hides the date line.
                Side(
                    stringResource(R.string.conflict_remote),
                    snap?.let { ConflictResolution.shownText(h.bodyInText, it.text, it.comment) },
                    snap?.lastModified?.let { AnnotationListFilter.formatWireDate(it) ?: it },
                    Modifier.weight(1f).padding(start = 12.dp),
                )
            }
        }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
            // Equal peer buttons.
            val ready = remotes != null // remote snapshots have been loaded
            // The button stays enabled before the snapshots load only when keeping local does not
            // need remote data for this conflict kind.
            FilledTonalButton(
                onClick = { controller.conflicts.resolve(listOf(h.id), true) },
                enabled = ready || !ConflictResolution.needsRemote(conflictKind, true),
            ) {
                Text(
                    stringResource(
                        when {
                            // The same action gets a different label for each kind: it restores a
                            // remotely deleted item, or merges and keeps a duplicate.
                            conflictKind == "remoteDeleted" -> R.string.reader_restore_local
                            conflictKind == "duplicate" -> R.string.reader_merge_keep
                            else -> R.string.reader_keep_local
                        },
                    ),
                )
            }
            // Passing false resolves this row toward the remote side, which means accepting a
            // deletion for remoteDeleted and deleting the local copy for duplicate.
            OutlinedButton(
                onClick = { controller.conflicts.resolve(listOf(h.id), false) },
                modifier = Modifier.padding(start = 8.dp),
                enabled = ready || !ConflictResolution.needsRemote(conflictKind, false),
            ) {
                Text(
                    stringResource(
                        when {
                            conflictKind == "remoteDeleted" -> R.string.reader_accept_delete
                            conflictKind == "duplicate" -> R.string.reader_delete_local
                            else -> R.string.reader_keep_remote
                        },
                    ),
                )
            }
        }
    }
}

@Composable
private fun Note(text: String) {
    // A small, muted caption placed under the row heading to explain the special conflict kinds.
    Text(
        text,
        Modifier.padding(top = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun Side(title: String, text: String?, date: String?, modifier: Modifier) {
    // The caller's modifier carries the weight, so the two Side columns share the row width
    // equally.
    Column(modifier) {
        Text(
            title,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
        // The date line is left out when no date is known.
        if (date != null) {
            Text(date, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        // A null text is shown as a dash, and long text is cut off after four lines with an
        // ellipsis.
        Text(
            text ?: "—",
            Modifier.padding(top = 2.dp),
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
