package com.bradania.zotero.themes

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.companion.NoteOutline
import com.bradania.zotero.companion.ResearchThemesStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.NoteSource
import com.bradania.zotero.reader.rememberCopy
import kotlinx.coroutines.isActive

const val LIFT_MILLIS = 300L
const val RECENT_MILLIS = 2500L

private val OUTSIDE = 64.dp
private val EDGE = 56.dp
private val MAX_STEP = 16.dp
private val GAP = 10.dp
private val RecentTint = Color(0f, 0.72f, 0.78f, 0.22f)

@Composable
fun ThemeOutlineView(
    document: ResearchThemesStore.Document?,
    editable: Boolean,
    targetSectionId: String?,
    recentlyAdded: Set<String>,
    templateHeadings: List<String>,
    onApply: ((NoteOutline) -> String) -> Unit,
    onOpenSource: (NoteSource, String) -> Unit,
    onMoved: (Analytics.Via) -> Unit,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    selectedBlockId: String? = null,
    onSelect: (String) -> Unit = {},
    onEditing: (Boolean) -> Unit = {},
    suggestions: (@Composable () -> Unit)? = null,
) {
    // A missing note is shown as an empty parsed outline, so rows, drag and drawing code need no
    // null checks.
    val outline = document?.outline ?: NoteOutline.parse("")
    // Per-note UI state, reset whenever another note is shown.
    val collapsed = remember(document?.fileName) { mutableStateOf(emptySet<String>()) }
    val editingBlockId = remember(document?.fileName) { mutableStateOf<String?>(null) }
    // Reports whether any block is being edited, including false on first composition and after
    // switching notes.
    LaunchedEffect(editingBlockId.value) {
        onEditing(editingBlockId.value != null)
    }
    val renameTarget = remember(document?.fileName) { mutableStateOf<NoteOutline.Section?>(null) }
    val showCustomTemplate = remember(document?.fileName) { mutableStateOf(false) }
    val addingSubheading = remember(document?.fileName) { mutableStateOf(false) }
    // The in-memory drag. Survives edits to outline so a drag can complete
    // while the underlying file changes.
    val drag =
        remember(document?.fileName) {
            OutlineDragState()
        }
    // Layout of the list box; its width is handed to the drag follower.
    val listCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // The frame loop and drag callbacks outlive single compositions, so they read outline,
    // collapsed set and rows through these holders to always see the latest values without
    // restarting the effect.
    val currentOutline = rememberUpdatedState(outline)
    val currentCollapsed = rememberUpdatedState(collapsed.value)
    val rows = remember(outline, collapsed.value) { ThemeOutlineRows.rows(outline, collapsed.value) }
    val currentRows = rememberUpdatedState(rows)
    val haptics = LocalHapticFeedback.current
    val copy = rememberCopy()
    // Editing needs both the caller's flag and a loaded note.
    val canEdit = editable && document != null
    // Drag distances converted to pixels.
    val density =
        LocalDensity.current
    val outsidePx =
        density.run { OUTSIDE.toPx() }
    val edgePx =
        density.run { EDGE.toPx() }
    val maxStepPx =
        density.run { MAX_STEP.toPx() }
    val gapPx =
        density.run { GAP.toPx() }
    // While a drag is active, scroll the list each frame when the pointer is
    // near its edge, then re-resolve the drop target.
    LaunchedEffect(drag.id) {
        if (drag.id == null) return@LaunchedEffect
        // Ends as soon as the drag stops being active or the effect is cancelled.
        while (isActive && drag.active) {
            // Suspends until the next frame, so the loop scrolls at most once per frame instead of
            // spinning.
            withFrameNanos {}
            val y = drag.pointerY
            if (y != null) {
                val height = listState.layoutInfo.viewportSize.height.toFloat()
                val step = ThemeOutlineRows.edgeScrollStep(y, height, edgePx, maxStepPx)
                // A step of 0 means the pointer is outside both edge bands. The drop target is
                // re-resolved only after a scroll, because scrolling moves rows under a still
                // pointer. Pointer moves are resolved by the followOutlineDrag callback instead.
                if (step != 0f) {
                    listState.scrollBy(step)
                    follow(
                        drag,
                        outsidePx,
                        gapPx,
                        currentRows,
                        listState,
                        currentOutline,
                        currentCollapsed,
                        drag.pointerX,
                        y,
                        listCoords.value?.let { it.size.width.toFloat() } ?: Float.MAX_VALUE,
                        height,
                    )
                }
            }
        }
    }
    // The move is computed inside onApply against the outline it hands over, not against the one
    // captured here. Every drop is reported as a drag move, whichever target type it had.
    val onDrop =
        { id: String, target: OutlineDragState.Target ->
            when (target) {
                is OutlineDragState.Target.Into -> onApply { given -> moveInto(id, target, given) }
                is OutlineDragState.Target.Before -> onApply { given -> moveBefore(id, target, given) }
            }
            onMoved(
                com.bradania.zotero.observability.Analytics.Via.DRAG,
            )
        }
    val lineColor = MaterialTheme.colorScheme.primary
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The banner appears only for a loaded note that is not editable. With no note, nothing is
        // shown.
        if (document != null && !document.editable) {
            Text(
                text = stringResource(com.bradania.zotero.R.string.themes_read_only),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodySmall,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.errorContainer)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
        // The box's coordinates are recorded before the drag modifier, so the frame loop can read
        // its width.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .onGloballyPositioned { listCoords.value = it }
                    .followOutlineDrag(drag, onDrop) { x, y, width, height ->
                        drag.pointerX = x
                        follow(
                            drag,
                            outsidePx,
                            gapPx,
                            currentRows,
                            listState,
                            currentOutline,
                            currentCollapsed,
                            x,
                            y,
                            width,
                            height,
                        )
                    }.drawWithContent {
                        // Content is drawn first so the drop indicator sits on top of the rows.
                        drawContent()
                        // Drop indicator: an inset line with a dot at the y the
                        // drop will land on.
                        val target = drag.target
                        if (target != null) {
                            val inset =
                                androidx.compose.ui.unit.Dp(
                                    12f,
                                ).toPx()
                            val thickness =
                                androidx.compose.ui.unit.Dp(
                                    2f,
                                ).toPx()
                            // The line spans the box width minus the inset on both sides, centred
                            // on lineY. At density 2 on a 1080px box it is 1032px wide from x=24,
                            // with its top at lineY-2.
                            drawRect(
                                color = lineColor,
                                topLeft = Offset(inset, target.lineY - thickness / 2f),
                                size = Size(size.width - 2 * inset, thickness),
                            )
                            // The dot marks the line's left end.
                            drawCircle(
                                color = lineColor,
                                radius =
                                    androidx.compose.ui.unit.Dp(
                                        4f,
                                    ).toPx(),
                                center = Offset(inset, target.lineY),
                            )
                        }
                    },
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding =
                    PaddingValues(
                        start = 12.dp,
                        top = 8.dp,
                        end = 12.dp,
                        bottom = 96.dp,
                    ),
            ) {
                outlineItems(
                    rows,
                    canEdit,
                    suggestions,
                    targetSectionId,
                    drag,
                    outline,
                    haptics,
                    outsidePx,
                    currentRows,
                    listState,
                    currentOutline,
                    currentCollapsed,
                    gapPx,
                    collapsed,
                    renameTarget,
                    onApply,
                    onMoved,
                    showCustomTemplate,
                    listCoords,
                    recentlyAdded,
                    selectedBlockId,
                    onSelect,
                    onOpenSource,
                    copy,
                    editingBlockId,
                    templateHeadings,
                    addingSubheading,
                )
            }
            if (drag.active) {
                val currentPointerY = drag.pointerY
                if (currentPointerY != null) {
                    // Subtracting the grab offset keeps the ghost at the same point relative to
                    // the finger as where it was picked up.
                    DragGhost(
                        drag.label,
                        currentPointerY - drag.grab,
                        drag.kind == OutlineDragState.Kind.SECTION,
                    )
                }
            }
        }
    }
    val toRename = renameTarget.value
    // The dialog stays open while a target is set. Cancelling clears it.
    if (toRename != null) {
        val renameHeadingLabel = stringResource(com.bradania.zotero.R.string.themes_outline_rename_heading)
        val titleLabel = toRename.title
        val saveLabel = stringResource(com.bradania.zotero.R.string.themes_outline_save)
        TextDialog(
            renameHeadingLabel,
            titleLabel,
            saveLabel,
            { given -> renameHeading(toRename, onApply, renameTarget, given) },
            { renameTarget.value = null },
        )
    }
    if (addingSubheading.value) {
        val addHeadingLabel = stringResource(com.bradania.zotero.R.string.themes_outline_add_heading)
        val saveLabel2 = stringResource(com.bradania.zotero.R.string.themes_outline_save)
        // A new heading always starts from empty text.
        TextDialog(
            addHeadingLabel,
            "",
            saveLabel2,
            { given -> addHeading(onApply, addingSubheading, given) },
            { addingSubheading.value = false },
        )
    }
}
