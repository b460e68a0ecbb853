package com.bradania.zotero.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

import com.bradania.zotero.pdf.PageLayout
import com.bradania.zotero.pdf.ScrollMode
import com.bradania.zotero.ui.AppPrefs

/**
 * Keeps the right pane's PDF page clear of the tool rail.
 *
 * While the rail is open over a loaded page outside reading mode, the right pane's text margin
 * is measured and turned into a pixel inset, which is handed to the workspace.
 */
@Composable
internal fun ReaderRailClearance(
    workspace: ReaderWorkspace,
    railOpen: Boolean,
    leftHanded: Boolean,
    areaWidth: Dp,
    areaHeight: Dp,
    stepsAside: Boolean
) {
    // In dual pane the secondary reader is the right pane exactly when leftHanded and swapped
    // differ. Single pane always uses the primary.
    val right = if (workspace.dualPane && leftHanded != workspace.swapped) {
        workspace.secondary
    } else {
        workspace.primary
    }
    val applied = right != null && railInsetApplies(railOpen, right.readingMode, right.pageCount)
    if (applied) {
        // Keyed on the pane, so a different right pane gets measured again.
        LaunchedEffect(right) { right?.measureTextMargin() }
    }
    // Until the right pane has its own margin, borrow the one from another reader showing the
    // same document.
    val textMargin = right?.textMargin
        ?: workspace.controllers.firstOrNull {
            // The pane itself is skipped because it has no margin yet.
            it !== right && it.readingFileId == right?.readingFileId
        }?.textMargin

    val density = LocalDensity.current
    // Keyed on the workspace, so a new workspace starts from a zero inset.
    val retained = remember(workspace) { mutableIntStateOf(0) }
    val inset = if (right == null || !applied) {
        0
    } else if (textMargin == null) {
        // No margin known yet: keep the last published inset.
        retained.intValue
    } else {
        // railInset works in dp values, so the 3 px divider is converted first; at density 2 it
        // becomes 1.5 dp.
        val divider = with(density) { 3.toDp() }
        with(density) {
            Dp(
                railInset(
                    areaWidth.value, areaHeight.value, workspace.dualPane, divider.value, AppPrefs.scrollMode,
                    right.pageCount, textMargin
                )
            ).roundToPx()
        }
    }
    // Remember the inset once the frame has been applied.
    SideEffect { retained.intValue = inset }
    // einkOptimized is read when the effect runs and is not a key, so changing it alone does not
    // re-send the inset.
    LaunchedEffect(inset, leftHanded, stepsAside) {
        workspace.setRailInset(leftHanded, inset, stepsAside, !AppPrefs.einkOptimized)
    }
}

/**
 * Splits the inset into (left, right) pane margins: evenly when the pane does not step aside,
 * otherwise entirely on the side given by [onRight].
 */
internal fun railPaneMargins(insetPx: Int, onRight: Boolean, stepsAside: Boolean): Pair<Int, Int> {
    if (!stepsAside) {
        // An odd inset gives the extra pixel to the right side: 7 splits into 3 and 4.
        val half = insetPx / 2
        return half to (insetPx - half)
    }
    return if (onRight) 0 to insetPx else insetPx to 0
}

/**
 * The right pane's clearance from the rail, derived from the pane's width (half the area less
 * the divider in dual pane) and the page fit it is shown at.
 */
internal fun railInset(
    areaWidth: Float,
    areaHeight: Float,
    dualPane: Boolean,
    dividerWidth: Float,
    mode: ScrollMode,
    pageCount: Int,
    margin: ReaderPdfTextMargin,
    rail: ReaderToolRailLayout = ReaderToolRailLayout.ANDROID
): Float {
    // Dual pane example: an area of 803 with a divider of 3 gives each pane a width of 400.
    val paneWidth = if (dualPane) (areaWidth - dividerWidth) / 2f else areaWidth
    val frame = railInsetPageFit(mode, paneWidth, areaHeight, pageCount, margin)
    return ReaderToolRailLayout.pdfInset(rail.pdfReach(areaWidth, 0f), paneWidth, areaHeight, frame)
}

/**
 * The page fit used for the rail-inset math: two pages per sheet when horizontal mode shows
 * them side by side, locked pages outside vertical mode, and the measured text margin.
 */
internal fun railInsetPageFit(
    mode: ScrollMode,
    viewWidth: Float,
    viewHeight: Float,
    pageCount: Int,
    margin: ReaderPdfTextMargin
): ReaderPdfPageFit = ReaderPdfPageFit(
    pagesAcross = if (mode == ScrollMode.HORIZONTAL &&
        PageLayout.twoUp(viewWidth, viewHeight, pageCount)
    ) {
        2
    } else {
        1
    },
    fitsHeight = mode != ScrollMode.VERTICAL,
    sideMargin = 0f,
    verticalMargins = 0f,
    textMargin = margin.fraction,
    aspect = margin.aspect
)

/**
 * Whether the page's margin must yield to the rail: only while the rail is open, outside
 * reading mode, and once the document has pages.
 */
internal fun railInsetApplies(railOpen: Boolean, readingMode: Boolean, pageCount: Int): Boolean =
    railOpen && !readingMode && pageCount > 0
