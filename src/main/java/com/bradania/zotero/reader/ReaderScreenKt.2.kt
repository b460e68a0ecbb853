package com.bradania.zotero.reader

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.bradania.zotero.R
import com.bradania.zotero.help.HintAnchor
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.citation.WorkspaceCitationPopovers
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.BarSurface
import com.bradania.zotero.ui.ChromePill
import com.bradania.zotero.ui.FloatingChrome
import com.bradania.zotero.ui.FoldRect
import com.bradania.zotero.ui.rememberFoldPosture
import kotlin.math.roundToInt

// Below this width the reader uses its compact layout.
private val COMPACT_PANE_WIDTH = 640.dp

/**
 * Content of the reader page area: the page pane, the tool rail and floating chrome, the find,
 * selection and ink bars, the import dialog and the notices laid over the page.
 */
@Composable
fun BoxWithConstraintsScope.readerPageArea(workspace: ReaderWorkspace, controller: ReaderController, band: ReadingSideBand?, host: ReaderHost?, glass: FingersOnGlass, themes: ReaderThemes, export: PaperExport, showAnnotationDialogs: Boolean, manuscript: ReaderManuscript) {
    val compact = maxWidth < COMPACT_PANE_WIDTH
    val rail = ReaderToolRailLayout.ANDROID
    val railCollapses = rail.collapses(maxWidth, maxHeight)
    val toolRailShown = AppPrefs.toolRailShown(railCollapses)
    val edgeInset = rail.edgeInset(maxWidth)
    val talkBack by rememberTalkBackRunning()
    // Chrome stays pinned while a tool is armed or find is active, whatever the hide request says.
    val hideChrome = ReaderChromeLayout.isChromeHidden(
        workspace.chromeHideRequested,
        ReaderChromeLayout.pinsChrome(controller.armedTool != null, controller.find.active),
        talkBack,
    )
    // An explicit footer choice wins; otherwise the footer shows on wide layouts or on e-ink.
    val floatFooter = !hideChrome && (workspace.footerVisible ?: (!compact || AppPrefs.einkOptimized))

    val controllers = workspace.controllers
    // Lets the tracking lambda read the current TalkBack state without restarting the effect; it
    // restarts only when controllers or compact change.
    val latestTalkBack by rememberUpdatedState(talkBack)
    LaunchedEffect(controllers, compact) {
        workspace.trackChrome(controllers, compact) { latestTalkBack }
    }

    val foldPosture by rememberFoldPosture()
    // Window bounds of the page pane, used to place the pane around a fold.
    val foldRect = remember { mutableStateOf<FoldRect?>(null) }
    // Hinge margin in pixels for the current density; at a density of 2.0 this is 320 px.
    val hingeMarginPx = with(LocalDensity.current) { 160.dp.roundToPx() }
    // Reapplied whenever the workspace, the posture or the measured pane bounds change; bounds
    // stay null until the pane has been positioned once.
    LaunchedEffect(workspace, foldPosture, foldRect.value) {
        workspace.applyFoldPosture(foldPosture, foldRect.value, hingeMarginPx)
    }

    // Keyed on the workspace so a new workspace gets a fresh AndroidView, whose factory builds a
    // new ReaderPaneHost and attaches it.
    key(workspace) {
        AndroidView(
            factory = { context ->
                ReaderPaneHost(context).also { viewer -> workspace.attachHost(viewer) }
            },
            modifier = Modifier.fillMaxSize().onGloballyPositioned {
                // Window bounds are rounded to whole pixels so small float jitter does not produce
                // a new FoldRect.
                val bounds = it.boundsInWindow()
                val next = FoldRect(
                    bounds.left.roundToInt(), bounds.top.roundToInt(),
                    bounds.right.roundToInt(), bounds.bottom.roundToInt(),
                )
                // Writes only when the rounded bounds differ, so the fold effect keyed on
                // foldRect.value restarts only when the pane really moves or resizes, not on every
                // layout pass.
                if (foldRect.value != next) foldRect.value = next
            },
        )
        // Paired with attachHost in the factory: the host is detached when the workspace changes
        // or this area leaves composition.
        DisposableEffect(workspace) { onDispose { workspace.detachHost() } }
    }
    val renderRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Runs after every successful composition, so the workspace always holds the layout direction
    // of the last committed frame.
    SideEffect { workspace.layoutRtl = renderRtl }
    // Without a side band the split-pane bands are drawn instead; the two are never shown
    // together.
    if (band == null) SplitPaneBands(workspace, !hideChrome)

    val leftHanded = AppPrefs.leftHanded
    ReaderRailClearance(workspace, toolRailShown, leftHanded, maxWidth, maxHeight, !hideChrome)

    // The rail corner and the corner opposite it swap sides for left-handed readers.
    val floatingEnd = if (leftHanded) Alignment.TopEnd else Alignment.TopStart
    val floatingStart = if (leftHanded) Alignment.TopStart else Alignment.TopEnd

    // Edge swipe strips exist only with a host, one on each side, stopping short of the bottom by
    // EDGE_SWIPE_BOTTOM_CLEARANCE.
    if (host != null) {
        val stripModifier = Modifier
            .fillMaxHeight()
            .padding(bottom = EDGE_SWIPE_BOTTOM_CLEARANCE)
        EdgeSwipeStrip(stripModifier.align(Alignment.CenterStart), workspace, host, glass)
        EdgeSwipeStrip(stripModifier.align(Alignment.CenterEnd), workspace, host, glass)
    }

    val chromeShown = controller.chromeIdle && !hideChrome
    if (chromeShown && controller.pageCount > 0) {
        FloatingChrome(
            modifier = Modifier
                .align(floatingEnd)
                .statusBarsPadding()
                .padding(start = 10.dp, top = 10.dp, end = 10.dp),
            shape = CircleShape,
        ) {
            val sidebarToggle = @Composable {
                HintAnchor(HintId.SHORTCUTS) {
                    IconButton(onClick = { controller.sidebarVisible = !controller.sidebarVisible }) {
                        sidebarIcon()
                    }
                }
            }
            val railToggleSlot = @Composable {
                val railToggle = @Composable {
                    // The shown flag is read and written with the same railCollapses value as
                    // AppPrefs.toolRailShown above.
                    ToolRailToggle(toolRailShown) { AppPrefs.updateToolRailShown(railCollapses, !toolRailShown) }
                }
                // Rail hints hang on the toggle only while the rail is hidden, since the rail
                // itself carries them when shown.
                if (toolRailShown) {
                    railToggle()
                } else {
                    HintAnchor(HintId.READER_BASICS) {
                        HintAnchor(HintId.OCR_HL_PEN) { railToggle() }
                    }
                }
            }
            Row {
                // Toggle order is mirrored for left-handed readers so the rail toggle sits on the
                // rail's side.
                if (leftHanded) {
                    railToggleSlot()
                    sidebarToggle()
                } else {
                    sidebarToggle()
                    railToggleSlot()
                }
            }
        }
    }

    // The rail needs idle chrome, at least one page and the user's preference.
    val railShown = chromeShown && controller.pageCount > 0 && toolRailShown
    if (railShown) {
        val (barModifier, buttonSlot) = placeToolRail(maxHeight, railCollapses, railTools(controller).size)
        HintAnchor(
            HintId.READER_BASICS,
            Modifier.align(floatingEnd).padding(horizontal = edgeInset).then(barModifier),
        ) {
            HintAnchor(HintId.STICKY_MOVE) {
                HintAnchor(HintId.OCR_HL_PEN) {
                    ToolRail(
                        controller = controller,
                        modifier = Modifier,
                        buttonSlot = buttonSlot,
                    )
                }
            }
        }
    }

    // Width the rail takes from the page, in pixels; zero while the rail is hidden.
    val railOffsetPx = if (!railShown) {
        0f
    } else {
        // For example, a 16 dp inset plus a 56 dp rail at density 2.0 reserves 144 px.
        with(LocalDensity.current) { (edgeInset + rail.width).toPx() }
    }
    // Reruns when the width or the hand changes; a zero width gives the space back while the rail
    // is hidden.
    LaunchedEffect(railOffsetPx, leftHanded) {
        workspace.reserveRail(leftHanded, railOffsetPx)
    }
    ReaderHintOccasions(workspace, compact)
    TwinPageLinkReports(workspace)
    val translationMenu = rememberReaderTranslationMenu(workspace, controller, compact)

    // Also shown when loading failed with no pages, so the menu stays reachable on an error;
    // hidden while find is active.
    if (chromeShown && !controller.find.active && (controller.pageCount > 0 || controller.error != null)) {
        FloatingChrome(
            modifier = Modifier
                .align(floatingStart)
                .statusBarsPadding()
                .padding(start = 10.dp, top = 10.dp, end = 10.dp),
            shape = CircleShape,
        ) {
            chromeMenuContent(this@readerPageArea, controller, host, themes, workspace, export, compact, manuscript, translationMenu)
        }
    }

    // Bars and pills pinned below the status bar at the top centre.
    val pinnedModifier = Modifier
        .align(Alignment.TopCenter)
        .statusBarsPadding()
        .padding(top = 10.dp)

    // Confirms importing an annotation package into this document.
    controller.export.archiveConfirm?.let { plan ->
        AlertDialog(
            onDismissRequest = {
                controller.export.archiveConfirm = null
                Analytics.importCompleted(
                    Analytics.ImportKind.PACKAGE,
                    Analytics.ImportOutcome.CANCELLED,
                    durationMillis = 0,
                )
            },
            confirmButton = {
                TextButton(onClick = { controller.export.applyArchive(plan) }) {
                    ImportConfirmLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    controller.export.archiveConfirm = null
                    Analytics.importCompleted(
                        Analytics.ImportKind.PACKAGE,
                        Analytics.ImportOutcome.CANCELLED,
                        durationMillis = 0,
                    )
                }) {
                    ImportCancelLabel()
                }
            },
            title = { ImportTitle() },
            text = {
                Column {
                    Text(
                        stringResource(
                            R.string.reader_import_summary,
                            plan.annotationCount,
                            stringResource(
                                if (plan.hasInk) R.string.reader_import_with_ink
                                else R.string.reader_import_without_ink,
                            ),
                        )
                    )
                    if (!plan.matchesThisDocument) {
                        // The package was made for a different document.
                        Text(
                            stringResource(R.string.reader_import_mismatch),
                            modifier = Modifier.padding(top = 8.dp),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    Text(
                        stringResource(R.string.reader_import_replaces),
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }

    if (controller.find.active) FindBar(controller, modifier = pinnedModifier)
    controller.selection?.let { selection ->
        SelectionBar(
            controller = controller,
            selection = selection,
            modifier = pinnedModifier,
            onSendToClient = { themes.sendPdfSelection(controller) },
        )
    }
    // Only without a text selection, so this bar and the selection bar never stack at the same
    // pinned spot.
    if (controller.selectedHighlightId != null && controller.selection == null) {
        SelectedAnnotationBar(
            controller = controller,
            modifier = pinnedModifier,
            onSendToClient = {
                controller.selectedHighlightId?.let { selectedId ->
                    themes.sendPdfAnnotation(controller, selectedId)
                }
            },
        )
    }
    SelectionTranslationCard(
        controller = controller,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 16.dp)
            .dockedAtBottom(controller.bottomDock, "selectionTranslation"),
    )
    ReadingGuideLayer(
        controller,
        host,
        {
            // Pins the figure first, then makes the figure slot visible.
            themes.figurePinned()
            controller.structure.figureSlotVisible = true
        },
        true,
    )
    ArmedToolPill(controller, pinnedModifier)
    if (controller.readingUnavailableNotice) {
        // Keyed on the controller, so it runs once per appearance of the notice, not on every
        // recomposition.
        LaunchedEffect(controller) { showReadingUnavailable(controller) }
        ChromePill(pinnedModifier, text = { ReadingUnavailableLabel() })
    }
    if (controller.penMode || controller.eraserMode) {
        HintAnchor(HintId.HANDWRITING_SYNC, pinnedModifier) {
            HintAnchor(HintId.STYLUS_ONLY) {
                HintAnchor(HintId.TRY_INK) {
                    InkBar(controller, modifier = Modifier)
                }
            }
        }
    }
    if (controller.handwriting.strokeMenu != null) {
        InkStrokeMenuBar(controller, pinnedModifier)
    }
    // Asks whether a synced ink erasure should be applied or the local ink kept.
    controller.sync.inkErasureHold?.let { hold ->
        BarSurface(pinnedModifier) {
            Text(
                stringResource(R.string.reader_ink_erasure_hold, hold.erased, hold.localLive),
                style = MaterialTheme.typography.labelLarge,
            )
            Row(modifier = Modifier.padding(top = 8.dp)) {
                FilledTonalButton(onClick = { controller.sync.keepLocalInk() }) {
                    KeepLocalInkLabel()
                }
                FilledTonalButton(
                    onClick = { controller.sync.applyInkErasure() },
                    modifier = Modifier.padding(start = 8.dp),
                ) {
                    ApplyInkErasureLabel()
                }
            }
        }
    }
    if (export.busy) {
        ChromePill(pinnedModifier, text = { ExportBusyLabel() })
    }
    CitationHintAnchor(workspace)

    workspace.shelfEdgeNotice?.let { edge ->
        LaunchedEffect(edge) { workspace.clearShelfEdgeNotice() }
        ChromePill(
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 24.dp),
            text = {
                Text(
                    stringResource(
                        when (edge) {
                            ReaderWorkspace.ShelfEdge.FIRST -> {
                                R.string.reader_swipe_first_document
                            }

                            ReaderWorkspace.ShelfEdge.LAST -> {
                                R.string.reader_swipe_last_document
                            }
                        },
                    ),
                    style = MaterialTheme.typography.labelLarge,
                )
            },
        )
    }

    // Annotation dialogs and sticky note panels appear only when the caller asks for them.
    if (showAnnotationDialogs) {
        AnnotationDialogs(controller)
        StickyNotePanels(controller, maxWidth, maxHeight)
    }
    if (controller.conflicts.sheetOpen) ConflictResolutionSheet(controller)
    val openPaper = rememberCitedPaperOpener(workspace, host)
    WorkspaceCitationPopovers(workspace, !compact, openPaper, host?.onSearchLibrary)
    SimilarSheetHost(workspace, host)

    // The reading-mode switch sits in the bottom corner on the hand's side.
    val readingControlAlign = if (leftHanded) Alignment.BottomStart else Alignment.BottomEnd
    // The switch is hidden once reading mode is on, and when there are no pages.
    val showReadingSwitch = controller.pageCount > 0 && !controller.readingMode
    if (showReadingSwitch) {
        HintAnchor(
            HintId.READING_MODE,
            Modifier
                .align(readingControlAlign)
                .navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, bottom = 10.dp)
                .standsClearOf(controller.bottomDock),
        ) {
            ReaderModeSwitchButton(
                stringResource(R.string.reader_reading_mode),
                false,
                size = if (compact) 44.dp else 52.dp,
            ) {
                // Find is closed before reading mode starts, so reading mode never opens with find
                // still active.
                controller.find.close()
                controller.enterReadingMode()
            }
        }
    }

    // The side band follows chrome visibility and is only drawn when a band is given.
    if (band != null && !hideChrome) {
        ReadingSideBandView(band, paneBandPage(controller))
    }

    val viewError = controller.error
    // An error replaces both the footer and the bottom notices.
    if (viewError != null) {
        Text(
            text = stringResource(R.string.reader_pdf_error, viewError),
            modifier = Modifier.align(Alignment.Center),
            style = MaterialTheme.typography.bodyLarge,
        )
    } else if (controller.pageCount > 0 && floatFooter) {
        // Slider width example: with maxWidth 360 dp and the switch shown, it is at most 200 dp;
        // with maxWidth 250 dp that limit is 90 dp and is raised to the 120 dp floor.
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The shelf of open documents needs a host and appears above the footer only while
            // expanded.
            if (host != null && OpenDocumentsSession.shelfExpanded) {
                OpenDocumentsShelf(workspace, host)
            }
            // The slider leaves more room beside it while the reading-mode switch is shown.
            StatusFooter(
                controller,
                Modifier,
                seekSliderWidth = (
                    if (showReadingSwitch) SEEK_SLIDER_WIDTH.coerceAtMost(maxWidth - 160.dp)
                    else SEEK_SLIDER_WIDTH.coerceAtMost(maxWidth - 32.dp)
                ).coerceAtLeast(120.dp),
            )
        }
    } else if (controller.pageCount > 0) {
        // When pages exist but the footer does not float, notices and the figure export chip take
        // the bottom centre instead.
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                .padding(start = 80.dp, end = 80.dp, bottom = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ReaderNotice(controller)
            FigureExportStatusChip(controller.figureExport)
        }
    }
}
