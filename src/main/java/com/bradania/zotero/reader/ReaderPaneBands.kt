package com.bradania.zotero.reader

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Shared height + top offset for every reader pane band, so they read as one tab row. */
val PANE_BAND_HEIGHT = 28.dp
/**
 * Applied below the status bar inset, so the bands sit at the same height on every device.
 */
val PANE_BAND_TOP = 64.dp

/**
 * One compact band shared by the split-pane headers and the reading side band: a drag grip,
 * the info label(s), an optional trailing toggle, and a swap action for assistive users.
 * Dragging the band runs [reorderDrag] with the given [callbacks].
 */
@Composable
fun PaneHeaderBand(
    title: String,
    page: String?,
    selected: Boolean,
    lifted: Boolean,
    onSwap: () -> Unit,
    callbacks: () -> ReorderCallbacks,
    modifier: Modifier = Modifier,
    /** Optional page-link toggle shown after the page readout. */
    link: PaneBandLink? = null,
) {
    val swapLabel = stringResource(R.string.reader_reorder_swap_sides)
    // Label followed by page for screen readers, so a swiped-on band reads its location.
    val accessibilityLabel = listOfNotNull(title, page).joinToString(", ")
    // The band only gets a click action when the caller set a tap.
    val tap = callbacks().onTap
    Surface(
        modifier =
            modifier
                .height(PANE_BAND_HEIGHT)
                // Dragging here moves the pane across.
                .pointerInput(callbacks) { reorderDrag(callbacks) }
                .semantics(mergeDescendants = true) {
                    contentDescription = accessibilityLabel
                    // Returning true reports the action as handled.
                    if (tap != null) onClick { tap(); true }
                    // Swapping is also offered as a custom action, so users who cannot drag can
                    // still exchange the sides.
                    customActions =
                        listOf(
                            CustomAccessibilityAction(swapLabel) {
                                onSwap()
                                true
                            },
                        )
                },
        shape = RoundedCornerShape(10.dp),
        color =
            if (lifted) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.96f)
            },
        shadowElevation = if (lifted) 6.dp else 0.dp,
        border =
            BorderStroke(
                1.dp,
                if (lifted) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.outlineVariant
                },
            ),
    ) {
        Row(
            // Compact: shrink-wrap the content instead of stretching to fill the half-width
            // slot; fixed horizontal pad + center keeps the info group near the middle.
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Visual cue that the band moves by dragging.
            Icon(
                Icons.Outlined.DragIndicator,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint =
                    if (lifted || selected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
            )
            // Compact label + page, centered; the page subtle. No per-pane dot.
            // The label is weighted (fill=false) so the page readout always keeps its room and
            // isn't pushed off to the right when a long name would otherwise eat the band.
            Text(
                title,
                modifier = Modifier.weight(1f, fill = false).padding(start = 4.dp),
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color =
                    if (selected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
            )
            // Before the page count is known there is no page readout, only the label.
            if (page != null) {
                Text(
                    "· $page",
                    modifier = Modifier.padding(start = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Page-link toggle at the band's trailing edge.
            if (link != null) {
                // The label names the action a tap would take, so it reads "unlink" while the
                // pages are linked.
                val tapLabel =
                    stringResource(
                        if (link.linked) R.string.reader_pane_unlink_pages
                        else R.string.reader_pane_link_pages,
                    )
                // The touch target is as tall as the band and 32 dp wide. The inner padding
                // shrinks only the drawn glyph.
                Icon(
                    Icons.Outlined.Link,
                    contentDescription = tapLabel,
                    modifier =
                        Modifier.padding(start = 4.dp)
                            .size(width = 32.dp, height = PANE_BAND_HEIGHT)
                            .clickable(
                                onClickLabel = tapLabel,
                                role = Role.Button,
                                onClick = link.onToggle,
                            )
                            .semantics { this.selected = link.linked }
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                    tint =
                        if (link.linked) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                )
            }
        }
    }
}

/**
 * While pages are linkable and both panes exist, reports each settled page of either twin pane
 * through [ReaderWorkspace.twinPageShown]. `snapshotFlow` drops unchanged values.
 */
@Composable
fun TwinPageLinkReports(workspace: ReaderWorkspace) {
    val primary = workspace.primary
    val secondary = workspace.secondary
    val pagesLinkable = workspace.pagesLinkable
    // Changing linkability or either controller cancels the running collectors and starts fresh
    // ones for the current pair.
    LaunchedEffect(pagesLinkable, primary, secondary) {
        // With links off or no second pane, nothing is reported.
        if (pagesLinkable && secondary != null) {
            // ReaderPane.LEFT always names the primary controller and RIGHT the secondary,
            // whatever the on-screen order. A swap therefore changes where a pane is drawn, not
            // which pane reports.
            listOf(ReaderPane.LEFT to primary, ReaderPane.RIGHT to secondary).forEach { (pane, controller) ->
                launch {
                    // Keying on all three values re-reports when the file, the page or the page
                    // count changes. Identical triples are not reported twice.
                    snapshotFlow {
                            Triple(
                                controller.readingFileId,
                                controller.pageIndex,
                                controller.pageCount,
                            )
                        }.collect { (fileId, pageIndex, pageCount) ->
                            workspace.twinPageShown(pane, fileId, pageIndex, pageCount)
                        }
                }
            }
        }
    }
}

/**
 * "page / total" readout for a pane band (1-based), or null before the document knows its page
 * count.
 */
fun paneBandPage(controller: ReaderController): String? =
    if (controller.pageCount > 0) "${controller.pageIndex + 1} / ${controller.pageCount}" else null

/** Longest paper title shown in full beside the side name; longer ones are cut to the kept length. */
private const val PANE_TITLE_MAX = 18
private const val PANE_TITLE_KEEP = 16

/**
 * The bare side name, or, when the two panes show different papers, the side name followed by
 * this side's (shortened) paper title, falling back to the file id when the title is blank.
 */
fun paneBandTitle(
    side: String,
    paper: OpenPaper?,
    sameDocument: Boolean,
): String {
    // With the same paper on both sides, or no paper open, the band shows just the side name.
    if (sameDocument || paper == null) return side
    // A blank title falls back to the file id.
    val title = paper.title.ifBlank { paper.fileId }
    // If both title and file id are blank, only the side name is shown.
    if (title.isBlank()) return side
    // Titles up to 18 characters stay whole. Longer ones keep 16 characters plus "…", so a
    // 25-character title shows as 17 characters and is always shorter than any title left uncut.
    val shortened = if (title.length > PANE_TITLE_MAX) title.take(PANE_TITLE_KEEP) + "…" else title
    return "$side · $shortened"
}

/**
 * The split-pane headers: each pane's band, pinned to its slot's x and riding the reorder
 * offset ([ReaderWorkspace.setPaneOffset] / the shared [ReorderRowState]) so it slides with the
 * pane. The focused or dragged pane's frame is outlined; the bands, which double as reorder
 * handles, are shown only while [bandsShown] is true.
 */
@Composable
fun BoxScope.SplitPaneBands(
    workspace: ReaderWorkspace,
    bandsShown: Boolean,
) {
    val slots = workspace.paneSlots
    val secondary = workspace.secondary
    // With no dual pane, no slot layout or no second pane, nothing is drawn.
    if (!workspace.dualPane || slots == null || secondary == null) return
    val state = rememberReorderRowState<ReaderPane>()
    // Reassigned on every composition so the reorder state always calls into the current
    // workspace.
    state.onOffsetChanged = { pane, offset -> workspace.setPaneOffset(pane, offset) }
    val leftPane = workspace.paneOnScreenLeft
    val rightPane = SplitSwap.other(leftPane)
    val order =
        listOf(
            ReorderSlot(leftPane, slots.leftStart.toFloat(), (slots.leftEnd - slots.leftStart).toFloat()),
            ReorderSlot(rightPane, slots.rightStart.toFloat(), (slots.rightEnd - slots.rightStart).toFloat()),
        )
    // The slots are refreshed each composition so drag limits follow the current split widths.
    state.slots = order
    // Lift whichever pane the reorder state has raised.
    val density = LocalDensity.current
    // Converted once here so the workspace gets the lift in pixels for the current density.
    val liftPx = with(density) { REORDER_LIFT.toPx() }
    val raisedPane = state.raised
    // Runs again only when the raised pane changes, including when it returns to null at the end
    // of a drag.
    LaunchedEffect(raisedPane) { workspace.liftPane(raisedPane, liftPx) }
    // A mirror or the same file in both panes shows the same paper, so neither band repeats the
    // document name — only the position.
    val sameDocument = secondary.mirror || secondary.readingFileId == workspace.primary.readingFileId
    // Fixed on-screen words (Left/Right follow the on-screen slot); the paper title is added only
    // when the two panes show different papers.
    val leftSide = stringResource(R.string.reader_pane_header_left)
    val rightSide = stringResource(R.string.reader_pane_header_right)
    // The dragged pane's frame is outlined; with no drag under way the focused pane's frame is.
    val raised = state.dragging
    for (slot in order) {
        val pane = slot.key
        key(pane) {
            // Same mapping as the twin page reports: ReaderPane.LEFT is the primary pane even when
            // it sits on the right of the screen.
            val controller = if (pane == ReaderPane.LEFT) workspace.primary else secondary
            // The offset is read inside the absoluteOffset block, so offset changes during a drag
            // move the band and frame without recomposing this slot.
            val position = {
                IntOffset(slot.start.roundToInt() + state.offset(pane).roundToInt(), 0)
            }
            // Only one frame is drawn: the dragged pane's, or the focused pane's when nothing is
            // being dragged.
            if (raised == pane || (workspace.focusedPane == pane && raised == null)) {
                Box(
                    Modifier
                        .align(AbsoluteAlignment.TopLeft)
                        .absoluteOffset { position() }
                        .width(
                            with(density) {
                                // Rounding to whole pixels before converting keeps the frame and
                                // the band at exactly the same width.
                                slot.width
                                    .roundToInt()
                                    .toDp()
                            },
                        ).fillMaxHeight()
                        .border(width = if (raised == pane) 3.dp else 2.dp, color = MaterialTheme.colorScheme.primary),
                )
            }
            // With bands hidden the outline frame still shows, but there is no drag handle or tap
            // target.
            if (bandsShown) {
                val callbacks =
                    rememberRowDragCallbacks(
                        state,
                        pane,
                        physical = true,
                        onTap = { workspace.focusPane(pane) },
                        onCommit = { order ->
                            // Commit the drop onto the decided slot: swap only if it crossed sides.
                            if (order.first() != leftPane) workspace.swapPanes(ReorderInput.DRAG)
                        },
                    )
                PaneHeaderBand(
                    // Name the paper too in a side-by-side of different papers; a bare side when
                    // both panes show the same paper.
                    title =
                        paneBandTitle(
                            side = if (pane == leftPane) leftSide else rightSide,
                            paper = controller.paper,
                            sameDocument = sameDocument,
                        ),
                    page = paneBandPage(controller),
                    selected = workspace.focusedPane == pane,
                    lifted = raised == pane,
                    onSwap = { workspace.swapPanes(ReorderInput.ACCESSIBILITY) },
                    callbacks = callbacks,
                    modifier =
                        Modifier
                            .align(AbsoluteAlignment.TopLeft)
                            .absoluteOffset { position() }
                            .statusBarsPadding()
                            .padding(top = PANE_BAND_TOP)
                            .width(
                                with(density) {
                                    slot.width
                                        .roundToInt()
                                        .toDp()
                                },
                            ).padding(horizontal = 8.dp),
                    link =
                        if (workspace.pagesLinkable) {
                            // The link toggle appears only while the twin pages can be linked.
                            PaneBandLink(
                                linked = workspace.twinPageLink.linked,
                                onToggle = { workspace.toggleTwinPageLink() },
                            )
                        } else {
                            null
                        },
                )
            }
        }
    }
}

/** The reading side band: one full-width [PaneHeaderBand] at the top, below the status bar. */
@Composable
fun BoxScope.ReadingSideBandView(
    band: ReadingSideBand,
    page: String?,
) {
    // The reading side band never shows as selected. Only lifting changes its look.
    PaneHeaderBand(
        title = band.title,
        page = page,
        selected = false,
        lifted = band.lifted,
        onSwap = band.onSwap,
        callbacks = band.callbacks,
        modifier =
            Modifier.align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = 8.dp, end = 8.dp, top = PANE_BAND_TOP)
                .fillMaxWidth(),
    )
}

/** Swaps the sides of the reading split and records the move. */
fun swapReadingSplit(input: ReorderInput) {
    // Toggles the stored side order, so two swaps in a row restore the first layout.
    AppPrefs.updateReadingSplitSwapped(!AppPrefs.readingSplitSwapped)
    // Each swap is recorded together with how it was made, whether by drag or by the accessibility
    // action.
    ReorderUsage.moved(ReorderTarget.READING_PDF, input)
}
