package com.bradania.zotero.reader

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Redo
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R
import com.bradania.zotero.help.HintAnchor
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.DeviceRole

@Composable
private fun BoxWithConstraintsScope.readerPageAreaMenu(
    controller: ReaderController,
    host: ReaderHost?,
    themes: ReaderThemes,
    workspace: ReaderWorkspace,
    export: PaperExport,
    noAnnotationChrome: Boolean,
    manuscript: ReaderManuscript,
    menu: ReaderTranslationMenu,
) {
    val context = LocalContext.current
    val importBadFile = stringResource(R.string.reader_import_bad_file)
    val onImport = { uri: Uri? -> readerPageAreaImportResult(this, controller, importBadFile, context, uri) }
    val openImport = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
        onImport,
    )
    // The picker is limited to JSON and generic binary files. The result goes to
    // readerPageAreaImportResult, which receives the bad-file message.
    val importArchive = { openImport.launch(arrayOf("application/json", "application/octet-stream")) }
    // The shelf action needs both a host and at least one open paper; otherwise it is left out.
    val canOpenPapers = host != null && OpenDocumentsSession.papers.isNotEmpty()
    val active = stringResource(R.string.reader_shelf)
    val figureToggle = stringResource(R.string.figure_slot_toggle)
    val figureDisabledReason = stringResource(R.string.themes_toolbar_a11y)
    val local = stringResource(R.string.reader_dual_pane)
    val shelf = stringResource(R.string.reader_reorder_swap_sides)
    val exportLabel = stringResource(R.string.reader_export)
    val formatted = stringResource(R.string.manuscript_open_beside)
    val importLabel = stringResource(R.string.reader_import_archive)
    val allActions = buildList {
        if (canOpenPapers) {
            // The sublabel shows the number of open papers, for example "3" for three papers.
            val expanded = OpenDocumentsSession.papers.size.toString()
            add(
                ReaderMenuAction(
                    active,
                    Icons.Outlined.Layers,
                    active = OpenDocumentsSession.shelfExpanded,
                    sublabel = expanded,
                    hint = HintId.OPEN_PAPERS,
                    onClick = {
                        OpenDocumentsSession.shelfExpanded = !OpenDocumentsSession.shelfExpanded
                        if (OpenDocumentsSession.shelfExpanded) {
                            Analytics.featureUsed(
                                Analytics.Feature.SHELF_OPENED,
                                Analytics.Via.TOOLBAR,
                                Analytics.Surface.PDF,
                            )
                        }
                    },
                ),
            )
        }
        add(
            ReaderMenuAction(
                figureToggle,
                Icons.Outlined.PhotoLibrary,
                active = controller.structure.figureSlotVisible,
                hint = HintId.FIGURE_PANEL.takeUnless { noAnnotationChrome },
                onClick = {
                    val visible = controller.structure.figureSlotVisible
                    if (!visible) themes.figurePinned()
                    controller.structure.figureSlotVisible = !visible
                },
            ),
        )
        add(
            ReaderMenuAction(
                figureDisabledReason,
                Icons.Outlined.Lightbulb,
                active = themes.columnShown,
                hint = HintId.RESEARCH_THEME.takeUnless { noAnnotationChrome },
                onClick = { themes.toggle() },
            ),
        )
        // The dual-pane toggle is offered only when the workspace is not compact width.
        if (!workspace.compactWidth) {
            add(
                ReaderMenuAction(
                    local,
                    Icons.Outlined.VerticalSplit,
                    workspace.canSplit,
                    workspace.dualPane,
                    hint = HintId.TWO_PANES.takeUnless { noAnnotationChrome },
                    onClick = { workspace.toggleDualPane() },
                ),
            )
        }
        add(ReaderMenuAction(exportLabel, Icons.Outlined.Share, onClick = { export.run() }))
        add(ReaderMenuAction(importLabel, Icons.Outlined.FileOpen, onClick = { importArchive() }))
        // The manuscript action is added only on desktop devices and only when annotation chrome
        // is shown.
        if (!noAnnotationChrome && AppPrefs.deviceRole == DeviceRole.DESKTOP) {
            val manuscriptMenu = manuscript.menu(manuscript.columnShown)
            // A non-null menu name means a manuscript is already set, so the click toggles it.
            // Otherwise the click opens one.
            add(
                ReaderMenuAction(
                    formatted,
                    Icons.Outlined.Description,
                    active = manuscriptMenu.shown,
                    onClick = {
                        (if (manuscriptMenu.name != null) manuscriptMenu.onToggle else manuscriptMenu.onOpen)()
                    },
                ),
            )
        }
    }

    Row(verticalAlignment = Alignment.Top) {
        IconButton(onClick = controller::undo, enabled = controller.canUndo) {
            Icon(Icons.Outlined.Undo, null)
        }
        IconButton(onClick = controller::redo, enabled = controller.canRedo) {
            Icon(Icons.Outlined.Redo, null)
        }
        // Without annotation chrome these buttons are not drawn here; they are routed to the
        // overflow menu instead.
        if (!noAnnotationChrome) allActions.forEach { MenuActionButton(it) }
        IconButton(onClick = controller::toggleBookmark) {
            val vector = if (controller.currentPageBookmarked) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder
            val bookmarkLabel = stringResource(R.string.reader_bookmark)
            Icon(
                imageVector = vector,
                contentDescription = bookmarkLabel,
                tint = if (controller.currentPageBookmarked) {
                    MaterialTheme.colorScheme.secondary
                } else {
                    LocalContentColor.current
                },
            )
        }
        IconButton(onClick = { controller.find.open() }) {
            Icon(Icons.Outlined.Search, stringResource(R.string.reader_find))
        }
        // The sync button and its conflict hint are shown only when the controller allows syncing.
        if (controller.canSync) {
            HintAnchor(HintId.SYNC_CONFLICT) {
                IconButton(
                    onClick = { controller.syncAnnotations(Analytics.SyncTrigger.MANUAL) },
                ) {
                    Icon(Icons.Outlined.Sync, stringResource(R.string.sync_button))
                }
            }
        }
        // Null unless dual pane is on and a secondary pane is present, so the swap action can only
        // appear when there are two panes to swap.
        val actionsNoAnnotations = workspace.dualPane.takeIf { it }
            ?.takeIf { workspace.secondary != null }
            ?.let {
                ReaderMenuAction(
                    shelf,
                    Icons.Outlined.SwapHoriz,
                    onClick = { workspace.swapPanes(ReorderInput.MENU) },
                )
            }
        // Without annotation chrome all toolbar actions go to the overflow menu,
        // with the swap action placed right after the dual-pane one.
        val readerMenuActions = if (noAnnotationChrome) {
            allActions.flatMap {
                // The dual-pane action is found by its label string, so the swap action is only
                // inserted when that action exists. On compact widths the dual-pane action is
                // never added, so the swap action is dropped here.
                if (it.label == local) {
                    listOfNotNull(it, actionsNoAnnotations)
                } else {
                    listOf(it)
                }
            }
        } else {
            // With annotation chrome the actions are already shown inline, so the overflow menu
            // gets only the swap action, or an empty list.
            listOfNotNull(actionsNoAnnotations)
        }
        ReaderOverflowMenu(
            controller = controller,
            extra = readerMenuActions,
            translationMenu = manuscript.menu(manuscript.columnShown),
            readerTranslationMenu = menu,
            pdfChoice = rememberReaderPdfChoice(controller, workspace, host),
        )
    }
}
