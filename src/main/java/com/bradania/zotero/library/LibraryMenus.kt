/*
 * Builds the library screen's Sort and overflow (`⋮`) menus, and the dialogs those menus open.
 * Most menu entries only set a flag on LibraryModel, such as paperBatchDialog, syncDetailsOpen or
 * archive.exportOpen, and then close their dropdown. ArchiveDialogs reads those flags to show each
 * dialog and clears them on dismiss, so the menus and the dialogs are linked only through the
 * model. File pickers are registered with rememberLauncherForActivityResult outside the dropdown
 * content: a picked PDF goes to model.pdfAdd and a picked archive to model.archive.planImport.
 * Small private composables at the end supply the menu icons.
 */
package com.bradania.zotero.library

import android.text.format.DateUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Sort
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Summarize
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.material.icons.outlined.ViewAgenda
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R
import com.bradania.zotero.ai.AndroidOnDeviceAI
import com.bradania.zotero.ai.AndroidPaperCards
import com.bradania.zotero.ai.PaperCardDialog
import com.bradania.zotero.ai.PaperCardTable
import com.bradania.zotero.ai.rememberPaperCardSource
import com.bradania.zotero.billing.LocalPdfAllowance
import com.bradania.zotero.billing.mayPick
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.help.HintAnchor
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.sync.WatchedFolderStore
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.DeviceRole
import com.bradania.zotero.ui.HorizontalDivider
import com.bradania.zotero.ui.PaperBatchKind
import com.bradania.zotero.util.displayName
import com.bradania.zotero.util.millisFromIso
import com.bradania.zotero.util.shareFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows one MenuChoice per entry of model.sortsOffered, tinting the entry equal to model.sort.
 * Picking an entry writes model.sort and closes the menu, so the sort is read back from the model
 * rather than kept here.
 */
@Composable
internal fun SortMenu(model: LibraryModel) {
    Box(contentAlignment = Alignment.TopStart) {
        // The open flag lives inside this Box and belongs only to this SortMenu; it is not saved
        // in the model.
        var expanded by remember { mutableStateOf(false) }
        IconButton(onClick = { expanded = true }) {
            sortMenuIcon()
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            model.sortsOffered.forEach { s ->
                MenuChoice(stringResource(s.label), selected = model.sort == s, onClick = {
                    model.sort = s
                    expanded = false
                })
            }
        }
    }
}

/**
 * The add-PDF pick as a launcher, remembered once. The returned action answers
 * false when no PDF can be added here; otherwise it opens the picker when the
 * local allowance and WebDAV permit it, and answers true.
 */
@Composable
internal fun rememberAddPdf(model: LibraryModel): () -> Boolean {
    val context = LocalContext.current
    // A cancelled pick delivers a null uri, which ends the callback with no change to the model.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // The display name falls back to "document.pdf" when the resolver gives none. begin
        // receives a staging lambda, which copies the picked uri through stagePickedFile using the
        // argument begin supplies.
        model.pdfAdd.begin(context.contentResolver.displayName(uri, "document.pdf")) {
            stagePickedFile(context, uri, it)
        }
    }
    return {
        if (!model.canAddPdf) {
            false
        } else {
            // When the allowance or WebDAV blocks the pick, no picker opens but the action still
            // answers true. False therefore means only that this view cannot take a PDF (trash, or
            // an upload running), as canAddPdf decides.
            if (LocalPdfAllowance.mayPick(LocalPdfAllowance.Way.ADD) && !model.pdfAdd.blockedByWebDav()) {
                picker.launch(arrayOf("application/pdf"))
            }
            true
        }
    }
}

/**
 * A PDF can be added outside the trash and while none is uploading.
 */
internal val LibraryModel.canAddPdf: Boolean
    get() = view != LibraryView.TRASH && !pdfAdd.uploading

/**
 * The bar's `⋮`. On desktop the paper batch entries lead the menu; elsewhere
 * they follow the archive entries.
 *
 * @param onOpenThemes shell's Theme popup; null leaves the Themes entry out.
 */
@Composable
internal fun OverflowMenu(model: LibraryModel, onOpenThemes: (() -> Unit)? = null) {
    // Remembered outside the dropdown, whose content is composed only while it is open, so the
    // launchers stay registered after the menu closes.
    val addPdf = rememberAddPdf(model)
    val importArchive = rememberArchiveImportLauncher(model)
    // The Cards flag is also derived here, outside the dropdown, so its produceState is not
    // started afresh each time the menu opens.
    val paperCardsEntry = rememberPaperCardsEntry(model)
    Box(contentAlignment = Alignment.TopStart) {
        var expanded by remember { mutableStateOf(false) }
        HintAnchor(HintId.SHORTCUTS) {
            IconButton(onClick = { expanded = true }) {
                overflowMenuIcon()
            }
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The batch entries are built once as a lambda and called from one of two places,
            // which is how desktop puts them first and other roles put them last. In the trash the
            // lambda renders nothing, and each entry is disabled while model.documents is empty.
            val paperBatch: @Composable () -> Unit = {
                if (model.view != LibraryView.TRASH) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.library_batch_figures)) },
                        onClick = { model.paperBatchDialog = PaperBatchKind.FIGURES; expanded = false },
                        leadingIcon = { batchFiguresIcon() },
                        enabled = model.documents.isNotEmpty(),
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.library_batch_sections)) },
                        onClick = { model.paperBatchDialog = PaperBatchKind.SECTIONS; expanded = false },
                        leadingIcon = { batchSectionsIcon() },
                        enabled = model.documents.isNotEmpty(),
                    )
                    if (paperCardsEntry) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.library_batch_cards)) },
                            onClick = { model.paperBatchDialog = PaperBatchKind.CARDS; expanded = false },
                            leadingIcon = { batchCardsIcon() },
                            enabled = model.documents.isNotEmpty(),
                        )
                    }
                }
            }
            val desktop = AppPrefs.deviceRole == DeviceRole.DESKTOP
            // The trash check is repeated here so the divider does not appear under an empty batch
            // block.
            if (desktop && model.view != LibraryView.TRASH) {
                paperBatch()
                HorizontalDivider()
            }
            DropdownMenuItem(
                text = { Text(stringResource(R.string.library_enter_selection)) },
                onClick = { model.enterSelection(); expanded = false },
                leadingIcon = { enterSelectionIcon() },
            )
            // Add PDF needs a hosted account and stays out of the trash; it is
            // disabled while an upload runs.
            val hasLibraryAccount = BradaniaEdition.current.hasLibraryAccount
            if (hasLibraryAccount && model.view != LibraryView.TRASH) {
                // The allowance is read each time the menu content composes. When it reports room,
                // a second line under "Add PDF" shows the first-free note.
                val room = LocalPdfAllowance.hasRoom(LocalContext.current)
                DropdownMenuItem(
                    text = {
                        Column(horizontalAlignment = Alignment.Start) {
                            Text(stringResource(R.string.library_add_pdf))
                            if (room) Text(
                                stringResource(R.string.library_add_first_free),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    },
                    onClick = { expanded = false; addPdf() },
                    leadingIcon = { addPdfIcon() },
                    enabled = !model.pdfAdd.uploading,
                )
            }
            if (onOpenThemes != null) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.themes_title)) },
                    onClick = { expanded = false; onOpenThemes() },
                    leadingIcon = { themesIcon() },
                )
            }
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text(stringResource(R.string.library_archive_export)) },
                onClick = { model.archive.exportOpen = true; expanded = false },
                leadingIcon = { exportArchiveIcon() },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.library_archive_import)) },
                onClick = { importArchive(); expanded = false },
                leadingIcon = { importArchiveIcon() },
            )
            // On non-desktop roles the batch entries follow the archive entries directly, with no
            // divider of their own.
            if (!desktop) paperBatch()
            // The sync entries need a hosted library account, just as Add PDF does. Each of them
            // calls onPicked, which closes this dropdown.
            if (hasLibraryAccount) {
                HorizontalDivider()
                SyncMenuItems(model) { expanded = false }
            }
        }
    }
}

/**
 * Whether the overflow's Cards entry may show, from whether this build offers
 * on-device AI and whether the local store holds a card for the listed
 * documents. Re-derived when the documents or the store change.
 */
@Composable
private fun rememberPaperCardsEntry(model: LibraryModel): Boolean {
    val context = LocalContext.current
    val offered = AndroidOnDeviceAI.isOffered(context)
    val store = remember { AndroidPaperCards.localStore(context) }
    // The state starts false, so the Cards entry stays hidden until the lookup finishes. A change
    // to offered, to the document list or to store.revision restarts the lookup.
    val present by produceState(false, offered, model.documents, store.revision) {
        // The stored cards are looked up only when on-device AI isn't offered,
        // off the main thread. The revision key re-derives the flag when the
        // store changes.
        if (!offered) value = withContext(Dispatchers.IO) { hasPaperCard(model, context) }
    }
    // How the offered flag and the stored-card flag combine is left to PaperCardTable.
    return PaperCardTable.entryShown(modelOffered = offered, hasAnyCard = present)
}

/**
 * Composes every dialog the model currently asks for, and more than one may be composed at the
 * same time. Each dialog's dismiss clears only the flag or value that opened it: syncDetailsOpen,
 * paperBatchDialog, paperCardFor or archive.exportOpen. The import dialog closes through
 * archive.dismissImport.
 */
@Composable
internal fun ArchiveDialogs(model: LibraryModel) {
    if (model.syncDetailsOpen) {
        SyncDetailsDialog(model) { model.syncDetailsOpen = false }
    }
    val context = LocalContext.current
    // A non-null paperBatchDialog both opens the batch dialog and chooses its kind (figures,
    // sections or cards).
    model.paperBatchDialog?.let { kind ->
        PaperBatchDialog(model = model, kind = kind) { model.paperBatchDialog = null }
    }
    // Paper cards open as a dialog over the library screen.
    model.paperCardFor?.let { document ->
        val source = rememberPaperCardSource(document)
        // This dialog reports to Analytics with the LIBRARY surface and passes no page-open
        // action.
        PaperCardDialog(
            paper = document,
            source = source,
            surface = Analytics.Surface.LIBRARY,
            onOpenPage = null,
            onDismiss = { model.paperCardFor = null },
        )
    }
    val archive = model.archive
    if (archive.exportOpen) {
        ExportArchiveDialog(
            model = model,
            onExport = { scope, content ->
                archive.export(scope, content) { zip ->
                    archive.exportOpen = false
                    shareFiles(context, listOf(zip), "application/zip")
                }
            },
            onDismiss = { archive.exportOpen = false },
        )
    }
    // The import dialog stays shown for as long as archive.importPlan is non-null. It displays the
    // archive's progress and report, and passes the user's library and notes choices on to
    // applyImport.
    archive.importPlan?.let { plan ->
        ImportArchiveDialog(
            plan = plan,
            progress = archive.progress,
            report = archive.importReport,
            onApply = { otherLibrary, includeNotes -> archive.applyImport(otherLibrary, includeNotes) },
            onDismiss = { archive.dismissImport() },
        )
    }
}

/**
 * Overflow menu for sync state: the last-sync time as an informational line,
 * a Refresh that is disabled while a sync runs, Sync details, the bulk PDF
 * download, and — when configured — a note of the watched folder, which has no
 * control here.
 */
@Composable
internal fun SyncMenuItems(model: LibraryModel, onPicked: () -> Unit) {
    val context = LocalContext.current
    // The instant shown relative to now ("2 hours ago"); values that don't
    // parse as an instant show verbatim. The string itself does not tick.
    val last = model.lastSyncedIso?.let { iso ->
        millisFromIso(iso)?.let {
            // The time is measured against the clock at composition. For example, an instant two
            // hours back renders as "2 hours ago", and the minute resolution keeps seconds out of
            // the text.
            DateUtils.getRelativeTimeSpanString(
                it, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
            ).toString()
        } ?: iso
    }
    DropdownMenuItem(
        text = {
            Text(
                last?.let { stringResource(R.string.library_sync_last, it) }
                    ?: stringResource(R.string.library_sync_never),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        onClick = {},
        enabled = false,
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.library_sync_refresh)) },
        onClick = { model.refresh(); onPicked() },
        leadingIcon = { refreshIcon() },
        enabled = model.syncProgress == null,
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.library_sync_details)) },
        onClick = { model.syncDetailsOpen = true; onPicked() },
        leadingIcon = { syncDetailsIcon() },
    )
    // The count is both shown in the label and used to enable the entry. For example, 3 missing
    // PDFs give an enabled "3" entry, while 0 missing, or a bulk download already running,
    // disables it.
    val missing = model.transfer.missingPdfDocuments.size
    DropdownMenuItem(
        text = { Text(stringResource(R.string.library_sync_download_missing, missing)) },
        onClick = { model.transfer.downloadAllMissing(); onPicked() },
        leadingIcon = { downloadMissingIcon() },
        enabled = missing > 0 && model.transfer.bulkProgress == null,
    )
    // A configured watched folder shows as a disabled note only.
    val watched = remember { WatchedFolderStore(context).treeUri }
    if (watched != null) {
        DropdownMenuItem(
            text = {
                Text(
                    stringResource(
                        R.string.library_sync_watched_note,
                        watched.lastPathSegment ?: "",
                    ),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
            onClick = {},
            enabled = false,
        )
    }
}

/**
 * Marks the selected choice only by the primary text color; there is no check mark or radio
 * button.
 */
@Composable
internal fun MenuChoice(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) = DropdownMenuItem(
    text = {
        Text(
            text,
            color = if (selected) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurface,
        )
    },
    onClick = onClick,
)

/**
 * The archive-import pick as a launcher: the picked file's name and bytes go to the archive's
 * import preview; a file that can't be read is dropped.
 */
@Composable
internal fun rememberArchiveImportLauncher(model: LibraryModel): () -> Unit {
    val context = LocalContext.current
    // The whole file is read into memory before planImport sees it. A thrown error or a null
    // stream drops the pick silently.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        val bytes = runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull() ?: return@rememberLauncherForActivityResult
        // The name falls back to "archive.zip" when the resolver gives none.
        model.archive.planImport(context.contentResolver.displayName(uri, "archive.zip"), bytes)
    }
    // application/octet-stream is offered alongside zip, so the picker also shows files whose type
    // it reports only as generic binary.
    return { picker.launch(arrayOf("application/zip", "application/octet-stream")) }
}

// The menus' icons; the menu item's text names each one.
@Composable
private fun sortMenuIcon() = Icon(Icons.AutoMirrored.Outlined.Sort, stringResource(R.string.library_sort))

@Composable
private fun overflowMenuIcon() = Icon(Icons.Outlined.MoreVert, stringResource(R.string.library_more))

/**
 * Icons beside a text label pass a null description because the label already names the entry.
 * Only the two icon-only toolbar buttons above carry one.
 */
@Composable
private fun batchFiguresIcon() = Icon(Icons.Outlined.Image, null)

@Composable
private fun batchSectionsIcon() = Icon(Icons.Outlined.ViewAgenda, null)

@Composable
private fun batchCardsIcon() = Icon(Icons.Outlined.Summarize, null)

@Composable
private fun enterSelectionIcon() = Icon(Icons.Outlined.CheckCircle, null)

@Composable
private fun addPdfIcon() = Icon(Icons.Outlined.PictureAsPdf, null)

@Composable
private fun themesIcon() = Icon(Icons.Outlined.Lightbulb, null)

@Composable
private fun exportArchiveIcon() = Icon(Icons.Outlined.Archive, null)

@Composable
private fun importArchiveIcon() = Icon(Icons.Outlined.Unarchive, null)

@Composable
private fun refreshIcon() = Icon(Icons.Outlined.Refresh, null)

@Composable
private fun syncDetailsIcon() = Icon(Icons.Outlined.Info, null)

@Composable
private fun downloadMissingIcon() = Icon(Icons.Outlined.CloudDownload, null)
