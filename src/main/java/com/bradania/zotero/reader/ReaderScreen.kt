/*
 * Composes the paper reader on top of a ReaderWorkspace and its ReaderController panes.
 * ReaderScreen sets up the workspace-wide effects first: analytics, key routing, theme reveals,
 * preference re-asserts and figure shares. It then builds one of two trees. In reading mode with
 * an open document, readerBoxContent lays the reading view, cited paper, figure, theme, manuscript
 * and sidebar panes in a reorderable section row. Otherwise ReaderScreenContent arranges the PDF
 * page area and its panels, and readerPageArea builds what floats over each page pane, with
 * readerPageAreaMenu as its top menu. Width constants decide which panels fit, and several values
 * (themes.readerWidth, columnFits, the cited-text state) are written during composition and read
 * by panels composed after them.
 */
package com.bradania.zotero.reader

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.ChromeReaderMode
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material.icons.outlined.ViewSidebar
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.bradania.zotero.R
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.companion.ManuscriptFormat
import com.bradania.zotero.companion.ManuscriptPreview
import com.bradania.zotero.help.HintAnchor
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintId
import com.bradania.zotero.help.HintRules
import com.bradania.zotero.keys.KeyDispatcher
import com.bradania.zotero.keys.KeyFront
import com.bradania.zotero.manuscript.ManuscriptColumn
import com.bradania.zotero.manuscript.ManuscriptDropOverlay
import com.bradania.zotero.manuscript.ManuscriptDropState
import com.bradania.zotero.manuscript.ManuscriptSheet
import com.bradania.zotero.manuscript.Manuscripts
import com.bradania.zotero.manuscript.manuscriptDropTarget
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.ocr.OcrStatus
import com.bradania.zotero.reader.citation.CitationPopover
import com.bradania.zotero.reader.citation.WorkspaceCitationPopovers
import com.bradania.zotero.reading.ReadingCitationSheet
import com.bradania.zotero.reading.ReadingFigureSource
import com.bradania.zotero.reading.ReadingScreen
import com.bradania.zotero.reading.ReadingThemeCapture
import com.bradania.zotero.similar.MultilingualEmbedding
import com.bradania.zotero.similar.PassageLanding
import com.bradania.zotero.similar.SimilarPanel
import com.bradania.zotero.similar.SimilarPassages
import com.bradania.zotero.similar.SimilarPassagesSheet
import com.bradania.zotero.themes.NewThemeDialog
import com.bradania.zotero.themes.ThemeColumn
import com.bradania.zotero.themes.ThemeHost
import com.bradania.zotero.themes.ThemeReveals
import com.bradania.zotero.themes.ThemeSheet
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.Appearance
import com.bradania.zotero.ui.BarSurface
import com.bradania.zotero.ui.BradaniaThemeOverride
import com.bradania.zotero.ui.ChromePill
import com.bradania.zotero.ui.DeviceRole
import com.bradania.zotero.ui.FloatingChrome
import com.bradania.zotero.ui.FoldRect
import com.bradania.zotero.ui.FoldSplit
import com.bradania.zotero.ui.isAppDark
import com.bradania.zotero.ui.rememberFoldPosture
import com.bradania.zotero.util.shareFiles
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// How long the reader-basics coach marks wait before showing.
private const val READER_BASICS_DELAY_MS = 3000L

// Below this viewport width the reader uses the compact single-pane layout.
private val COMPACT_PANE_WIDTH = 640.dp

/** Whether the window is narrower than [COMPACT_PANE_WIDTH], where the reader shows one pane. */
@Composable
fun isCompactReaderWidth(): Boolean = LocalConfiguration.current.screenWidthDp.dp < COMPACT_PANE_WIDTH

// Minimum width a reading slot needs before the split is allowed.
private val READING_SLOT_MIN_WIDTH = 720.dp

// Width of one figure slot.
private val FIGURE_SLOT_WIDTH = 320.dp

// Minimum widths of the reading sidebar and the reading text.
private val READING_SIDEBAR_WIDTH = 300.dp

/**
 * The fit check subtracts the sidebar and any trailing slot from the box width; the sidebar is
 * allowed only while at least this much text width is left.
 */
private val READING_TEXT_MIN_WIDTH = 400.dp

// Viewport width from which the reading split ratio applies.
private val READING_SPLIT_RATIO_MIN_WIDTH = 760.dp

// What stays visible of a collapsed pane.
private val PANEL_PEEK_WIDTH = 56.dp

/** The seek slider's width in the status footer before the pane's width caps it. */
internal val SEEK_SLIDER_WIDTH = 360.dp

/**
 * The reader: the open paper's panes with their tool rail, bars, sidebar and panels, reading mode
 * when it is on, and the sheets and dialogs over them. [host] joins it to the app around it.
 */
@Composable
fun ReaderScreen(workspace: ReaderWorkspace, host: ReaderHost? = null) {
    // Let the workspace clean up when the reader leaves the composition.
    DisposableEffect(workspace) { onDispose { workspace.closeReader() } }
    // keyed on the workspace: one screen event per opened document, not one per recomposition
    LaunchedEffect(workspace) { Analytics.screen(Analytics.Screen.READER, workspace.openedVia) }
    // Report the open's outcome once the primary document settles on a page
    // count or an error.
    LaunchedEffect(workspace, workspace.primary.pageCount, workspace.primary.error) {
        // Runs on first composition and again whenever the page count or the error changes, so the
        // workspace may hear more than once per document; the error is passed only as present or
        // absent.
        workspace.noteOpenSettled(workspace.primary.pageCount, workspace.primary.error != null)
    }
    // Tell the workspace whether the window is compact, so it can choose its layout.
    val compactReaderWidth = isCompactReaderWidth()
    // Written from an effect, so the value lands after the composition that measured it. Code that
    // reads workspace.compactWidth in the same pass, such as the dual-pane entry of the top menu,
    // sees the previous value until the next recomposition.
    LaunchedEffect(workspace, compactReaderWidth) { workspace.compactWidth = compactReaderWidth }
    // active is the controller that gets reading mode and the overlays; controllers lists every
    // pane that the per-controller effects below iterate.
    val active = workspace.active
    val controllers = workspace.controllers
    val export = rememberPaperExport(active)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The theme controller, scoped to the workspace.
    val themes = remember(workspace) { ReaderThemes(workspace, context, scope, host) }
    // The manuscript controller, scoped to the workspace. Manuscripts is
    // initialised here before the controller is built.
    val manuscript = remember(workspace) {
        // Inside remember, so Manuscripts.init runs once per workspace and always before the
        // controller that is built right after it.
        Manuscripts.init(context)
        ReaderManuscript(workspace, context, scope, themes)
    }
    // Runs once for each new manuscript controller; recompositions with the same controller do not
    // restore again.
    LaunchedEffect(manuscript) { manuscript.store.restoreIfNeeded() }
    // The manuscript picker: a picked document is opened in the manuscript controller.
    val launcher = rememberLauncherForActivityResult(ManuscriptPicker) { uri ->
        if (uri != null) manuscript.openManuscript(uri, via = Analytics.Via.MENU)
    }
    // Reassigned on every composition, so the controller's pick callback always launches the
    // launcher registered by the current composition, offering the MIME types ManuscriptFormat
    // lists.
    manuscript.pick = { launcher.launch(ManuscriptFormat.MIME_TYPES) }
    // The manuscript drop target on the reader root: a dropped document is
    // opened in the same controller, an unsupported one is reported by name.
    val drop = remember { ManuscriptDropState() }
    // The same modifier wraps the reading tree in reading mode and the panes otherwise, so a drop
    // anywhere on the reader reaches this state; the drop overlays composed later read the same
    // ManuscriptDropState.
    val dropModifier = Modifier.manuscriptDropTarget(
        state = drop,
        onManuscript = { uri, name -> manuscript.openManuscript(uri, Analytics.Via.DRAG, name) },
        onUnsupported = { name -> manuscript.unsupportedName = name },
    )
    ReaderKeyHandlers(workspace, host, export, themes)
    // Paper keys go to the page view while the reader is shown; reading mode sets its own front
    // over this one and gives it back.
    DisposableEffect(Unit) {
        // Keyed on Unit, so the front is saved and replaced once when the screen enters
        // composition and restored only when it leaves; restoring the saved value rather than a
        // fixed one keeps whatever front was set before the reader.
        val before = KeyDispatcher.shared.front
        KeyDispatcher.shared.front = KeyFront.READER_PDF
        onDispose { KeyDispatcher.shared.front = before }
    }
    // Route theme reveals into this reader while it is shown.
    DisposableEffect(themes) {
        // Built once per themes instance; every reveal routed here goes to themes.reveal with null
        // as its second argument.
        val reveal: (NoteSource, Analytics.OpenVia) -> Unit = { note, via ->
            themes.reveal(note, null, via)
        }
        ThemeReveals.inReader = reveal
        // The DisposableEffect returns ReaderRevealDisposer built around the same lambda, so its
        // dispose runs when themes changes or the screen leaves composition.
        ReaderRevealDisposer(reveal)
    }
    // A pending reveal is applied to a controller once its document has pages.
    for (controller in controllers) key(controller) {
        // firstPageReady and pending serve only as keys. The effect restarts when the document
        // gains pages or a new pending reveal is posted, and the body checks the live page count
        // again, so a controller with zero pages never consumes the reveal.
        val firstPageReady = controller.pageCount > 0
        val pending = ThemeReveals.pending
        LaunchedEffect(controller, firstPageReady, pending) {
            if (controller.pageCount > 0) themes.consumePending(controller)
        }
    }
    // Tell each pane's figure export that the reader resumed.
    LifecycleResumeEffect(controllers) {
        // Keyed on the controllers list, so adding or removing a pane while resumed runs resumed()
        // again on every controller, not only on a real resume.
        controllers.forEach { it.figureExport.resumed() }
        // Nothing needs undoing on pause, but the effect must still return this cleanup block.
        onPauseOrDispose { }
    }
    // A ready figure export is handed to the share sheet; the share is marked
    // handled whether or not the share sheet could be shown.
    for (controller in controllers) key(controller) {
        // Read in composition so the effect below restarts each time the share object changes; a
        // null share starts the effect and it does nothing.
        val share = controller.figureExport.share
        LaunchedEffect(share) {
            if (share != null) {
                runCatching {
                    shareFiles(context, listOf(share.file), share.mimeType)
                }
                controller.figureExport.shareHandled()
            }
        }
    }

    // Re-assert the dark page appearance on every controller whenever the
    // preference or the set of controllers changes.
    val pageDark = AppPrefs.pdfPageLook.darkened
    // The preference value is both key and argument. Changing it, or the list of controllers,
    // restarts the effect, so a newly added pane picks up the current setting without any
    // preference change.
    LaunchedEffect(pageDark, controllers) {
        controllers.forEach { it.setPageDark(pageDark) }
    }
    // Same re-assert for the page color.
    val pageColor = AppPrefs.pageColor
    LaunchedEffect(pageColor, controllers) {
        // Same pattern; the body reads AppPrefs.pageColor again when it runs instead of the
        // captured key, which is the same value unless the preference changed in between.
        controllers.forEach { it.setPageColor(AppPrefs.pageColor) }
    }
    // Same re-assert for the scroll mode.
    val scrollMode = AppPrefs.scrollMode
    LaunchedEffect(scrollMode, controllers) {
        controllers.forEach { it.selectScrollMode(AppPrefs.scrollMode) }
    }
    // Same re-assert for stylus-only ink.
    val stylusOnly = AppPrefs.stylusOnlyInk
    LaunchedEffect(stylusOnly, controllers) {
        controllers.forEach { it.applyStylusOnly(AppPrefs.stylusOnlyInk) }
    }
    // Same re-assert for the e-ink-optimized setting.
    val einkOptimized = AppPrefs.einkOptimized
    LaunchedEffect(einkOptimized, controllers) {
        controllers.forEach { it.applyEinkOptimized(AppPrefs.einkOptimized) }
    }
    // Reading mode with an open document: load the figures and reading
    // bookmarks, and lay the panes out against the measured viewport.
    if (active.readingMode) {
        active.openDocument?.let { open ->
            LaunchedEffect(active) {
                // Keyed on the active controller: switching the active pane loads figures and
                // reading bookmarks for the new one, while recompositions of the same controller
                // do not call these again.
                active.structure.loadFiguresIfNeeded()
                active.loadReadingBookmarks()
            }
            // Here the drop target wraps the whole reading tree; in the page layout it reaches the
            // panes through ReadingPanes' modifier instead.
            Box(Modifier.fillMaxSize().then(dropModifier)) {
                ReadingPanes(
                    workspace = active,
                    themes = themes,
                    workspaceHost = workspace,
                    host = host,
                    manuscript = manuscript,
                    drop = drop,
                    export = export,
                    openDocument = open,
                )
                // Composed after the panes inside the same Box, so the notices and the conflict
                // sheet paint above the reading view.
                ReaderPaneOverlays(workspace = workspace, export = export)
            }
            // These sit outside the Box. readerBoxContent draws none of them itself, whereas in
            // the page layout ReaderScreenContent composes the theme and manuscript overlays and
            // readerPageArea the annotation dialogs.
            AnnotationDialogs(active)
            ThemeOverlays(themes)
            ManuscriptOverlays(manuscript)
            // Floats over the reader without leaving the document.
            SimilarSheetHost(workspace = workspace, host = host)
            // Returns from the composable so the page layout below is not composed in the same
            // pass.
            return
        }
    }

    // Page layout: the panes, then the workspace overlays and the similar-passages sheet on the
    // same Surface, so both paint above the panes.
    Surface(modifier = Modifier.fillMaxSize()) {
        // No openDocument is passed, so ReadingPanes takes its ReaderScreenContent branch even if
        // reading mode is on without a document.
        ReadingPanes(
            workspace = active,
            themes = themes,
            workspaceHost = workspace,
            host = host,
            manuscript = manuscript,
            drop = drop,
            export = export,
            modifier = Modifier.fillMaxSize().then(dropModifier),
        )
        // The reader overlays float over the reading panes once the primary
        // document is open.
        val surfaceOpen = workspace.primary.openDocument
        // Checks the primary controller's document, not the active one's, so in dual pane the
        // overlays appear once the primary has opened even while the other pane is still loading.
        if (surfaceOpen != null) {
            ReaderPaneOverlays(workspace = workspace, export = export)
        }
        // Floats over the reader without leaving the document.
        SimilarSheetHost(workspace = workspace, host = host)
    }
}


/**
 * The panes of the [workspace] controller: in reading mode with its [openDocument], the reading
 * view with its split, trailing column and sidebar; otherwise the page area and its panels.
 */
@Composable
private fun ReadingPanes(
    workspace: ReaderController,
    themes: ReaderThemes,
    workspaceHost: ReaderWorkspace,
    host: ReaderHost?,
    manuscript: ReaderManuscript,
    drop: ManuscriptDropState,
    export: PaperExport,
    openDocument: OpenPdfDocument? = null,
    modifier: Modifier = Modifier,
) {
    // Only the reading-mode branch passes a document, so its presence alone selects the reading
    // layout.
    if (openDocument != null) {
        // BoxWithConstraints supplies the measured maxWidth and maxHeight; its scope is handed on
        // explicitly because readerBoxContent is not an extension on it.
        BoxWithConstraints(modifier.fillMaxSize()) {
            readerBoxContent(workspace, themes, workspaceHost, host, manuscript, drop, openDocument, export, this)
        }
    } else {
        ReaderScreenContent(modifier, themes, workspace, manuscript, drop, workspaceHost, host, export)
    }
}

/**
 * What floats over every pane of the workspace, in reading mode too: the archive import
 * confirmation, the export and shelf-edge notices and the sync conflict sheet.
 */
@Composable
private fun ReaderPaneOverlays(workspace: ReaderWorkspace, export: PaperExport) {
    // The import plan and the conflict sheet come from the active controller, the shelf-edge
    // notice from the workspace itself.
    val controller = workspace.active
    Box(Modifier.fillMaxSize()) {
        // Built inside the Box so align() resolves against it; the export pill uses it to sit
        // under the status bar.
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
                        papers = 0,
                    )
                },
                confirmButton = {
                    TextButton(onClick = { controller.export.applyArchive(plan) }) {
                        // The confirm button only calls applyArchive with the plan; unlike both
                        // cancel paths, it neither clears archiveConfirm here nor reports a
                        // cancelled package import with zero papers.
                        ImportConfirmLabel()
                    }
                },
                dismissButton = {
                    TextButton(onClick = {
                        controller.export.archiveConfirm = null
                        Analytics.importCompleted(
                            Analytics.ImportKind.PACKAGE,
                            Analytics.ImportOutcome.CANCELLED,
                            papers = 0,
                        )
                    }) {
                        ImportCancelLabel()
                    }
                },
                title = { ImportTitle() },
                text = {
                    Column {
                        // The summary takes the plan's annotation count and a second string,
                        // chosen by plan.hasInk and resolved first, as its format arguments.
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
                        // Shown in the error colour, but the confirm button stays enabled, so a
                        // package made for another document can still be applied.
                        if (!plan.matchesThisDocument) {
                            // The package was made for a different document.
                            Text(
                                stringResource(R.string.reader_import_mismatch),
                                modifier = Modifier.padding(top = 8.dp),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        // Always shown, whatever the plan contains.
                        Text(
                            stringResource(R.string.reader_import_replaces),
                            modifier = Modifier.padding(top = 8.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                },
            )
        }
        // The pill stays in the pinned spot for as long as export.busy is true.
        if (export.busy) {
            ChromePill(pinnedModifier, text = { ExportBusyLabel() })
        }
        // Keyed on edge: the clearing coroutine restarts if the notice flips between FIRST and
        // LAST, and is cancelled if the notice turns null first, because this block then leaves
        // composition.
        workspace.shelfEdgeNotice?.let { edge ->
            LaunchedEffect(edge) { clearShelfEdgeNoticeLater(workspace) }
            ChromePill(
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 24.dp),
                text = {
                    Text(
                        stringResource(
                            when (edge) {
                                // The when covers both ShelfEdge values without an else, so a new
                                // value needs its own string here.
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
        // Composed last in the Box, so an open conflict sheet paints above the pills.
        if (controller.conflicts.sheetOpen) ConflictResolutionSheet(controller)
    }
}


/**
 * Content of the reader's box: decides the trailing column and the sidebar from the
 * available width, then lays out the citation sheet, the section row, the guide layer,
 * the sticky notes and the manuscript drop overlay. Children are painted in order.
 */
@Composable
private fun readerBoxContent(controller: ReaderController, themes: ReaderThemes, workspace: ReaderWorkspace, host: ReaderHost?, manuscript: ReaderManuscript, state: ManuscriptDropState, document: OpenPdfDocument, export: PaperExport, boxWithConstraints: BoxWithConstraintsScope) {
                // The trailing column and the sidebar are decided from the box width.
                val columnFits = boxWithConstraints.maxWidth >= READING_SLOT_MIN_WIDTH
                // Written during composition before resolve() is called, so the themes controller
                // resolves against this pass's width and fit rather than the last one.
                themes.readerWidth = boxWithConstraints.maxWidth
                themes.columnFits = columnFits
                // A Figure result is matched by type, Theme and Manuscript by equality; the three
                // flags then drive both the fit check and the declared sections below.
                val themeResolved = themes.resolve(controller, columnFits)
                val isFigure = themeResolved is ReaderTrailingColumn.Figure
                val isTheme = themeResolved == ReaderTrailingColumn.Theme
                val isManuscript = themeResolved == ReaderTrailingColumn.Manuscript

                // Example for the check below: with a 1000dp box and a 320dp slot, a trailing
                // column leaves 1000 − 320 − 300 = 380dp of text, under 400, so no sidebar; with
                // no trailing column 700dp remain and the sidebar fits.
                val figureSlotWidth = figureSlotWidth(boxWithConstraints.maxWidth)
                // The sidebar fits only if the text keeps its minimum width beside it.
                val sidebarFits = (boxWithConstraints.maxWidth -
                    (if (isFigure || isTheme || isManuscript) figureSlotWidth else 0.dp) -
                    READING_SIDEBAR_WIDTH) >= READING_TEXT_MIN_WIDTH
                // The sidebar needs both room and the controller's own switch; sidebarVisible
                // alone does not show it on a narrow box.
                val showSidebar = sidebarFits && controller.sidebarVisible
        // Title of the citation whose sheet is shown; null while no sheet is open.
        val citedTextState = remember(controller) {
            // Keyed on controller, so switching the active controller forgets any open citation
            // sheet. ReadingContent writes a title into this same state object to open the sheet
            // below.
            mutableStateOf<String?>(null)
        }
        var citedText by citedTextState
        val rememberOpenCited = rememberCitedPaperOpener(workspace, host)
        val structure = controller.structure
        // Rebuilt when the controller or columnFits changes, since onPin exists only while a
        // column fits. ReadingFigureSource hands out 1-based page numbers; the lambdas subtract
        // one where ReaderStructure takes a page index.
        val figureSource = remember(controller, columnFits) {
            ReadingFigureSource(
                image = { sourcePage, caption -> figureBitmap(structure, sourcePage, caption) },
                region = { pageIndex, rect -> structure.cropRegion(pageIndex, rect) },
                page = { sourcePage -> structure.wholePage(sourcePage - 1) },
                // The formula is drawn at the column's width, so that width over the formula's
                // gives its pixels per point.
                inlineMath = { sourcePage, rect, columnWidth ->
                    structure.inlineMathMask(sourcePage - 1, rect, columnWidth / rect.width())
                },
                imageBounds = { sourcePage, caption ->
                    findFigureEntry(structure, sourcePage, caption)?.let(structure::figureCropBounds)
                },
                onPin = if (!columnFits) null else { item ->
                    val entry =
                        findFigureEntry(structure, item.sourcePage, item.captionText ?: item.text)
                            ?: structure.figureEntries
                                ?.firstOrNull { it.pageIndex == item.sourcePage - 1 }
                    // Lookup order: a caption-prefix match on the item's page (captionText, else
                    // its text), then the first figure anywhere on that page; with neither, the
                    // pin does nothing and no hint is marked.
                    if (entry != null) {
                        themes.figurePinned()
                        controller.pinFigure(entry.id)
                        // Pinning a figure counts as using both figure hints.
                        HintCenter.featureUsed(HintId.READING_MODE_FIGURES)
                        HintCenter.featureUsed(HintId.FIGURE_PANEL)
                    }
                },
                onFigureAction = { action, item -> controller.figureExport.perform(action, item) },
            )
        }
        // Recreated each pass and handed to the section row as its main content; it passes the
        // width flags, the structure and the shared cited-text state on to ReadingContent.
        val figureSheet: @Composable (Modifier) -> Unit = { modifier ->
            ReadingContent(document, controller, figureSource, sidebarFits, columnFits, structure, citedTextState, themes, isTheme, manuscript, isManuscript, workspace, modifier)
        }
        // The sheet exists while citedText holds a title. The LaunchedEffect inside runs once each
        // time the sheet enters composition, not again when the title changes while it stays open.
        citedText?.let { query ->
            LaunchedEffect(Unit) {
                HintCenter.featureUsed(HintId.CITED_PAPER)
            }
            // Remembered per controller and title so the sheet gets a stable loader that calls the
            // controller's suspending citation lookup for that title.
            val onOpenCited = remember(controller, query) {
                suspend { controller.citations.presentation(query) }
            }
            // Every way out of the sheet, opening the paper, searching the library or dismissing,
            // clears citedText, which removes the sheet on the next composition.
            ReadingCitationSheet(
                title = query,
                onOpenCited = onOpenCited,
                onRequestOpen = rememberOpenCited.alsoOnOpened { citedText = null },
                onSearchLibrary = host?.onSearchLibrary?.let { onSearch ->
                    { title: String -> citedText = null; onSearch(title) }
                },
                onDismiss = { citedText = null },
            )
        }
        // Releases the cited-beside pane when this content leaves composition.
        DisposableEffect(workspace) { CitedBesideDisposer(workspace) }
        // Non-null while a cited paper is shown beside the reading view; it takes the split's side
        // face and, with a fitting column, enables the fold handling below.
        val citedController = workspace.citedBeside.controller
        // Width left for the reading split: for example a 1400dp box with a 320dp trailing slot
        // and the 300dp sidebar leaves 1400 − 320 − 300 = 780dp.
        val freeWidth = boxWithConstraints.maxWidth -
            (if (isFigure || isManuscript || isTheme) figureSlotWidth else 0.dp) -
            (if (showSidebar) READING_SIDEBAR_WIDTH else 0.dp)
        // The panes shown in the section row.
        val preview = manuscript.preview
        // The stored order is decoded with READING_DEFAULT as fallback; the page layout decodes
        // the same preference with PDF_DEFAULT.
        val order = ReaderSectionOrder.decode(
            AppPrefs.readerSectionOrder,
            ReaderSectionOrder.READING_DEFAULT,
        )
        // Only declared sections take part in the row; MAIN is always present and the manuscript
        // section also needs a preview.
        val declared = buildSet {
            add(ReaderSection.MAIN)
            if (isFigure) add(ReaderSection.FIGURE)
            if (isTheme) add(ReaderSection.THEME)
            if (isManuscript && preview != null) add(ReaderSection.MANUSCRIPT)
            if (showSidebar) add(ReaderSection.SIDEBAR)
        }
        val rowReorder = rememberReorderRowState<ReaderSection>()
        // ReaderRowReorder combines the stored order, the declared sections and the live drag
        // state into what the section row places.
        val orderState = ReaderRowReorder(order, declared, rowReorder)
        // A second reorder state, for the faces of the reading split, kept apart from the section
        // row's.
        val paneReorder = rememberReorderRowState<ReadingFace>()
        val draggingFace = paneReorder.dragging == ReadingFace.SIDE
        // Remembered without keys; it reads AppPrefs.readingSplitSwapped when called rather than
        // at composition, so the comparison always uses the current orientation.
        val onDropOrder = remember {
            { faces: List<ReadingFace> ->
                // Swap only when the dropped order disagrees with the stored orientation,
                // so re-dropping the current order changes nothing.
                val swapped = (faces.first() == ReadingFace.SIDE) != AppPrefs.readingSplitSwapped
                // Example: stored swapped is false and the drop puts SIDE first, so true != false
                // and the split swaps; dropping another face first with swapped false gives false
                // == false and nothing happens.
                if (swapped) swapReadingSplit(ReorderInput.DRAG)
            }
        }
        val onDragSide = rememberRowDragCallbacks(paneReorder, ReadingFace.SIDE, onCommit = onDropOrder)
        // Accessibility action that swaps the reading split.
        val onSwapReadingPanes = remember { { swapReadingSplit(ReorderInput.ACCESSIBILITY) } }
        // The fold is handled only while a cited paper sits beside the text and the box is wide
        // enough for a column.
        val foldEnabled = citedController != null && columnFits
        val foldPosture by rememberFoldPosture()
        // Filled by the main column's onGloballyPositioned in sectionRowContent, and only while
        // foldEnabled.
        val foldRectState = remember { mutableStateOf<FoldRect?>(null) }
        val density = LocalDensity.current
        // Width of the side face when a fold splits the screen; null without a usable fold.
        val foldRect = foldRectState.value
        // Null when no bounds are known yet or FoldSplit.resolve finds no divider;
        // sectionRowContent then falls back to its width ratio. settleCap is 160dp in pixels at
        // the current density.
        val sideDp = foldRect?.let { rect ->
            val settleCap = with(density) { 160.dp.roundToPx() }
            FoldSplit.resolve(rect, foldPosture, settleCap)?.let { divider ->
                with(density) { FoldSplit.sideWidthPx(rect, divider, AppPrefs.readingSplitSwapped).toDp() }
            }
        }
        // The layout decisions go in positionally: sideDp as splitWidth, freeWidth as
        // availableWidth and figureSlotWidth as the panelSize every trailing panel takes.
        ReaderSectionRow(orderState.order, orderState.state, Modifier.fillMaxSize()) {
            sectionRowContent(paneReorder, sideDp, foldEnabled, freeWidth, controller, isFigure, orderState, figureSlotWidth, isTheme, isManuscript, preview, showSidebar, foldRectState, figureSheet, citedController, draggingFace, onDragSide, onSwapReadingPanes, workspace, host, themes, export, manuscript)
        }
        // Pinning from the guide layer also opens the figure slot.
        val onGuidePinImage = remember(themes, controller) {
            { -> themes.figurePinned(); controller.structure.figureSlotVisible = true }
        }
        // Painted after the section row, with false as its last argument where readerPageArea
        // passes true; pinning from this layer also opens the figure slot through onGuidePinImage.
        with(boxWithConstraints) { ReadingGuideLayer(controller, host, onGuidePinImage, false) }
        // Painted after the guide layer and the pane row, so the notes sit above both.
        StickyNotePanels(controller = controller, containerWidth = boxWithConstraints.maxWidth, containerHeight = boxWithConstraints.maxHeight)
        // Drop target for adding a paper to the manuscript, above the panes.
        ManuscriptDropOverlay(state)
}

private fun readCitedText(state: MutableState<String?>): String? = state.value

private fun selectCitedTitle(
    scholarlyExportState: MutableState<String?>,
    select: (String) -> Unit,
    title: String,
) {
    // Clear the cited text before handing the title on.
    scholarlyExportState.value = null
    select(title)
}

// Finds the figure on the given 1-based page whose caption starts like the expected one.
internal fun findFigureEntry(
    structure: ReaderStructure,
    pageNumber: Int,
    expectedCaption: String?,
): ReaderStructure.FigureEntry? = structure.figureEntries?.firstOrNull {
    // The index is 0-based, so page 3 matches entries with pageIndex 2; captions are compared on
    // their first 40 characters only, and a null expected caption never matches.
    it.pageIndex == pageNumber - 1 && expectedCaption != null &&
        it.caption.take(40) == expectedCaption.take(40)
}

@Composable
private fun ReadingContent(
    document: OpenPdfDocument,
    readerState: ReaderController,
    figureSource: ReadingFigureSource,
    manuscriptMenuOpen: Boolean,
    manuscriptDropTargetActive: Boolean,
    readerStructure: ReaderStructure?,
    citedText: MutableState<String?>,
    readingThemes: ReaderThemes,
    readingMenuVisible: Boolean,
    manuscript: ReaderManuscript,
    manuscriptHasCandidates: Boolean,
    workspace: ReaderWorkspace,
    modifier: Modifier,
) {
    val readingFileId = readerState.readingFileId
    // Remembered per structure; with a null structure the loader returns null.
    val loader = remember(readerStructure) { suspend { readerStructure?.readingEnvelope() } }
    // Writes into the same MutableState readerBoxContent reads, so looking up an article here
    // opens ReadingCitationSheet there on the next composition.
    val onReaderLookup = remember(citedText) {
        { title: String ->
            citedText.value = title
            Analytics.featureUsed(Analytics.Feature.CITATION_CARD, surface = Analytics.Surface.READING)
        }
    }
    // Both capture callbacks forward to the themes controller together with the controller they
    // came from.
    val onReadingSelection = remember(readingThemes, readerState) {
        { selection: ReadingThemeCapture -> readingThemes.sendReadingSelection(readerState, selection) }
    }
    val onReadingMarkup = remember(readingThemes, readerState) {
        { highlight: StoredHighlight -> readingThemes.sendReadingMarkup(readerState, highlight) }
    }
    val onToggleTheme = remember(readingThemes) { { readingThemes.toggle() } }
    val manuscriptMenu = manuscript.menu(manuscriptHasCandidates)
    // The swap entry exists only with a cited paper beside and the manuscriptDropTargetActive flag
    // set (the caller passes columnFits there), or when the controller's own reading split is on;
    // otherwise ReadingScreen gets null.
    val onSwapReadingSplit = if (
        (workspace.citedBeside.controller != null && manuscriptDropTargetActive) || readerState.readingSplit
    ) remember {
        { swapReadingSplit(ReorderInput.MENU) }
    } else {
        null
    }
    val onCloseReadingMode = remember(readerState) { { readerState.closeReadingMode() } }

    // Reading mode keeps its own appearance (SYSTEM follows the app's); light takes the page colour.
    val readingDark = when (AppPrefs.readingAppearance) {
        Appearance.LIGHT -> false
        Appearance.DARK -> true
        Appearance.SYSTEM -> isAppDark()
    }
    BradaniaThemeOverride(readingDark, AppPrefs.pageColor.readingPaper(readingDark)) {
        ReadingScreen(
            document = document,
            fileId = readingFileId,
            readerState = readerState,
            figureSource = figureSource,
            manuscriptMenuOpen = manuscriptMenuOpen,
            manuscriptDropTargetActive = manuscriptDropTargetActive,
            loadLayout = loader,
            onLookupArticle = onReaderLookup,
            onReadingSelection = onReadingSelection,
            onReadingMarkup = onReadingMarkup,
            onToggleTheme = onToggleTheme,
            readingMenuVisible = readingMenuVisible,
            manuscriptMenu = manuscriptMenu,
            onSwapSplit = onSwapReadingSplit,
            modifier = modifier,
            onCloseReadingMode = onCloseReadingMode,
        )
    }
}

/**
 * The page area and its panels in one reorderable row: figure slot, sidebar, theme and
 * manuscript columns beside the page on wide panes, drawn over the page on compact ones.
 */
@Composable
private fun ReaderScreenContent(
    modifier: Modifier,
    themes: ReaderThemes,
    controller: ReaderController,
    manuscript: ReaderManuscript,
    state: ManuscriptDropState,
    workspace: ReaderWorkspace,
    host: ReaderHost?,
    export: PaperExport,
) {
    BoxWithConstraints(Modifier.fillMaxSize().then(modifier)) {
        // Unlike reading mode, which needs READING_SLOT_MIN_WIDTH for a column, this layout counts
        // any pane from 640dp up as wide: a 700dp pane gets trailing columns here but not in
        // reading mode.
        val compact = maxWidth < COMPACT_PANE_WIDTH

        // Tell the themes how wide the reader is and whether a trailing column fits,
        // then resolve which trailing column is active.
        themes.readerWidth = maxWidth
        themes.columnFits = !compact
        val activeColumn = themes.resolve(controller, !compact)
        val themeActive = activeColumn == ReaderTrailingColumn.Theme
        val manuscriptActive = activeColumn == ReaderTrailingColumn.Manuscript
        // On compact panes the figure slot follows figureSlotVisible alone, since it floats over
        // the page; on wide panes it also needs the resolved column to be Figure.
        val figureActive =
            controller.structure.figureSlotVisible &&
                (compact || activeColumn is ReaderTrailingColumn.Figure)
        val slotWidth = figureSlotWidth(maxWidth)
        val manuscriptPreview = manuscript.preview
        val liveOrder = ReaderSectionOrder.decode(AppPrefs.readerSectionOrder, ReaderSectionOrder.PDF_DEFAULT)
        // Side sections only join the row on wide panes.
        val availableSections =
            buildSet {
                add(ReaderSection.MAIN)
                if (!compact) {
                    if (figureActive) add(ReaderSection.FIGURE)
                    if (controller.sidebarVisible) add(ReaderSection.SIDEBAR)
                    if (themeActive) add(ReaderSection.THEME)
                    if (manuscriptActive && manuscriptPreview != null) add(ReaderSection.MANUSCRIPT)
                }
            }
        val rowState = rememberReorderRowState<ReaderSection>()
        val stage = ReaderRowReorder(liveOrder, availableSections, rowState)
        // The panels below are composed according to stage.shown, while ReaderSectionRow is given
        // stage.order and stage.state for placement.
        val order = stage.shown
        ReaderSectionRow(stage.order, stage.state, Modifier.fillMaxSize()) {
            // The main page is always shown.
            ReaderPageArea(
                workspace,
                host,
                Modifier.layoutId(ReaderSection.MAIN),
                themes,
                export,
                manuscript,
            )
            if (ReaderSection.FIGURE in order) {
                // The figure slot keeps the fixed FIGURE_SLOT_WIDTH here, while the theme and
                // manuscript columns take figureSlotWidth(maxWidth).
                ReorderablePanel(
                    ReaderSection.FIGURE,
                    stringResource(R.string.figure_slot_toggle),
                    stage,
                    FIGURE_SLOT_WIDTH,
                    Modifier
                        .layoutId(ReaderSection.FIGURE)
                        .statusBarsPadding(),
                ) { panelMod ->
                    ReaderFigureSlot(controller, panelMod, FIGURE_SLOT_WIDTH)
                }
            }
            if (ReaderSection.SIDEBAR in order) {
                ReorderablePanel(
                    ReaderSection.SIDEBAR,
                    stringResource(R.string.library_sidebar_toggle),
                    stage,
                    READING_SIDEBAR_WIDTH,
                    Modifier
                        .layoutId(ReaderSection.SIDEBAR)
                        .statusBarsPadding(),
                ) { panelMod ->
                    ReaderSidebar(
                        controller,
                        panelMod,
                        READING_SIDEBAR_WIDTH,
                    )
                }
            }
            if (ReaderSection.THEME in order) {
                ReorderablePanel(
                    ReaderSection.THEME,
                    stringResource(R.string.themes_none),
                    stage,
                    slotWidth,
                    Modifier
                        .layoutId(ReaderSection.THEME)
                        .statusBarsPadding(),
                ) { panelMod ->
                    ThemeColumn(themes.themeHost, slotWidth, themes::closeColumn, panelMod)
                }
            }
            // The preview is checked again so the smart cast hands ManuscriptPanel a non-null
            // preview.
            if (ReaderSection.MANUSCRIPT in order && manuscriptPreview != null) {
                ReorderablePanel(
                    ReaderSection.MANUSCRIPT,
                    manuscriptPreview.displayName,
                    stage,
                    slotWidth,
                    Modifier
                        .layoutId(ReaderSection.MANUSCRIPT)
                        .statusBarsPadding(),
                ) { panelMod ->
                    ManuscriptPanel(manuscriptPreview, slotWidth, manuscript, panelMod)
                }
            }
        }

        // Compact: the figure slot and sidebar are drawn over the page instead of beside it.
        if (compact && (controller.sidebarVisible || figureActive)) {
            // No side section joins the row on compact panes, so this is the only place the
            // sidebar or the figure slot appears there.
            PanelsOverPage(this, controller, figureActive, maxWidth)
        }

        // Composed after the row and the floating panels so the drop overlay, theme and manuscript
        // overlays paint above them.
        ManuscriptDropOverlay(state)
        ThemeOverlays(themes)
        ManuscriptOverlays(manuscript)
    }
}

/** Content of the manuscript panel inside the reorderable split. */
@Composable
private fun ColumnScope.ManuscriptPanel(
    preview: ManuscriptPreview,
    width: Dp,
    manuscript: ReaderManuscript,
    modifier: Modifier,
) {
    // Picking another document and closing the column go straight to the manuscript controller;
    // the lambdas are remembered per controller.
    ManuscriptColumn(
        preview,
        width,
        onPickAnother = remember(manuscript) { { manuscript.pickManuscript() } },
        onClose = remember(manuscript) { { manuscript.closeColumn() } },
        modifier = modifier,
    )
}

@Composable
private fun ManuscriptOverlays(manuscript: ReaderManuscript) {
    // The sheet needs both sheetShown and a preview; with the flag on and no preview nothing is
    // drawn and the flag stays set.
    if (manuscript.sheetShown) {
        manuscript.preview?.let { preview ->
            ManuscriptSheet(
                preview = preview,
                onPickAnother = remember(manuscript) {
                    {
                        manuscript.sheetShown = false
                        manuscript.pickManuscript()
                    }
                },
                onDismiss = remember(manuscript) { { manuscript.sheetShown = false } },
                // No room for a column → nothing to put the choice beside.
                onShowBeside = if (manuscript.columnFits) remember(manuscript) { { manuscript.showBeside() } } else null,
            )
        }
    }
    // Alert naming the file that was picked but cannot be opened.
    manuscript.unsupportedName?.let { name ->
        AlertDialog(
            onDismissRequest = remember(manuscript) { { manuscript.unsupportedName = null } },
            text = { Text(stringResource(R.string.manuscript_unsupported, name)) },
            confirmButton = {
                TextButton(onClick = remember(manuscript) { { manuscript.unsupportedName = null } }) {
                    DismissLabel()
                }
            },
        )
    }
}

@Composable
private fun ThemeOverlays(themes: ReaderThemes) {
    // Both overlays follow flags on the themes controller only, so they can show at the same time.
    if (themes.sheetShown) {
        ThemeSheet(themeHost = themes.themeHost, onDismiss = remember(themes) { { themes.sheetShown = false } })
    }
    if (themes.newThemeDialog) {
        // Creating passes the entered name to createTheme; dismissing calls dismissNewTheme
        // instead of clearing the flag here.
        NewThemeDialog(
            onCreate = remember(themes) { { name -> themes.createTheme(name) } },
            onDismiss = remember(themes) { { themes.dismissNewTheme() } },
        )
    }
}

/**
 * The scrim and the side panel (sidebar or figure slot) floating over the page.
 */
@Composable
private fun PanelsOverPage(
    scope: BoxScope,
    controller: ReaderController,
    slotVisible: Boolean,
    paneWidth: Dp,
) {
    // Closes the sidebar if it is open, otherwise hides the figure slot.
    val dismiss = {
        if (controller.sidebarVisible) {
            // With both panels open the sidebar closes first, matching the when below, which then
            // draws only the sidebar; a second dismiss hides the figure slot.
            controller.sidebarVisible = false
        } else {
            controller.structure.figureSlotVisible = false
        }
    }
    // Active whenever this composable is composed, so while a panel floats over the page the back
    // press goes to dismiss.
    BackHandler(onBack = dismiss)
    // Tapping the scrim dismisses the open panel.
    val dismissSource = remember { MutableInteractionSource() }
    // The scrim covers the whole pane with the scrim colour at 32% alpha and takes taps without a
    // ripple; a tap runs the same dismiss as back.
    Box(
        modifier = Modifier.fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.32f))
            .clickable(interactionSource = dismissSource, indication = null, onClick = dismiss),
    )
    // Aligns the panel to the vertical centre of the end edge of the scope passed in, inside the
    // status and navigation bar insets.
    val gutter = with(scope) { Modifier.align(Alignment.CenterEnd) }.statusBarsPadding().navigationBarsPadding()
    // Cap the panel so a slice of the page stays in sight beside it.
    val panelWidth = minOf(320.dp, paneWidth - PANEL_PEEK_WIDTH)
    when {
        // Only the sidebar gets a close callback, which clears sidebarVisible.
        controller.sidebarVisible -> ReaderSidebar(controller, gutter.then(Modifier), panelWidth) {
            controller.sidebarVisible = false
        }
        slotVisible -> ReaderFigureSlot(controller, gutter.then(Modifier), panelWidth)
    }
}

/**
 * The page pane of the workspace's active paper with everything laid over it; [noteOverlays]
 * adds the annotation dialogs and sticky notes, [readingSide] the reading split's band.
 */
@Composable
private fun ReaderPageArea(
    workspace: ReaderWorkspace,
    host: ReaderHost?,
    modifier: Modifier,
    themes: ReaderThemes,
    export: PaperExport,
    manuscript: ReaderManuscript,
    noteOverlays: Boolean = true,
    readingSide: ReadingSideBand? = null,
) {
    val active = workspace.active
    // Remembered once per page area; the same instance counts fingers on the whole area here and
    // is passed to the edge-swipe strips inside readerPageArea.
    val glass = remember { FingersOnGlass() }
    // Tracks the fingers touching the whole page area.
    BoxWithConstraints(modifier.fillMaxSize().countFingers(glass)) {
        // noteOverlays arrives there as showAnnotationDialogs, and readingSide as band.
        readerPageArea(workspace, active, readingSide, host, glass, themes, export, noteOverlays, manuscript)
    }
}

/**
 * The reader's top menu: undo, redo, the toolbar actions (folded into the overflow on compact
 * panes with [noAnnotationChrome]), bookmark, find, sync and the overflow menu.
 */
@Composable
private fun BoxWithConstraintsScope.readerPageAreaMenu(
    controller: ReaderController,
    host: ReaderHost?,
    themes: ReaderThemes,
    workspace: ReaderWorkspace,
    export: PaperExport,
    noAnnotationChrome: Boolean,
    manuscript: ReaderManuscript,
    menu: ReaderTranslationMenu?,
) {
    val context = LocalContext.current
    val importBadFile = stringResource(R.string.reader_import_bad_file)
    // Registered with OpenDocument; a cancelled pick delivers null, which previewArchiveFrom
    // ignores.
    val onImport = { uri: Uri? -> previewArchiveFrom(controller, importBadFile, context, uri) }
    val openImport = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
        onImport,
    )
    // The picker offers only JSON and generic binary documents.
    val importArchive = { openImport.launch(arrayOf("application/json", "application/octet-stream")) }
    // The shelf entry needs a host and at least one open paper; its badge is the paper count as
    // text.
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
            val expanded = OpenDocumentsSession.papers.size.toString()
            add(
                ReaderMenuAction(
                    active,
                    Icons.Outlined.Layers,
                    active = OpenDocumentsSession.shelfExpanded,
                    badge = expanded,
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
        // Turning the slot on notifies themes.figurePinned(); turning it off does not. Its hint is
        // dropped when actions fold into the overflow.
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
        // Toggles the theme column; the entry shows as active while themes reports the column
        // shown.
        add(
            ReaderMenuAction(
                figureDisabledReason,
                Icons.Outlined.Lightbulb,
                active = themes.columnShown,
                hint = HintId.RESEARCH_THEME.takeUnless { noAnnotationChrome },
                onClick = { themes.toggle() },
            ),
        )
        // Reads the workspace-wide compact flag set in ReaderScreen, while the rest of this menu
        // folds on the pane's own compact width, passed as noAnnotationChrome.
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
        // Export and import are always in the list; import launches the archive picker registered
        // above.
        add(ReaderMenuAction(exportLabel, Icons.Outlined.Share, onClick = { export.run() }))
        add(ReaderMenuAction(importLabel, Icons.Outlined.FileOpen, onClick = { importArchive() }))
        // Added only on desktop and only when actions are shown inline, so the folded list never
        // carries it.
        if (!noAnnotationChrome && AppPrefs.deviceRole == DeviceRole.DESKTOP) {
            val manuscriptMenu = manuscript.menu(manuscript.columnShown)
            // With a manuscript named the entry toggles the column; otherwise it opens one.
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
        // Undo and redo stay in the row in both modes, disabled when the controller reports
        // nothing to undo or redo.
        IconButton(onClick = { controller.undo() }, enabled = controller.canUndo) { UndoIcon() }
        IconButton(onClick = { controller.redo() }, enabled = controller.canRedo) { RedoIcon() }
        // On compact panes these actions are not drawn here; they reach the overflow menu through
        // readerMenuActions below.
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
        IconButton(onClick = { controller.find.open() }) { FindIcon() }
        // The sync button exists only when the controller can sync.
        if (controller.canSync) {
            HintAnchor(HintId.SYNC_CONFLICT) {
                // While conflicts are open the button opens their sheet, as its hint says.
                IconButton(
                    onClick = {
                        if (controller.conflictCount > 0) controller.conflicts.openSheet()
                        else controller.syncAnnotations(Analytics.SyncTrigger.MANUAL)
                    },
                ) { SyncIcon() }
            }
        }
        // Built only in dual pane with a secondary present; null otherwise, which listOfNotNull
        // drops.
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
            // Example: actions [shelf, figure, theme, dual-pane, export, import] become [shelf,
            // figure, theme, dual-pane, swap, export, import]. Matching is by label text, so when
            // no entry carries the dual-pane label the swap action is not in this list.
            allActions.flatMap {
                if (it.label == local) {
                    listOfNotNull(it, actionsNoAnnotations)
                } else {
                    listOf(it)
                }
            }
        } else {
            // On wide panes only the swap action, if any, goes to the overflow; the others are
            // already in the row.
            listOfNotNull(actionsNoAnnotations)
        }
        // The manuscript menu is computed again here from columnShown; the overflow also gets the
        // translation menu and the other-PDF choice.
        ReaderOverflowMenu(
            controller = controller,
            folded = readerMenuActions,
            manuscript = manuscript.menu(manuscript.columnShown),
            translation = menu,
            otherPdfs = rememberReaderPdfChoice(controller, workspace, host),
        )
    }
}

// Reads the picked archive and hands it to the export preview; unreadable URIs are ignored.
private fun previewArchiveFrom(controller: ReaderController, name: String, context: Context, uri: Uri?) {
    // Null means the picker was cancelled.
    if (uri == null) return
    // The whole file is read into memory; any exception from the resolver or the stream, or a null
    // stream, gives null bytes and nothing is previewed.
    val bytes = runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
    // name is whatever string the caller passes (the menu passes its reader_import_bad_file text),
    // handed on with the bytes.
    if (bytes != null) controller.export.previewArchive(bytes, name)
}

// Hosts the similar-passages sheet for the first controller that asked for related passages.
@Composable
private fun SimilarSheetHost(workspace: ReaderWorkspace, host: ReaderHost?) {
    // Remembered ahead of the early returns, so work launched from the sheet outlives the sheet.
    val scope = rememberCoroutineScope()
    val opener = rememberCitedPaperOpener(workspace, host)
    // Only the first controller with a request gets a sheet; a request on a later controller is
    // not shown while an earlier one is open.
    val controller = workspace.controllers.firstOrNull { it.similar.request != null } ?: return
    val request = controller.similar.request ?: return
    val context = LocalContext.current.applicationContext
    // One indexer per application context, shared by the panel and the sheet.
    val indexer = remember(context) { SimilarPassages.indexer(context) }
    // A new panel, loaded at once, for each new request object; recompositions with the same
    // request reuse it.
    val panel = remember(request) {
        SimilarPanel(
            request,
            scope,
            { query, file -> SimilarPassages.find(context, query, file) },
            { indexer },
            multilingual = MultilingualEmbedding.forSheet(context) { indexer.store },
        ).also { it.load() }
    }
    // Opening beside needs a host and a workspace that can split.
    val canOpenBeside = host != null && workspace.canSplit
    // controller.similar.close() runs before openPassage, so the request is closed even when
    // openPassage ends up opening nothing.
    val onOpen = remember(controller, workspace, host, panel, scope, opener) {
        { result: SimilarPassages.Result, beside: Boolean ->
            controller.similar.close()
            Analytics.relatedOpened(beside)
            openPassage(workspace, host, controller, result.paper, panel.landingOf(result), beside) { documentId ->
                scope.launch(block = SimilarPaperOpening(opener, documentId, controller))
            }
        }
    }
    val onDismiss = remember(controller) { { controller.similar.close() } }
    SimilarPassagesSheet(panel, indexer, canOpenBeside, onOpen, onDismiss)
}

// Lands on the passage in a pane already showing the paper, opens the paper in a pane, or
// fetches the document first when its file isn't on the device.
private fun openPassage(
    workspace: ReaderWorkspace,
    host: ReaderHost?,
    asking: ReaderController,
    paper: OpenPaper,
    landing: PassageLanding,
    beside: Boolean,
    fetchAndOpen: (String) -> Unit,
) {
    // A paper whose file is missing is fetched by document id, with OpenOrigin.next set first;
    // without an id nothing happens and no landing is stored.
    if (!paper.file.isFile) {
        val documentId = paper.documentId ?: return
        OpenOrigin.next = Analytics.OpenVia.RELATED
        fetchAndOpen(documentId)
        return
    }
    // Outside dual pane only the primary pane is searched.
    val candidates = if (workspace.dualPane) workspace.controllers else listOf(workspace.primary)
    val open = candidates.firstOrNull {
        // Mirror panes and the asking pane are skipped, so a request never just lands in the pane
        // it came from.
        !it.mirror && it !== asking && it.readingFileId == paper.fileId
    }
    if (open != null) {
        // Pane by identity: the primary maps to LEFT, any other match to RIGHT.
        workspace.focusPane(if (open === workspace.primary) ReaderPane.LEFT else ReaderPane.RIGHT)
        open.landOnPassage(landing)
        return
    }
    val askingIsSecondary = asking === workspace.secondary
    // "Beside" opens in the pane opposite the asking one; otherwise in the asking pane.
    val toSecondary = if (beside) !askingIsSecondary else askingIsSecondary
    // Stored before the paper opens so the pane that opens it can pick the landing up; each path
    // below that opens nothing clears it again.
    PassageLanding.pending = landing
    // The paper joins the open-documents session before the branches, including paths that then
    // return without opening it.
    OpenDocumentsSession.add(paper)
    if (toSecondary) {
        workspace.showInSecondary(paper)
        // If the secondary did not take this paper, the landing is cleared and focus stays where
        // it was.
        if (workspace.secondaryPaper?.fileId != paper.fileId) {
            PassageLanding.pending = null
            return
        }
        workspace.focusPane(ReaderPane.RIGHT)
        return
    }
    // In the asking pane the host switches papers; without a host nothing opens and the landing is
    // cleared.
    if (host != null) {
        OpenOrigin.next = Analytics.OpenVia.RELATED
        host.onSwitchPaper(paper)
        return
    }
    PassageLanding.pending = null
}

// Offers onboarding hints, and marks them as used, as the reader's state changes.
@Composable
private fun ReaderHintOccasions(workspace: ReaderWorkspace, compact: Boolean) {
    // The counts and flags below are read in composition and used as keys, so each effect runs
    // when its condition flips rather than on every recomposition.
    val active = workspace.active
    val count = OpenDocumentsSession.papers.size
    // Offered after READER_BASICS_DELAY_MS, per workspace; if the workspace changes or the reader
    // leaves first, the coroutine is cancelled and nothing is offered.
    LaunchedEffect(workspace) { delay(READER_BASICS_DELAY_MS); HintCenter.offer(HintId.READER_BASICS) }
    // Keyed on the boolean, so the effect restarts only when the count crosses between zero and
    // some, not on every new annotation.
    LaunchedEffect(active.annotationCount > 0) {
        if (active.annotationCount > 0) HintCenter.featureUsed(HintId.READER_BASICS)
    }
    val freeSurface = active.freeSurface
    // The when offers at most one of the reading-mode and open-papers hints, reading mode first;
    // the two-panes offer is separate. Example: three open papers on a wide pane where the
    // reading-mode rule fails offer both OPEN_PAPERS and TWO_PANES.
    LaunchedEffect(count, freeSurface) {
        when {
            HintRules.offersReadingModeHint(count, freeSurface) && !HintCenter.isDone(HintId.READING_MODE) ->
                HintCenter.offer(HintId.READING_MODE)
            count >= 2 -> HintCenter.offer(HintId.OPEN_PAPERS)
        }
        if (count >= 3 && !compact) HintCenter.offer(HintId.TWO_PANES)
    }
    LaunchedEffect(active.readingMode) {
        if (active.readingMode) HintCenter.featureUsed(HintId.READING_MODE)
    }
    LaunchedEffect(OpenDocumentsSession.shelfExpanded) {
        if (OpenDocumentsSession.shelfExpanded) HintCenter.featureUsed(HintId.OPEN_PAPERS)
    }
    LaunchedEffect(workspace.dualPane) {
        if (workspace.dualPane) HintCenter.featureUsed(HintId.TWO_PANES)
    }
    // Missing figure entries count as zero.
    val figureCount = active.structure.figureEntries?.size ?: 0
    LaunchedEffect(figureCount >= 3, compact) {
        if (figureCount >= 3 && !compact) HintCenter.offer(HintId.FIGURE_PANEL)
    }
    LaunchedEffect(active.structure.figureSlotVisible) {
        if (active.structure.figureSlotVisible) HintCenter.featureUsed(HintId.FIGURE_PANEL)
    }
    // Keyed on whether a citation box exists, so the offer is made when the first one appears.
    LaunchedEffect(active.firstCitationBox != null) {
        if (active.firstCitationBox != null) HintCenter.offer(HintId.CITATIONS)
    }
    val referenceCard = active.citations.popover is CitationPopover.Reference
    LaunchedEffect(referenceCard) {
        if (referenceCard) HintCenter.featureUsed(HintId.CITATIONS)
    }
    // Keyed on whether conflicts exist, but offered only when the controller can also sync.
    LaunchedEffect(active.conflictCount > 0) {
        if (active.conflictCount > 0 && active.canSync) HintCenter.offer(HintId.SYNC_CONFLICT)
    }
    LaunchedEffect(active.annotationCount >= 2) {
        if (active.annotationCount >= 2) HintCenter.offer(HintId.RESEARCH_THEME)
    }
    // Offered when inking with the pen after a stylus was seen while stylus-only ink is still off;
    // turning the preference on marks it used.
    LaunchedEffect(active.penMode, HintCenter.stylusSeen) {
        if (
            active.penMode && HintCenter.stylusSeen && !AppPrefs.stylusOnlyInk
        ) {
            HintCenter.offer(HintId.STYLUS_ONLY)
        }
    }
    LaunchedEffect(AppPrefs.stylusOnlyInk) {
        if (AppPrefs.stylusOnlyInk) HintCenter.featureUsed(HintId.STYLUS_ONLY)
    }
    val recognized = active.ocr.finishedNotice
    LaunchedEffect(recognized) {
        if (recognized) HintCenter.offer(HintId.OCR_HL_PEN)
    }
    // The highlight-pen hint counts as used once the marker is armed on a document whose OCR is
    // ready.
    val tracingScan = active.armedTool == ArmedTool.Marker && active.ocr.status == OcrStatus.Ready
    LaunchedEffect(tracingScan) {
        if (tracingScan)
            HintCenter.featureUsed(HintId.OCR_HL_PEN)
    }
}

// Places the citations hint over the first citation box on the page.
@Composable
private fun CitationHintAnchor(workspace: ReaderWorkspace) {
    // Uses the primary controller's first citation box; nothing is placed before one is known.
    val box = workspace.primary.firstCitationBox ?: return
    // No hint in reading mode or once the citations hint is done.
    if (workspace.primary.readingMode || HintCenter.isDone(HintId.CITATIONS)) {
        return
    }
    val density = LocalDensity.current
    // The offset lambda is read at placement and rebuilt when the box or workspace changes; it
    // shifts the box by primaryViewLeftPx, treating box coordinates as pixels.
    val offsetProvider =
        remember(box, workspace) {
            { _: Density ->
                IntOffset(
                    box.left + workspace.primaryViewLeftPx,
                    box.top,
                )
            }
        }
    // The anchor and its inner Box both take the box's pixel size converted to dp, so the hint
    // covers exactly the citation's area.
    HintAnchor(
        id = HintId.CITATIONS,
        modifier =
            Modifier
                .offset(offsetProvider)
                .size(
                    width = with(density) { box.width().toDp() },
                    height = with(density) { box.height().toDp() },
                ),
    ) {
        Box(
            Modifier.size(
                width = with(density) { box.width().toDp() },
                height = with(density) { box.height().toDp() },
            ),
        )
    }
}


/**
 * The reading split (the reading view plus the cited paper or the PDF page beside it) and the
 * optional figure, theme, manuscript and sidebar panels, as children of the section row.
 * [foldEnabled] lets the split report its bounds for the fold.
 */
@Composable
private fun sectionRowContent(
    state: ReorderRowState<ReadingFace>,
    splitWidth: Dp?,
    foldEnabled: Boolean,
    availableWidth: Dp,
    controller: ReaderController,
    showFigure: Boolean,
    reorder: ReaderRowReorder,
    panelSize: Dp,
    showTheme: Boolean,
    showManuscript: Boolean,
    preview: ManuscriptPreview?,
    showSidebar: Boolean,
    boundsState: MutableState<FoldRect?>,
    mainContent: @Composable (Modifier) -> Unit,
    citedController: ReaderController?,
    sideLifted: Boolean,
    sideCallbacks: () -> ReorderCallbacks,
    onSwapSides: () -> Unit,
    workspace: ReaderWorkspace,
    host: ReaderHost?,
    themes: ReaderThemes,
    export: PaperExport,
    manuscript: ReaderManuscript,
) {
    val splitSwapped = AppPrefs.readingSplitSwapped
    // Example: with no fold width and 1000dp free the side face gets max(320, 420) = 420dp; with a
    // cited paper and 600dp free it gets 320dp; with neither a cited paper nor 760dp free it is
    // null.
    val effectiveSplitWidth = splitWidth
        ?: if (citedController != null || availableWidth >= READING_SPLIT_RATIO_MIN_WIDTH) {
            maxOf(320.dp, availableWidth * 0.42f)
        } else {
            null
        }
    // The band over the side face: its title, and the drag and swap that move the side across.
    val sideBand = { title: String -> ReadingSideBand(title, sideLifted, sideCallbacks, onSwapSides) }

    // The whole split carries the MAIN layout id, so the section row places it as its main
    // section. The page-area side face passes noteOverlays = false, so its dialogs and sticky
    // notes are not drawn twice.
    ReadingSplitRow(
        swapped = splitSwapped,
        state = state,
        sideWidth = effectiveSplitWidth,
        modifier = Modifier.layoutId(ReaderSection.MAIN),
        column = { column ->
            mainContent(
                column.onGloballyPositioned { coords ->
                    if (!foldEnabled) return@onGloballyPositioned
                    // Rounds the window bounds to Int pixels for FoldRect; the state is written
                    // only when the new rect differs from the stored one.
                    val bounds = coords.boundsInWindow()
                    val rect =
                        FoldRect(
                            bounds.left.roundToInt(),
                            bounds.top.roundToInt(),
                            bounds.right.roundToInt(),
                            bounds.bottom.roundToInt(),
                        )
                    if (boundsState.value != rect) boundsState.value = rect
                },
            )
        },
        side =
            if (citedController != null) {
                { cited ->
                    CitedPaperPane(
                        workspace = workspace,
                        host = host,
                        controller = citedController,
                        modifier = cited,
                        band = sideBand(citedController.paper?.let { p -> p.title.ifBlank { p.fileId } }.orEmpty()),
                    )
                }
            } else if (controller.readingSplit) {
                { reader ->
                    ReaderPageArea(
                        workspace = workspace,
                        host = host,
                        modifier = reader,
                        themes = themes,
                        export = export,
                        manuscript = manuscript,
                        noteOverlays = false,
                        readingSide = sideBand(stringResource(R.string.reader_pane_body)),
                    )
                }
            } else {
                // A cited paper takes precedence over the reading split; with neither, the row
                // gets no side face.
                null
            },
    )

    // In reading mode every trailing panel shares panelSize, the width figureSlotWidth returned;
    // the sidebar keeps READING_SIDEBAR_WIDTH, the width the fit check subtracted.
    if (showFigure) {
        ReorderablePanel(ReaderSection.FIGURE, stringResource(R.string.figure_slot_toggle), reorder, panelSize, Modifier.layoutId(ReaderSection.FIGURE).statusBarsPadding()) {
            ReaderFigureSlot(controller, it, panelSize)
        }
    }
    if (showTheme) {
        ReorderablePanel(ReaderSection.THEME, stringResource(R.string.themes_none), reorder, panelSize, Modifier.layoutId(ReaderSection.THEME).statusBarsPadding()) {
            ThemeColumn(themes.themeHost, panelSize, themes::closeColumn, it)
        }
    }
    if (showManuscript && preview != null) {
        ReorderablePanel(
            ReaderSection.MANUSCRIPT,
            preview.displayName,
            reorder,
            panelSize,
            Modifier.layoutId(ReaderSection.MANUSCRIPT).statusBarsPadding(),
        ) {
            ManuscriptPanel(preview, panelSize, manuscript, it)
        }
    }
    if (showSidebar) {
        ReorderablePanel(ReaderSection.SIDEBAR, stringResource(R.string.library_sidebar_toggle), reorder, READING_SIDEBAR_WIDTH, Modifier.layoutId(ReaderSection.SIDEBAR).statusBarsPadding()) {
            ReaderSidebar(controller, it)
        }
    }
}

/**
 * Content of the reader page area: the page pane, the tool rail and floating chrome, the find,
 * selection and ink bars, the import dialog and the notices laid over the page.
 */
@Composable
private fun BoxWithConstraintsScope.readerPageArea(workspace: ReaderWorkspace, controller: ReaderController, band: ReadingSideBand?, host: ReaderHost?, glass: FingersOnGlass, themes: ReaderThemes, export: PaperExport, showAnnotationDialogs: Boolean, manuscript: ReaderManuscript) {
    // Same 640dp threshold as ReaderScreenContent but measured per pane, so in dual pane each pane
    // can be compact on its own.
    val compact = maxWidth < COMPACT_PANE_WIDTH
    val rail = ReaderToolRailLayout.ANDROID
    // Rail geometry comes from the ANDROID layout, using maxWidth and maxHeight as plain dp
    // numbers; the shown flag is read and written with railCollapses, as at the rail toggle below.
    val railCollapses = rail.collapses(maxWidth.value, maxHeight.value)
    val toolRailShown = AppPrefs.toolRailShown(railCollapses)
    val edgeInset = rail.edgeInset(maxWidth.value).dp
    val talkBack by rememberTalkBackRunning()
    // Chrome stays pinned while a tool is armed or find is active; whether TalkBack runs is passed
    // as well.
    val hideChrome = ReaderChromeLayout.isChromeHidden(
        workspace.chromeHideRequested,
        ReaderChromeLayout.pinsChrome(controller.armedTool != null, controller.find.active),
        talkBack,
    )
    // An explicit footer choice wins; otherwise the footer shows on wide layouts or on e-ink.
    val floatFooter = !hideChrome && (workspace.footerVisible ?: (!compact || AppPrefs.einkOptimized))

    val controllers = workspace.controllers
    // The long-running trackChrome coroutine reads TalkBack through this updated state, so a
    // TalkBack change reaches it without a restart; the effect restarts only for a new controller
    // list or a compact change.
    val latestTalkBack by rememberUpdatedState(talkBack)
    LaunchedEffect(controllers, compact) {
        workspace.trackChrome(controllers, compact) { latestTalkBack }
    }

    val foldPosture by rememberFoldPosture()
    // Window bounds of the page pane, used to place the pane around a fold.
    val foldRect = remember { mutableStateOf<FoldRect?>(null) }
    // 160dp in pixels at the current density, passed as the hinge margin.
    val hingeMarginPx = with(LocalDensity.current) { 160.dp.roundToPx() }
    // Restarts whenever the posture or the pane's measured bounds change.
    LaunchedEffect(workspace, foldPosture, foldRect.value) {
        workspace.applyFoldPosture(foldPosture, foldRect.value, hingeMarginPx)
    }

    // key(workspace) rebuilds the AndroidView, and with it the ReaderPaneHost, when the workspace
    // changes; the factory attaches the new host and the DisposableEffect in the same key detaches
    // it, so attach and detach stay paired.
    key(workspace) {
        AndroidView(
            factory = { context ->
                ReaderPaneHost(context).also { viewer -> workspace.attachHost(viewer) }
            },
            modifier = Modifier.fillMaxSize().onGloballyPositioned {
                val bounds = it.boundsInWindow()
                val next = FoldRect(
                    bounds.left.roundToInt(), bounds.top.roundToInt(),
                    bounds.right.roundToInt(), bounds.bottom.roundToInt(),
                )
                // Written only when the bounds differ, so an unchanged layout does not restart the
                // fold effect above.
                if (foldRect.value != next) foldRect.value = next
            },
        )
        DisposableEffect(workspace) { onDispose { workspace.detachHost() } }
    }
    val renderRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Runs after every successful composition, keeping the workspace's RTL flag in step with the
    // layout direction.
    SideEffect { workspace.layoutRtl = renderRtl }
    // A pane carrying a reading side band draws that band further down instead of the split pane
    // bands.
    if (band == null) SplitPaneBands(workspace, !hideChrome)

    val leftHanded = AppPrefs.leftHanded
    ReaderRailClearance(workspace, toolRailShown, leftHanded, maxWidth, maxHeight, !hideChrome)

    // The rail corner and the corner opposite it swap sides for left-handed readers.
    val floatingEnd = if (leftHanded) Alignment.TopEnd else Alignment.TopStart
    val floatingStart = if (leftHanded) Alignment.TopStart else Alignment.TopEnd

    // Edge-swipe strips exist only with a host; both receive the area's finger tracker and stop
    // EDGE_SWIPE_BOTTOM_CLEARANCE short of the bottom.
    if (host != null) {
        val stripModifier = Modifier
            .fillMaxHeight()
            .padding(bottom = EDGE_SWIPE_BOTTOM_CLEARANCE)
        EdgeSwipeStrip(stripModifier.align(Alignment.CenterStart), workspace, host, glass)
        EdgeSwipeStrip(stripModifier.align(Alignment.CenterEnd), workspace, host, glass)
    }

    // Chrome shows only while the controller reports idle and the chrome is not hidden; the corner
    // controls also wait for pages.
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
                        SidebarIcon()
                    }
                }
            }
            val railToggleSlot = @Composable {
                val railToggle = @Composable {
                    ToolRailToggle(toolRailShown) { AppPrefs.updateToolRailShown(railCollapses, !toolRailShown) }
                }
                // The reader-basics and OCR pen hints attach to the rail toggle only while the
                // rail is hidden; once it is shown the rail itself carries them.
                if (toolRailShown) {
                    railToggle()
                } else {
                    HintAnchor(HintId.READER_BASICS) {
                        HintAnchor(HintId.OCR_HL_PEN) { railToggle() }
                    }
                }
                // Hide annotations follows the rail toggle, as the icon legend lists them.
                HideAnnotationsToggle(controller)
            }
            Row {
                // Left-handed readers get the rail toggle before the sidebar toggle, reversing the
                // row.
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

    val railShown = chromeShown && controller.pageCount > 0 && toolRailShown
    if (railShown) {
        // placeToolRail receives the available height, the collapse flag and the number of rail
        // tools, and returns the rail's modifier and the capacity handed to ToolRail.
        val (barModifier, capacity) = placeToolRail(maxHeight, railCollapses, railTools(controller).size)
        HintAnchor(
            HintId.READER_BASICS,
            Modifier.align(floatingEnd).padding(horizontal = edgeInset).then(barModifier),
        ) {
            HintAnchor(HintId.STICKY_MOVE) {
                HintAnchor(HintId.OCR_HL_PEN) {
                    ToolRail(
                        controller = controller,
                        modifier = Modifier,
                        capacity = capacity,
                    )
                }
            }
        }
    }

    // Width the rail takes from the page, in pixels; zero while the rail is hidden.
    val railOffsetPx = if (!railShown) {
        0f
    } else {
        // Example: an 8dp inset and a 56dp-wide rail at density 2 reserve (8 + 56) × 2 = 128px.
        with(LocalDensity.current) { (edgeInset + rail.width.dp).toPx() }
    }
    // The workspace hears the rail's side and width whenever either changes, including zero when
    // the rail hides.
    LaunchedEffect(railOffsetPx, leftHanded) {
        workspace.reserveRail(leftHanded, railOffsetPx)
    }
    ReaderHintOccasions(workspace, compact)
    TwinPageLinkReports(workspace)
    val translationMenu = rememberReaderTranslationMenu(workspace, controller, compact)

    // The top menu also appears when the document failed to load, so it stays reachable without
    // pages, but never while find is active.
    if (chromeShown && !controller.find.active && (controller.pageCount > 0 || controller.error != null)) {
        FloatingChrome(
            modifier = Modifier
                .align(floatingStart)
                .statusBarsPadding()
                .padding(start = 10.dp, top = 10.dp, end = 10.dp),
            shape = CircleShape,
        ) {
            // The pane's compact flag goes in as noAnnotationChrome, folding the toolbar actions
            // into the overflow on compact panes.
            readerPageAreaMenu(controller, host, themes, workspace, export, compact, manuscript, translationMenu)
        }
    }

    // Bars and pills pinned below the status bar at the top centre.
    val pinnedModifier = Modifier
        .align(Alignment.TopCenter)
        .statusBarsPadding()
        .padding(top = 10.dp)

    // Find bar, selection bar and selected-annotation bar share the pinned spot; the annotation
    // bar is skipped while a text selection exists.
    if (controller.find.active) FindBar(controller, modifier = pinnedModifier)
    controller.selection?.let { selection ->
        SelectionBar(
            controller = controller,
            selection = selection,
            modifier = pinnedModifier,
            onSendToClient = { themes.sendPdfSelection(controller) },
        )
    }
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
    // Docked against controller.bottomDock under the key "selectionTranslation".
    SelectionTranslationCard(
        controller = controller,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 16.dp)
            .dockedAtBottom(controller.bottomDock, "selectionTranslation"),
    )
    // The page guide layer passes true as its flag, where reading mode passes false; pinning here
    // also opens the figure slot.
    ReadingGuideLayer(
        controller,
        host,
        {
            themes.figurePinned()
            controller.structure.figureSlotVisible = true
        },
        true,
    )
    ArmedToolPill(controller, pinnedModifier)
    if (controller.readingUnavailableNotice) {
        // Keyed on controller: the clearing coroutine starts when the notice appears and is
        // cancelled if the notice goes away first.
        LaunchedEffect(controller) { clearReadingUnavailableNoticeLater(controller) }
        ChromePill(pinnedModifier, text = { ReadingUnavailableLabel() })
    }
    // The ink bar shows in pen or eraser mode, inside three nested hint anchors.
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
            // The text takes the erased and still-live local ink counts from the hold; each button
            // resolves the hold through the sync controller.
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
    CitationHintAnchor(workspace)

    // False for the reading split's page pane, so its dialogs and sticky notes are not drawn a
    // second time.
    if (showAnnotationDialogs) {
        AnnotationDialogs(controller)
        StickyNotePanels(controller, maxWidth, maxHeight)
    }
    val openPaper = rememberCitedPaperOpener(workspace, host)
    // Citation popovers for the whole workspace; the wide flag is !compact and library search
    // comes from the host, if any.
    WorkspaceCitationPopovers(workspace, !compact, openPaper, host?.onSearchLibrary)

    // The reading-mode switch sits in the bottom corner on the hand's side.
    val readingControlAlign = if (leftHanded) Alignment.BottomStart else Alignment.BottomEnd
    // Shown once pages exist and reading mode is off; its presence also narrows the seek slider
    // below.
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
            // Always drawn unselected, since it only appears while reading mode is off.
            ReaderModeSwitchButton(
                stringResource(R.string.reader_reading_mode),
                false,
                size = if (compact) 44.dp else 52.dp,
            ) {
                // Find is closed first, so its bar does not stay open under reading mode.
                controller.find.close()
                controller.enterReadingMode()
            }
        }
    }

    // The side band shows only on the reading split's page pane, and hides with the rest of the
    // chrome.
    if (band != null && !hideChrome) {
        ReadingSideBandView(band, paneBandPage(controller))
    }

    val viewError = controller.error
    // An error replaces footer and notices. The footer needs visible chrome plus footerVisible
    // true, or footerVisible unset on a wide or e-ink pane; unset on a compact pane without e-ink
    // gives no footer.
    if (viewError != null) {
        Text(
            text = stringResource(R.string.reader_pdf_error, viewError),
            modifier = Modifier.align(Alignment.Center),
            style = MaterialTheme.typography.bodyLarge,
        )
    } else if (controller.pageCount > 0 && floatFooter) {
        val areaWidth = maxWidth
        // Seek slider width: a 400dp pane with the switch gives min(360, 240) = 240dp, without it
        // min(360, 368) = 360dp; a 250dp pane with the switch gives 90dp, raised to the 120dp
        // floor.
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The shelf sits above the footer, only with a host and while the session marks it
            // expanded.
            if (host != null && OpenDocumentsSession.shelfExpanded) {
                OpenDocumentsShelf(workspace, host)
            }
            // The slider leaves more room beside it while the reading-mode switch is shown.
            StatusFooter(
                controller,
                Modifier,
                seekSliderWidth = (
                    if (showReadingSwitch) SEEK_SLIDER_WIDTH.coerceAtMost(areaWidth - 160.dp)
                    else SEEK_SLIDER_WIDTH.coerceAtMost(areaWidth - 32.dp)
                ).coerceAtLeast(120.dp),
            )
        }
    } else if (controller.pageCount > 0) {
        // Without the footer, notices and the figure export chip sit at the bottom, 80dp in from
        // each side.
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


// The reader's small labels and icons.

@Composable
private fun DismissLabel() = Text(stringResource(R.string.common_ok))

@Composable
private fun SidebarIcon() = Icon(Icons.Outlined.ViewSidebar, stringResource(R.string.reader_sidebar_toggle))

@Composable
private fun UndoIcon() = Icon(Icons.AutoMirrored.Outlined.Undo, stringResource(R.string.reader_undo))

@Composable
private fun RedoIcon() = Icon(Icons.AutoMirrored.Outlined.Redo, stringResource(R.string.reader_redo))

@Composable
private fun FindIcon() = Icon(Icons.Outlined.Search, stringResource(R.string.reader_find))

@Composable
private fun SyncIcon() = Icon(Icons.Outlined.Sync, stringResource(R.string.reader_sync))

@Composable
private fun ImportTitle() = Text(stringResource(R.string.reader_import_archive))

@Composable
private fun ImportConfirmLabel() = Text(stringResource(R.string.reader_import_apply))

@Composable
private fun ImportCancelLabel() = Text(stringResource(R.string.reader_cancel))

@Composable
private fun ReadingUnavailableLabel() =
    Text(stringResource(R.string.reading_unavailable_document), style = MaterialTheme.typography.labelLarge)

@Composable
private fun KeepLocalInkLabel() = Text(stringResource(R.string.reader_keep_local))

@Composable
private fun ApplyInkErasureLabel() = Text(stringResource(R.string.reader_ink_erasure_apply))

@Composable
private fun ExportBusyLabel() =
    Text(stringResource(R.string.reader_exporting), style = MaterialTheme.typography.labelLarge)

/** The round button that switches the paper into reading mode ([selected] while it is on). */
@Composable
private fun ReaderModeSwitchButton(label: String, selected: Boolean, size: Dp, onClick: () -> Unit) {
    FloatingChrome(shape = CircleShape) {
        // onCheckedChange ignores the new checked value and just calls onClick, leaving the state
        // to the caller.
        IconToggleButton(checked = selected, onCheckedChange = { onClick() }, modifier = Modifier.size(size)) {
            Icon(Icons.Outlined.ChromeReaderMode, contentDescription = label)
        }
    }
}

/** Picks a manuscript document of one of the given MIME types. */
internal object ManuscriptPicker : ActivityResultContracts.OpenDocument()
