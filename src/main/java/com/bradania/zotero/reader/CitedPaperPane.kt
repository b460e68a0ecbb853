/*
 * Builds the opener that opens cited papers from within the reader, and the pane that shows such a
 * paper. rememberCitedPaperOpener wires two system document pickers and two setup helpers into a
 * CitedPaperFlow, and exposes that flow's open and fix as a CitedPaperOpener. Picker results reach
 * the flow through PickedUri holders: the flow calls await with a launch, and the launcher
 * callback hands its result to deliver. CitedPaperPane pushes page-look preferences into its
 * ReaderController and hosts a PdfPageView attached to that controller. Over the view it draws a
 * close button, an optional side band and citation popovers that use the same opener.
 */
package com.bradania.zotero.reader

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.bradania.zotero.R
import com.bradania.zotero.library.FileSyncFix
import com.bradania.zotero.library.rememberPdfWhereabouts
import com.bradania.zotero.reader.citation.CitationPopoverHost
import com.bradania.zotero.settings.rememberWebDavQuickSetup
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.FloatingChrome

/**
 * Opens a cited paper by its document id ([open]) and runs the fix picked on a failed open
 * ([fix]); each answers null when the paper was handled, else the failure to show.
 */
internal class CitedPaperOpener(
    val open: suspend (documentId: String) -> CitedPaper.Fetch.Failed?,
    val fix: suspend (documentId: String, failure: CitedPaper.Fetch.Failed, pressed: FileSyncFix?) -> CitedPaper.Fetch.Failed?,
) {
    /** This opener, also running [onOpened] after each open or fix that went through. */
    fun alsoOnOpened(onOpened: () -> Unit) = CitedPaperOpener(
        open = { id -> open(id).also { if (it == null) onOpened() } },
        fix = { id, failure, pressed -> fix(id, failure, pressed).also { if (it == null) onOpened() } },
    )
}

/** The [CitedPaperOpener] of this reader, with its pickers and sheets. */
@Composable
internal fun rememberCitedPaperOpener(
    workspace: ReaderWorkspace,
    host: ReaderHost?,
): CitedPaperOpener {
    val context = LocalContext.current
    // These are State holders, so the flow, which is rebuilt only when its remember keys change,
    // still reads the latest width, workspace, host and message text on each call.
    val compact = rememberUpdatedState(isCompactReaderWidth())
    val workspaceState = rememberUpdatedState(workspace)
    val hostState = rememberUpdatedState(host)
    val unusable = rememberUpdatedState(stringResource(R.string.linked_locate_unusable))
    // Remembered so each holder survives recomposition; each launcher callback below delivers into
    // exactly one of them.
    val pickedFolder = remember { PickedUri() }
    val pickedFile = remember { PickedUri() }
    // Launched with null input, so the folder picker opens with no starting location.
    val linkedFolder = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { pickedFolder.deliver(it) }
    // Launched with the single MIME type application/pdf, so only PDFs are offered.
    val anyFile = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { pickedFile.deliver(it) }
    val quickSetup = rememberWebDavQuickSetup()
    val locatePdf = rememberPdfWhereabouts(canOpenLocal = host?.onOpenLocalPdf != null)
    // The flow is rebuilt only when the context or one of the launcher or helper handles changes;
    // every other input reaches it through the State holders above.
    val flow = remember(context, linkedFolder, anyFile, quickSetup, locatePdf) {
        CitedPaperFlow(
            context = context,
            compact = compact,
            workspace = workspaceState,
            host = hostState,
            unusable = unusable,
            pickFolder = { pickedFolder.await { linkedFolder.launch(null) } },
            pickFile = {
                pickedFile.await { anyFile.launch(arrayOf("application/pdf")) }
            },
            webDavSetup = quickSetup,
            whereabouts = locatePdf,
        )
    }
    // Method references are remembered per flow, so the opener's two functions stay the same
    // instances for as long as the flow does.
    val open = remember(flow) { flow::open }
    val fix = remember(flow) { flow::fix }
    return CitedPaperOpener(open, fix)
}

/**
 * Viewer pane for a cited paper: its own PDF view, a close button, an optional
 * side band and citation popovers.
 */
@Composable
internal fun CitedPaperPane(
    workspace: ReaderWorkspace,
    host: ReaderHost?,
    controller: ReaderController,
    modifier: Modifier = Modifier,
    band: ReadingSideBand? = null,
) {
    // Each value is read during composition, so a preference change recomposes the pane. Each
    // effect is keyed on the controller and that value, so it runs again for a new controller or a
    // new value and pushes the setting into the controller.
    val pageDark = AppPrefs.pdfPageLook.darkened
    LaunchedEffect(controller, pageDark) { controller.setPageDark(pageDark) }
    val pageColor = AppPrefs.pageColor
    LaunchedEffect(controller, pageColor) { controller.setPageColor(AppPrefs.pageColor) }
    val scrollMode = AppPrefs.scrollMode
    LaunchedEffect(controller, scrollMode) { controller.selectScrollMode(AppPrefs.scrollMode) }
    val stylusOnlyInk = AppPrefs.stylusOnlyInk
    LaunchedEffect(controller, stylusOnlyInk) { controller.applyStylusOnly(AppPrefs.stylusOnlyInk) }
    val einkOptimized = AppPrefs.einkOptimized
    LaunchedEffect(controller, einkOptimized) { controller.applyEinkOptimized(AppPrefs.einkOptimized) }

    // This opener is handed to the popovers below, so citations tapped in this pane open through
    // this reader's flow.
    val opener = rememberCitedPaperOpener(workspace, host)

    Box(modifier) {
        // A fresh view for each controller.
        key(controller) {
            // The factory attaches the controller to each newly created view, and the release
            // callback detaches it when that view leaves composition.
            AndroidView(
                factory = { PdfPageView(it).also(controller::attach) },
                modifier = Modifier.fillMaxSize(),
                onRelease = { controller.detach() },
            )
        }
        // Round close button in the top-end corner, clear of the status bar.
        FloatingChrome(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(10.dp),
            shape = CircleShape,
        ) {
            // Closing goes through the workspace's citedBeside, not through a callback from the
            // caller.
            IconButton(onClick = { workspace.citedBeside.close() }) {
                Icon(Icons.Filled.Close, stringResource(R.string.back))
            }
        }
        // Side band, only when one is given.
        if (band != null) ReadingSideBandView(band, paneBandPage(controller))
        // Pinning is turned off here, and library search is offered only when the host supplies
        // it.
        CitationPopoverHost(
            controller = controller,
            onPin = null,
            opener = opener,
            onSearch = host?.onSearchLibrary,
        )
    }
}
