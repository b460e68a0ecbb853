package com.bradania.zotero.library

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R
import com.bradania.zotero.ai.AndroidOnDeviceAI
import com.bradania.zotero.ai.AndroidPaperCards
import com.bradania.zotero.ai.CardedPaper
import com.bradania.zotero.ai.PaperCardPrerequisite
import com.bradania.zotero.ai.PaperCardTableDialog
import com.bradania.zotero.ai.PaperCardTableLink
import com.bradania.zotero.ai.PaperCardTableRow
import com.bradania.zotero.ai.PaperCardZoteroButton
import com.bradania.zotero.export.PaperBatch
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.NoteSource
import com.bradania.zotero.themes.ThemeReveals
import com.bradania.zotero.ui.PaperBatchKind
import com.bradania.zotero.ui.PaperBatchLaunch
import com.bradania.zotero.ui.PaperBatchScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialog that runs a per-paper batch (figures, sections or cards) over a chosen scope: pick the
 * scope, start the run, follow its progress, then see the outcome (the failed papers, and for
 * cards the card table, the Zotero button and the share).
 */
@Composable
fun PaperBatchDialog(model: LibraryModel, kind: PaperBatchKind, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Opening a card row dismisses the dialog first.
    val openCard: (PaperCardTableRow, Int, String?) -> Unit = { row, page, quote ->
        onDismiss()
        openPaperCardPage(model, row, page, quote)
    }
    // Cards without on-device AI: only the card table of the current scope.
    if (kind == PaperBatchKind.CARDS && !AndroidOnDeviceAI.isOffered(context)) {
        val documents = model.documents
        val selectedFolder = model.selectedFolder
        val folderMemberships = model.folderMemberships
        // Keyed on values read here, so a change of folder or membership recomputes the documents.
        // This path offers no selection scope: a picked folder gives COLLECTION, otherwise ALL.
        val docs = remember(documents, selectedFolder, folderMemberships) {
            PaperBatchLaunch.documents(model, if (model.selectedFolder != null) PaperBatchScope.COLLECTION else PaperBatchScope.ALL)
        }
        PaperCardTableDialog(
            load = { paperBatchCardRows(model, docs, context) },
            onOpen = openCard,
            onDismiss = onDismiss,
        )
        return
    }
    val scope = rememberCoroutineScope()
    val batch = PaperBatchLaunch.batch(kind)
    val progress = batch.progress
    val outcome = batch.outcome

    // Default scope: the marked selection, else the picked library folder, else all papers.
    // Chosen once per dialog, so an open dialog never jumps scope mid-run.
    val hasSelection = model.selectedIds.isNotEmpty()
    val hasFolder = model.selectedFolder != null
    val scopeState = remember {
        mutableStateOf(
            when {
                hasSelection -> PaperBatchScope.SELECTION
                hasFolder -> PaperBatchScope.COLLECTION
                else -> PaperBatchScope.ALL
            },
        )
    }
    // Read into a local so the chosen scope can key the remembered lists below.
    val scope_ = scopeState.value
    // The papers in the chosen scope.
    val documents = model.documents
    val selectedIds = model.selectedIds
    val selectedFolder = model.selectedFolder
    val cachedDocIds = model.transfer.cachedDocIds
    // Each value is read here so it can be a remember key: the paper list is recomputed when the
    // library, the scope, the marks, the folder or the cached document ids change.
    val papers = remember(documents, scope_, selectedIds, selectedFolder, cachedDocIds) { PaperBatchLaunch.papers(model, scope_) }
    // Non-null while a card table is open; each link stores the loader for its rows, and closing
    // the table resets it to null.
    val cardLoader = remember { mutableStateOf<(suspend () -> List<PaperCardTableRow>)?>(null) }
    val showPaperRows = kind == PaperBatchKind.CARDS
    val folderMemberships = model.folderMemberships
    // Empty for every kind but cards, so nothing is loaded for the card count outside the card
    // run.
    val cardDocs = remember(documents, scope_, selectedIds, selectedFolder, folderMemberships) {
        if (showPaperRows) PaperBatchLaunch.documents(model, scope_) else emptyList()
    }
    val store = remember { AndroidPaperCards.localStore(context) }
    // The card count is reloaded when the scope, the outcome or the store's revision changes.
    val revision = store.revision
    // Restarts, cancelling any load still in flight, whenever the scope's documents, the outcome
    // or the store revision change. For figures and sections it never assigns, so the count stays
    // 0 and the card link stays hidden.
    val cardCount by produceState(initialValue = 0, cardDocs, outcome, revision) {
        if (showPaperRows) value = withContext(Dispatchers.IO) { paperBatchCount(model, cardDocs, context) }
    }

    val view = LocalView.current
    // An outcome only auto-shares when this dialog watched the run live; a dialog reopened onto
    // a finished outcome just shows it.
    val watched = remember { mutableStateOf(batch.running) }
    // Disables the share button once sharing started.
    val shared = remember { mutableStateOf(false) }
    val share: () -> Unit = {
        // Read the outcome once so the null check holds.
        val done = batch.outcome
        if (done != null && !shared.value) {
            // Set before launching, so a second tap before the next recomposition finds shared
            // already true and starts nothing.
            shared.value = true
            scope.launch { paperBatchShare(done, shared, context) }
        }
    }
    // Keyed on whether a run is active rather than on the progress value, so the effect restarts
    // when a run starts or ends and when the outcome changes, not on every progress tick. Clearing
    // watched before sharing means a later change of outcome cannot share the same run again; an
    // outcome with no papers never auto-shares.
    LaunchedEffect(progress != null, outcome) {
        if (progress != null) watched.value = true
        else if (watched.value && outcome != null && outcome.papers > 0) {
            watched.value = false
            if (PaperBatchLaunch.sharesWhenDone(kind)) share()
        }
    }
    // Keep the screen awake while the run is in progress.
    DisposableEffect(progress != null) {
        // The flag is set only while a run is active; onDispose clears it both when the run ends
        // and when the dialog leaves the composition.
        if (progress != null) view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            when {
                // Hide only closes the dialog and leaves batch untouched, while Cancel below calls
                // batch.cancel() and keeps the dialog open.
                progress != null -> TextButton(onClick = onDismiss) { HideLabel() }
                // An outcome with no papers shows no confirm button, since there is nothing to
                // share.
                outcome != null -> if (outcome!!.papers > 0) {
                    if (kind == PaperBatchKind.CARDS) TextButton(onClick = share, enabled = !shared.value) {
                        ShareCardsLabel()
                    } else Button(onClick = share, enabled = !shared.value) { ShareLabel() }
                }
                else -> Button(
                    onClick = { PaperBatchLaunch.start(context, kind, papers, scopeState.value) },
                    enabled = papers.isNotEmpty() && PaperBatchLaunch.canStart(context, kind),
                ) { Text(stringResource(if (kind == PaperBatchKind.CARDS) R.string.ai_cards_run else R.string.archive_export_action)) }
            }
        },
        dismissButton = {
            when {
                progress != null -> TextButton(onClick = { batch.cancel() }) { CancelLabel() }
                outcome != null -> TextButton(onClick = { batch.dismiss(); onDismiss() }) { DismissLabel() }
                else -> TextButton(onClick = onDismiss) { CloseLabel() }
            }
        },
        title = {
            Text(
                stringResource(
                    when (kind) {
                        PaperBatchKind.FIGURES -> R.string.extract_index_title
                        PaperBatchKind.SECTIONS -> R.string.extract_sections_index_title
                        PaperBatchKind.CARDS -> R.string.ai_cards_title
                    },
                ),
            )
        },
        text = {
            // Scrollable, so long outcomes still fit on small screens.
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                when {
                    // Live progress
                    progress != null -> {
                        val p = progress!!
                        // The format args are positional placeholders of the string resource.
                        @Suppress("StringFormatInvalid")
                        Text(
                            stringResource(
                                if (kind == PaperBatchKind.CARDS) R.string.ai_cards_busy
                                else if (kind == PaperBatchKind.FIGURES) R.string.extract_batch_figures_busy
                                else R.string.extract_batch_sections_busy,
                                p.done.toString(), p.total.toString(),
                            ),
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // A missing title still takes one line, so the busy text above keeps its
                        // position.
                        Text(
                            p.title ?: "",
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Determinate progress once the total is known.
                        if (p.total > 0) {
                            // Guarded by the check above, so the division never has a zero total;
                            // for example 3 of 12 done fills 0.25 of the bar.
                            LinearProgressIndicator(
                                progress = { p.done.toFloat() / p.total },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 8.dp),
                            )
                        }
                    }
                    // Finished: the tally, for cards the card table link and the Zotero button,
                    // then the failed papers
                    outcome != null -> {
                        Text(PaperBatchLaunch.outcomeText(context, kind, outcome!!))
                        if (kind == PaperBatchKind.CARDS) {
                            Column(modifier = Modifier.padding(top = 8.dp)) {
                                // The rows come from the outcome of this run, not from the scope
                                // picked on the start screen.
                                PaperCardTableLink(outcome!!.papers) { cardLoader.value = { cardRowsOf(outcome!!) } }
                            }
                            PaperCardZoteroButton(outcome = outcome!!)
                        }
                        if (outcome!!.failed.isNotEmpty()) {
                            Text(
                                stringResource(R.string.extract_batch_index_failed),
                                modifier = Modifier.padding(top = 10.dp),
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.error,
                            )
                            // With 8 failures this shows the first 5, one per line, then a line
                            // holding only the ellipsis.
                            Text(
                                // The first FAILED_SHOWN failures, one per line, with an ellipsis beyond.
                                outcome!!.failed.take(FAILED_SHOWN).joinToString("\n") +
                                    if (outcome!!.failed.size > FAILED_SHOWN) "\n…" else "",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                    // Start: scope picker, paper count, footer
                    else -> {
                        // Cards only: the prerequisite hint.
                        if (kind == PaperBatchKind.CARDS) {
                            PaperCardPrerequisite()
                        }
                        BatchSectionLabel(stringResource(R.string.archive_scope))
                        BatchRadioRow(
                            stringResource(R.string.extract_batch_scope_all),
                            selected = scopeState.value == PaperBatchScope.ALL,
                            onClick = { scopeState.value = PaperBatchScope.ALL },
                        )
                        // Selection only offered while papers are marked.
                        if (hasSelection) BatchRadioRow(
                            stringResource(R.string.archive_scope_selection, model.selectedIds.size),
                            selected = scopeState.value == PaperBatchScope.SELECTION,
                            onClick = { scopeState.value = PaperBatchScope.SELECTION },
                        )
                        // Collection only offered while a library folder is picked.
                        if (hasFolder) {
                            val folderName = model.selectedFolder?.name ?: ""
                            BatchRadioRow(
                                stringResource(R.string.archive_scope_collection, folderName),
                                selected = scopeState.value == PaperBatchScope.COLLECTION,
                                onClick = { scopeState.value = PaperBatchScope.COLLECTION },
                            )
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(stringResource(R.string.extract_batch_index_paper), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                            Text(papers.size.toString(), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        Text(
                            stringResource(if (kind == PaperBatchKind.CARDS) R.string.ai_cards_scope_footer else R.string.extract_batch_scope_footer),
                            modifier = Modifier.padding(top = 8.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Cards: the link to the card table, offered only once there are cards.
                        if (showPaperRows && cardCount > 0) {
                            Column(modifier = Modifier.padding(top = 8.dp)) {
                                PaperCardTableLink(cardCount) {
                                    // The rows come from the documents of the currently picked
                                    // scope, the same ones the card count was loaded for.
                                    cardLoader.value = { paperBatchCardRows(model, cardDocs, context) }
                                }
                            }
                        }
                    }
                }
            }
        },
    )
    // The card table opened from one of the links above.
    cardLoader.value?.let { loadRows -> PaperCardTableDialog(loadRows, openCard, back = true, onDismiss = { cardLoader.value = null }) }
}

/** A section header: a primary-tinted label with a small top padding. */
@Composable
private fun BatchSectionLabel(text: String) {
    Text(text, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 8.dp, bottom = 2.dp))
}

/** One scope row: the radio and its label, the whole row selectable. */
@Composable
private fun BatchRadioRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The row and the radio take the same onClick, so tapping either the label or the radio picks
    // this scope.
    Row(modifier = Modifier.fillMaxWidth().selectable(selected = selected, onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Opens the source page of a card row, pinned to the quote when there is one; a missing source
 *  is reported in the library status. */
fun openPaperCardPage(model: LibraryModel, row: PaperCardTableRow, page: Int, quote: String?) {
    // The document id takes precedence when present; the file id is still passed as the second
    // argument either way.
    val fileId = row.documentId ?: row.fileId
    val source = NoteSource(fileId, page, row.fileId, groupId = row.groupId)
    // A blank quote is passed as null. When the failure callback gets null, the library status
    // shows the missing-source text instead.
    ThemeReveals.open(
        source, quote = quote?.takeIf { it.isNotBlank() }, via = Analytics.OpenVia.PAPER_CARD,
        onFailed = { s -> model.status = s ?: model.appContext.getString(R.string.themes_source_missing) },
    )
}

/**
 * Upper bound on the failed papers listed in the outcome; any further ones are summed up by a
 * single ellipsis line.
 */
private const val FAILED_SHOWN: Int = 5

/** The card table rows of a finished card run. */
@Suppress("UNCHECKED_CAST")
private suspend fun cardRowsOf(outcome: PaperBatch.Outcome<*>): List<PaperCardTableRow> =
    // Only the card kind reaches here, and its batch produces carded papers.
    paperBatchRows(outcome as PaperBatch.Outcome<CardedPaper>)

// The dialog's button labels, one per slot.
@Composable
private fun RowScope.HideLabel() = ComposableSingletonsPaperBatchDialogKt.hideLabel(this)

@Composable
private fun RowScope.CloseLabel() = ComposableSingletonsPaperBatchDialogKt.closeLabel(this)

@Composable
private fun RowScope.CancelLabel() = ComposableSingletonsPaperBatchDialogKt.cancelLabel(this)

@Composable
private fun RowScope.ShareLabel() = ComposableSingletonsPaperBatchDialogKt.shareLabel(this)

@Composable
private fun RowScope.ShareCardsLabel() = ComposableSingletonsPaperBatchDialogKt.shareCardsLabel(this)

@Composable
private fun RowScope.DismissLabel() = ComposableSingletonsPaperBatchDialogKt.dismissLabel(this)
