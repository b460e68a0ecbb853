package com.bradania.zotero.reader

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.bradania.zotero.companion.ManuscriptFormat
import com.bradania.zotero.manuscript.ManuscriptDropState
import com.bradania.zotero.manuscript.manuscriptDropTarget
import com.bradania.zotero.manuscript.Manuscripts
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.themes.ThemeReveals
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.util.shareFiles

// How long the reader-basics coach marks wait before showing.
private const val READER_BASICS_DELAY_MS = 3000L

// How long the reading-unavailable notice and the shelf edge notices stay up.
private const val READING_UNAVAILABLE_NOTICE_MS = 4000L
private const val SHELF_EDGE_NOTICE_MS = 3500L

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
private val READING_TEXT_MIN_WIDTH = 400.dp

// Viewport width from which the reading split ratio applies.
private val READING_SPLIT_RATIO_MIN_WIDTH = 760.dp

// What stays visible of a collapsed pane.
private val PANEL_PEEK_WIDTH = 56.dp

@Composable
fun ReaderScreen(workspace: ReaderWorkspace, host: ReaderHost? = null) {
    // Let the workspace clean up when the reader leaves the composition.
    DisposableEffect(workspace) { onDispose { workspace.closeReader() } }
    // keyed on the workspace: one screen event per opened document, not one per recomposition
    LaunchedEffect(workspace) { Analytics.screen(Analytics.Screen.READER, workspace.openedVia) }
    // Report the open's outcome once the primary document settles on a page
    // count or an error.
    LaunchedEffect(workspace, workspace.primary.pageCount, workspace.primary.error) {
        // Runs on first composition and again each time the page count or the error changes.
        workspace.noteOpenSettled(workspace.primary.pageCount, workspace.primary.error != null)
    }
    // Tell the workspace whether the window is compact, so it can choose its layout.
    val compactReaderWidth = isCompactReaderWidth()
    // Only rerun when the compact flag flips, not on every recomposition.
    LaunchedEffect(workspace, compactReaderWidth) { workspace.compactWidth = compactReaderWidth }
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
        Manuscripts.init(context)
        ReaderManuscript(workspace, context, scope, themes)
    }
    // Keyed on the controller, so restoring is attempted once per workspace.
    LaunchedEffect(manuscript) { manuscript.store.restoreIfNeeded() }
    // The manuscript picker: a picked document is opened in the manuscript controller.
    val launcher = rememberLauncherForActivityResult(ManuscriptPicker) { uri ->
        if (uri != null) manuscript.openManuscript(uri, via = Analytics.Via.MENU)
    }
    // Reassigned on every recomposition, so the pick callback always launches through the current
    // launcher.
    manuscript.pick = { launcher.launch(ManuscriptFormat.MIME_TYPES) }
    // The manuscript drop target on the reader root: a dropped document is
    // opened in the same controller, an unsupported one is reported by name.
    val drop = remember { ManuscriptDropState() }
    val dropModifier = Modifier.manuscriptDropTarget(
        state = drop,
        onManuscript = { uri, name -> manuscript.openManuscript(uri, Analytics.Via.DRAG, name) },
        onUnsupported = { name -> manuscript.setUnsupportedName(name) },
    )
    ReaderKeyHandlers(workspace, host, export, themes)
    // Route theme reveals into this reader while it is shown.
    DisposableEffect(themes) {
        // The lambda is held in one value so the exact instance registered with setInReader is the
        // one handed back to clearInReader on dispose.
        val reveal: (NoteSource, Analytics.OpenVia) -> Unit = { note, via ->
            themes.reveal(note, null, via)
        }
        ThemeReveals.setInReader(reveal)
        onDispose { ThemeReveals.clearInReader(reveal) }
    }
    // A pending reveal is applied to a controller once its document has pages.
    for (controller in controllers) key(controller) {
        // The flag goes from false to true once per document, when its page count first goes above
        // zero.
        val firstPageReady = controller.pageCount > 0
        val pending = ThemeReveals.pending
        // Keyed on the page-ready flag rather than the page count, so the effect restarts once
        // when pages first appear, not on every count change.
        LaunchedEffect(controller, firstPageReady, pending) {
            // The count is checked again here because the effect also runs while the document has
            // no pages yet.
            if (controller.pageCount > 0) themes.consumePending(controller)
        }
    }
    // Tell each pane's figure export that the reader resumed.
    LifecycleResumeEffect(controllers) {
        // Keyed on the controller list, so a pane added later also gets resumed.
        controllers.forEach { it.figureExport.resumed() }
        // Nothing needs undoing on pause or dispose.
        onPauseOrDispose { }
    }
    // A ready figure export is handed to the share sheet; the share is marked
    // handled whether or not the share sheet could be shown.
    for (controller in controllers) key(controller) {
        val share = controller.figureExport.share
        // Keyed on the share itself, so each new share runs once and a null share does nothing.
        LaunchedEffect(share) {
            if (share != null) {
                // Without runCatching, a failure to show the share sheet would end the effect
                // before shareHandled, leaving the share set.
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
    // Keyed on the controller list as well, so a newly added pane picks up the current setting
    // without a preference change.
    LaunchedEffect(pageDark, controllers) {
        controllers.forEach { it.setPageDark(pageDark) }
    }
    // Same re-assert for the page color.
    val pageColor = AppPrefs.pageColor
    LaunchedEffect(pageColor, controllers) {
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
                active.structure.loadFiguresIfNeeded()
                active.loadReadingBookmarks()
            }
            // The measured max width becomes the pane space the reading layout splits.
            BoxWithConstraints(Modifier.fillMaxSize().then(dropModifier)) {
                ReadingPanes(
                    workspace = active,
                    themes = themes,
                    workspaceHost = workspace,
                    host = host,
                    manuscript = manuscript,
                    openDocument = open,
                    paneSpace = maxWidth,
                    modifier = Modifier.manuscriptKeys(drop),
                )
                ReaderPaneOverlays(
                    workspace = workspace,
                    host = host,
                    export = export,
                    primary = open,
                    manuscriptArmed = manuscript.armed,
                    engineNames = AppPrefs.engineNames,
                )
            }
            AnnotationDialogs(active)
            ThemeOverlays(themes)
            ManuscriptOverlays(manuscript)
            // Floats over the reader without leaving the document.
            SimilarSheetHost(workspace = workspace, host = host)
            // Stops here so the surface layout below is not composed as well; reading mode without
            // an open document falls through to it.
            return
        }
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        ReadingPanes(
            workspace = active,
            themes = themes,
            workspaceHost = workspace,
            host = host,
            manuscript = manuscript,
            modifier = Modifier.fillMaxSize().then(dropModifier).manuscriptKeys(drop),
        )
        // The reader overlays float over the reading panes once the primary
        // document is open.
        val surfaceOpen = workspace.primary.openDocument
        if (surfaceOpen != null) {
            // Without an open primary document the overlays have nothing to act on, so they are
            // left out.
            ReaderPaneOverlays(
                workspace = workspace,
                host = host,
                export = export,
                primary = surfaceOpen,
                manuscriptArmed = manuscript.armed,
                engineNames = AppPrefs.engineNames,
            )
        }
        // Floats over the reader without leaving the document.
        SimilarSheetHost(workspace = workspace, host = host)
    }
}
