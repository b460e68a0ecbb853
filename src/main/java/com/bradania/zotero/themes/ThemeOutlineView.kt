/*
 * Shows a research note's outline as a scrolling list of section headers and block cards, and
 * turns taps, long presses, drags, menus and dialogs into edits of that outline. ThemeOutlineView
 * keeps per-note UI state keyed on the note's file name, derives the visible rows from the outline
 * and the fold set, and lets outlineItems emit one lazy item per row. A long press in
 * pressesAndLifts reaches liftRow, which starts the shared OutlineDragState and calls follow;
 * pointer moves from followOutlineDrag and a per-frame edge-scroll loop call follow again, which
 * picks a drop target through ThemeOutlineRows.blockDrop or sectionDrop. A drop, like every menu
 * and dialog action, hands onApply a function from NoteOutline to String?, so the caller decides
 * how the outline is changed. Helper state accessors and small composables for dialogs, editing
 * and fragment text finish the file.
 */
package com.bradania.zotero.themes

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.companion.NoteOutline
import com.bradania.zotero.companion.ResearchThemesStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.NoteSource
import com.bradania.zotero.reader.rememberCopy
import com.bradania.zotero.themes.ThemeOutlineRows.Frame
import com.bradania.zotero.ui.HorizontalDivider
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * How long, in milliseconds, a press must stay within touch slop before pressesAndLifts lifts the
 * row; it is the timeout budget that shrinks as pointer events arrive.
 */
const val LIFT_MILLIS = 300L
/**
 * Wait in milliseconds before ClearRecentlyAdded empties the store's recently added set.
 */
const val RECENT_MILLIS = 2500L

/**
 * Vertical margin around the list box within which follow still resolves a drop target; with a 600
 * px tall list at density 1, pointer y from -64 to 664 keeps a target.
 */
private val OUTSIDE = 64.dp
/**
 * Edge distance that the auto-scroll loop converts to pixels and passes to
 * ThemeOutlineRows.edgeScrollStep, together with MAX_STEP.
 */
private val EDGE = 56.dp
private val MAX_STEP = 16.dp
/**
 * Converted to pixels and passed as the gap argument of blockDrop and sectionDrop.
 */
private val GAP = 10.dp
/**
 * Background of cards whose block id is in recentlyAdded; BlockCard picks it ahead of the fragment
 * background.
 */
private val RecentTint = Color(0f, 0.72f, 0.78f, 0.22f)

/**
 * Entry point of the outline; every change goes out through onApply or onMoved, and with a null
 * document nothing is editable.
 */
@Composable
fun ThemeOutlineView(
    document: ResearchThemesStore.Document?,
    editable: Boolean,
    targetSectionId: String?,
    recentlyAdded: Set<String>,
    templateHeadings: List<String>,
    onApply: ((NoteOutline) -> String?) -> Unit,
    onOpenSource: (NoteSource, String) -> Unit,
    onMoved: (Analytics.Via) -> Unit,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    selectedBlockId: String? = null,
    onSelect: (String) -> Unit = {},
    onEditing: (Boolean) -> Unit = {},
    suggestions: (@Composable () -> Unit)? = null,
) {
    // Without a document the outline is parsed from empty text, so the code below always works on
    // a non-null NoteOutline.
    val outline = document?.outline ?: NoteOutline.parse("")
    // Per-note UI state, reset whenever another note is shown.
    val collapsed = remember(document?.fileName) { mutableStateOf(emptySet<String>()) }
    // The block whose card shows the inline editor; holding one id means at most one card edits at
    // a time.
    val editingBlockId = remember(document?.fileName) { mutableStateOf<String?>(null) }
    // Tells the caller whether any block is being edited; the effect restarts on each id change,
    // so switching straight from one block to another reports true again.
    LaunchedEffect(editingBlockId.value) {
        onEditing(editingBlockId.value != null)
    }
    // A non-null section opens the rename dialog for it; renameHeading and the dialog's dismiss
    // set it back to null.
    val renameTarget = remember(document?.fileName) { mutableStateOf<NoteOutline.Section?>(null) }
    // Drives the expanded flag of the AddHeadingRow menu.
    val showCustomTemplate = remember(document?.fileName) { mutableStateOf(false) }
    // True while the free-text add-heading dialog is open; both the add-heading menu and a
    // section's own menu set it.
    val addingSubheading = remember(document?.fileName) { mutableStateOf(false) }
    // The in-memory drag. Survives edits to outline so a drag can complete
    // while the underlying file changes.
    val drag =
        remember(document?.fileName) {
            // Keyed on the file name like the state above, so showing another note discards any
            // drag in progress.
            OutlineDragState()
        }
    // Layout of the list box; its width is handed to the drag follower.
    val listCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // These wrappers let long-lived lambdas, such as pointer handlers and the scroll loop, read
    // the newest outline, folds and rows without being restarted.
    val currentOutline = rememberUpdatedState(outline)
    val currentCollapsed = rememberUpdatedState(collapsed.value)
    // Rows are recomputed only when the outline or the fold set changes, not on every
    // recomposition.
    val rows = remember(outline, collapsed.value) { ThemeOutlineRows.rows(outline, collapsed.value) }
    val currentRows = rememberUpdatedState(rows)
    val haptics = LocalHapticFeedback.current
    // Handed to block cards as their copy action, called with the quote or, lacking one, the body.
    val copy = rememberCopy()
    // Needs both the editable flag and a document; liftRow, menus and add-heading items all check
    // this value, not document.editable.
    val canEdit = editable && document != null
    // Drag distances converted to pixels.
    val density =
        LocalDensity.current
    // Recomputed on each recomposition, so a density change takes effect on the next drag update.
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
        // The effect restarts whenever drag.id changes: a new drag starts a fresh loop, and a
        // cleared id ends it here.
        if (drag.id == null) return@LaunchedEffect
        // Runs at most once per frame and stops as soon as the drag ends or the effect is
        // cancelled.
        while (isActive && drag.active) {
            // Suspends until the next frame, so scrolling advances by at most one step per frame.
            withFrameNanos {}
            val y = drag.pointerY
            if (y != null) {
                val height = listState.layoutInfo.viewportSize.height.toFloat()
                // A zero step means no scroll this frame and no extra target update.
                val step = ThemeOutlineRows.edgeScrollStep(y, height, edgePx, maxStepPx)
                if (step != 0f) {
                    // After scrolling, the rows have moved under a pointer that did not, so follow
                    // re-resolves the target with the same x and y.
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
    // Blocks drop Into a section position and sections drop Before another section; the move is
    // handed to onApply and a DRAG move is reported whatever onApply does with it.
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
    // Read here because drawWithContent runs outside composition and cannot read MaterialTheme
    // there.
    val lineColor = MaterialTheme.colorScheme.primary
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A note that exists but is not editable gets a read-only banner above the list.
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
        // This box is the shared coordinate space: follow's bounds, liftRow's converted press
        // position, outlineFrames and the ghost's y all refer to it; weight(1f) lets it take the
        // height left under the banner.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .onGloballyPositioned { listCoords.value = it }
                    .followOutlineDrag(drag, onDrop) { x, y, width, height ->
                        drag.pointerX = x
                        // pointerX is stored first so the scroll loop, which receives no x of its
                        // own, reuses the latest one.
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
                        // Content is drawn first so the drop indicator paints over the rows.
                        drawContent()
                        // Drop indicator: an inset line with a dot at the y the
                        // drop will land on.
                        val target = drag.target
                        if (target != null) {
                            // The 12 dp inset equals the list's start and end content padding, so
                            // the line spans the cards' width.
                            val inset =
                                androidx.compose.ui.unit.Dp(
                                    12f,
                                ).toPx()
                            val thickness =
                                androidx.compose.ui.unit.Dp(
                                    2f,
                                ).toPx()
                            // At density 1 on a 360 px wide box the line runs from x 12 to x 348
                            // and is 2 px thick, centred on target.lineY.
                            drawRect(
                                color = lineColor,
                                topLeft = Offset(inset, target.lineY - thickness / 2f),
                                size = Size(size.width - 2 * inset, thickness),
                            )
                            // The dot marks the line's start edge at the drop y.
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
            // The 96 dp bottom padding adds space after the last item, so the end of the list can
            // scroll above the bottom edge.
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
                // All item emission, keys and per-row wiring live in outlineItems; the states are
                // passed so its lambdas read current values.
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
            // The ghost is drawn only while a drag is active and a pointer y is known; its top is
            // the pointer y minus drag.grab.
            if (drag.active) {
                val currentPointerY = drag.pointerY
                if (currentPointerY != null) {
                    DragGhost(
                        drag.label,
                        currentPointerY - drag.grab,
                        drag.kind == OutlineDragState.Kind.SECTION,
                    )
                }
            }
        }
    }
    // The dialog starts from the section's current title and stays open until renameHeading or
    // dismiss clears renameTarget.
    val toRename = renameTarget.value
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
    // The add-heading dialog starts empty; addHeading ignores a blank entry.
    if (addingSubheading.value) {
        val addHeadingLabel = stringResource(com.bradania.zotero.R.string.themes_outline_add_heading)
        val saveLabel = stringResource(com.bradania.zotero.R.string.themes_outline_save)
        TextDialog(
            addHeadingLabel,
            "",
            saveLabel,
            { given -> addHeading(onApply, addingSubheading, given) },
            { addingSubheading.value = false },
        )
    }
}

/**
 * Emits the list items, all with String keys: "empty" placeholder, row ids, "add-heading" or
 * "add-heading-empty", then "suggestions"; outlineFrames relies on those String keys to find each
 * visible row.
 */
private fun LazyListScope.outlineItems(
    rows: List<ThemeOutlineRows.Row>,
    canEdit: Boolean,
    suggestions: (@Composable () -> Unit)?,
    targetSectionId: String?,
    drag: OutlineDragState,
    outline: NoteOutline,
    haptics: HapticFeedback,
    outsidePx: Float,
    currentRows: State<List<ThemeOutlineRows.Row>>,
    listState: LazyListState,
    currentOutline: State<NoteOutline>,
    currentCollapsed: State<Set<String>>,
    gapPx: Float,
    collapsed: MutableState<Set<String>>,
    renameTarget: MutableState<NoteOutline.Section?>,
    onApply: ((NoteOutline) -> String?) -> Unit,
    onMoved: (Analytics.Via) -> Unit,
    showCustomTemplate: MutableState<Boolean>,
    listCoords: MutableState<LayoutCoordinates?>,
    recentlyAdded: Set<String>,
    selectedBlockId: String?,
    onSelect: (String) -> Unit,
    onOpenSource: (NoteSource, String) -> Unit,
    copy: (String) -> Unit,
    editingBlockId: MutableState<String?>,
    templateHeadings: List<String>,
    addingSubheading: MutableState<Boolean>,
) {
    // Without any heading the list opens with a placeholder row.
    if (!rows.any { it is ThemeOutlineRows.Row.Heading }) item(key = "empty", content = `ComposableSingletons$ThemeOutlineViewKt`.themesOutlineEmptyNoteItem)
    // Every lift reads the latest rows, outline and folds through the states, so the lambdas
    // built here stay valid while the list recomposes.
    val lift = { kind: OutlineDragState.Kind, id: String, label: String ->
        { top: Float, coordinates: LayoutCoordinates?, offset: Offset ->
            liftRow(
                canEdit, drag, haptics, listCoords, outsidePx, gapPx,
                currentRows, listState, currentOutline, currentCollapsed,
                kind, id, label, top, coordinates, offset,
            )
        }
    }
    // The index is needed only to place the add-heading item right after the last row.
    rows.forEachIndexed { index, row ->
        when (row) {
            is ThemeOutlineRows.Row.Heading -> item(key = row.id) {
                // Each header gets the row's section, its fold flag and drag flag, and menu steps
                // that go through onApply.
                val section = row.section
                // stepSection returns null when the section cannot move in that direction,
                // and that disables the matching entry.
                SectionHeader(
                    section = section,
                    folded = section.id in readIdSet(collapsed),
                    editable = canEdit,
                    isTarget = section.id == targetSectionId,
                    dragged = drag.sectionId == section.id,
                    canStepUp = outline.stepSection(section.id, -1) != null,
                    canStepDown = outline.stepSection(section.id, +1) != null,
                    onLift = lift(OutlineDragState.Kind.SECTION, section.id, "#".repeat(section.level) + " " + section.title),
                    // A new set is written rather than changing the old one, so readers of the
                    // state see the fold.
                    onFold = {
                        writeIdSet(
                            collapsed,
                            if (section.id in readIdSet(collapsed)) readIdSet(collapsed) - section.id
                            else readIdSet(collapsed) + section.id,
                        )
                    },
                    onRename = { writeSection(renameTarget, section) },
                    onStep = { delta ->
                        onApply { it.stepSection(section.id, delta) }
                        // The step is tracked after it is requested, whether or not it changed
                        // anything.
                        onMoved(Analytics.Via.MENU)
                    },
                    onAddHeading = { writeFlagAlt(addingSubheading, true) },
                )
            }
            is ThemeOutlineRows.Row.Block -> item(key = row.id) {
                // A block's lift uses its body as the ghost label, whereas a heading's label is
                // its title prefixed by one '#' per level.
                BlockRow(
                    row, outline, canEdit, drag, recentlyAdded, selectedBlockId, editingBlockId,
                    lift(OutlineDragState.Kind.BLOCK, row.block.id, row.block.body),
                    onApply, onMoved, onSelect, onOpenSource, copy,
                )
            }
            is ThemeOutlineRows.Row.Empty -> item(key = row.id, content = `ComposableSingletons$ThemeOutlineViewKt`.themesOutlineEmptyItem)
        }
        // After the last row, editors get an item for adding a heading.
        if (index == rows.lastIndex && canEdit) {
            // Example: with rows [heading, block], the add-heading item follows the block; readers
            // without edit rights get none.
            addAddHeadingItem("add-heading", outline, templateHeadings, showCustomTemplate, addingSubheading, onApply)
        }
    }
    // With no rows the loop emits nothing, so this is the only place the add-heading item can
    // appear; its different key keeps both cases distinct.
    if (rows.isEmpty() && canEdit) {
        addAddHeadingItem("add-heading-empty", outline, templateHeadings, showCustomTemplate, addingSubheading, onApply)
    }
    // Suggestions close the list, after any add-heading item.
    if (suggestions != null) item(key = "suggestions") { suggestions() }
}

/** One block's card, wired to the outline: select and open, copy, edit, move, delete, lift. */
@Composable
private fun BlockRow(
    row: ThemeOutlineRows.Row.Block,
    outline: NoteOutline,
    canEdit: Boolean,
    drag: OutlineDragState,
    recentlyAdded: Set<String>,
    selectedBlockId: String?,
    editingBlockId: MutableState<String?>,
    onLift: (Float, LayoutCoordinates?, Offset) -> Unit,
    onApply: ((NoteOutline) -> String?) -> Unit,
    onMoved: (Analytics.Via) -> Unit,
    onSelect: (String) -> Unit,
    onOpenSource: (NoteSource, String) -> Unit,
    copy: (String) -> Unit,
) {
    // Menu moves call move with section.blocks.size as index, so a section holding 3 blocks
    // receives the block at index 3, its end.
    val block = row.block
    // editing is true only for the id in editingBlockId; saving clears that id before onApply, so
    // the editor closes first.
    BlockCard(
        block = block,
        editable = canEdit,
        editing = editingBlockId.value == block.id,
        recent = block.id in recentlyAdded,
        dragged = drag.blockId == block.id,
        selected = block.id == selectedBlockId,
        // Every other headed section is a move target.
        headings = outline.sections.filter { it.headingLine != null && it.id != row.sectionId },
        onLift = onLift,
        // Opening selects the block, and a sourced block also opens its place in the paper.
        onOpen = {
            onSelect(block.id)
            block.source?.let { onOpenSource(it, block.quote ?: block.comment ?: "") }
        },
        onCopy = { copy(block.quote ?: block.body) },
        onEdit = { editingBlockId.value = block.id },
        onEdited = { body ->
            editingBlockId.value = null
            onApply { it.replaceBody(block.id, body) }
        },
        onCancelEdit = { editingBlockId.value = null },
        onMoveTo = { section ->
            onApply { it.move(block.id, section.id, section.blocks.size) }
            onMoved(Analytics.Via.MENU)
        },
        onDelete = { onApply { it.deleteBlock(block.id) } },
    )
}

/** The item offering the template headings the note lacks, or any other heading. */
private fun LazyListScope.addAddHeadingItem(
    key: String,
    outline: NoteOutline,
    templateHeadings: List<String>,
    showCustomTemplate: MutableState<Boolean>,
    addingSubheading: MutableState<Boolean>,
    onApply: ((NoteOutline) -> String?) -> Unit,
) {
    // The key is chosen by the caller: "add-heading" after the last row, "add-heading-empty" when
    // there are none.
    item(key = key) {
        // Only template titles for which sectionTitled finds no section are offered; picking one
        // inserts it at level 2, while the other entry opens the dialog that adds level 3.
        AddHeadingRow(
            expanded = readFlag(showCustomTemplate),
            onToggle = { writeFlag(showCustomTemplate, !readFlag(showCustomTemplate)) },
            offered = templateHeadings.filter { outline.sectionTitled(it) == null },
            onTemplate = { title ->
                writeFlag(showCustomTemplate, false)
                onApply { it.insertHeading(null, 2, title) }
            },
            onOther = {
                writeFlag(showCustomTemplate, false)
                writeFlagAlt(addingSubheading, true)
            },
        )
    }
}

/** Renames [section] to the given title and closes the rename dialog. */
private fun renameHeading(
    section: NoteOutline.Section,
    onApply: ((NoteOutline) -> String?) -> Unit,
    renameTarget: MutableState<NoteOutline.Section?>,
    title: String,
) {
    // Clearing the target first closes the dialog on the next recomposition; the title is passed
    // on as typed.
    renameTarget.value = null
    onApply { it.renameHeading(section.id, title) }
}

/** Adds a subheading with the given title at the end of the note and closes the dialog. */
private fun addHeading(
    onApply: ((NoteOutline) -> String?) -> Unit,
    addingSubheading: MutableState<Boolean>,
    title: String,
) {
    addingSubheading.value = false
    // A blank title only closes the dialog; otherwise it is trimmed, so "  Methods " becomes a
    // level 3 heading "Methods".
    if (title.isNotBlank()) onApply { it.insertHeading(null, 3, title.trim()) }
}

/**
 * These accessors read or write a state's value at the moment they are called, so lambdas that
 * capture the state, not its value, see current data.
 */
private fun writeIdSet(set: MutableState<Set<String>>, value: Set<String>) { set.value = value }
private fun writeSection(section: MutableState<NoteOutline.Section?>, value: NoteOutline.Section) { section.value = value }
private fun readRows(state: State<List<ThemeOutlineRows.Row>>): List<ThemeOutlineRows.Row> = state.value
private fun readNoteOutline(state: State<NoteOutline>): NoteOutline = state.value
private fun readExpandedIds(state: State<Set<String>>): Set<String> = state.value
private fun readFlagAlt(flag: MutableState<Boolean>): Boolean = flag.value
private fun writeFlagAlt(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
private fun readFlag(flag: MutableState<Boolean>): Boolean = flag.value
private fun writeFlag(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
private fun readSection(section: MutableState<NoteOutline.Section>): NoteOutline.Section = section.value
private fun readQuery(state: MutableState<String?>): String? = state.value
private fun readCoordinates(element: MutableState<LayoutCoordinates?>): LayoutCoordinates? = element.value
private fun readIdSet(set: MutableState<Set<String>>): Set<String> = set.value
// Frames of the visible items with a String key, measured from the viewport start.
private fun outlineFrames(state: LazyListState): Map<String, Frame> {
    // Offsets from layoutInfo are relative to the viewport start, which is negative when top
    // content padding applies.
    val info = state.layoutInfo
    // Adding -viewportStartOffset moves frames into the box's space: with 8 px top padding, an
    // item at offset 0 and size 40 gets Frame(8, 48).
    val base = -info.viewportStartOffset.toFloat()
    // Items whose key is not a String are dropped; the rest are mapped by key to their top and
    // bottom.
    return info.visibleItemsInfo.mapNotNull { item ->
        (item.key as? String)?.let { key ->
            key to Frame(base + item.offset.toFloat(), base + (item.offset + item.size).toFloat())
        }
    }.toMap()
}
// Moves the drop target with the pointer; outside the list bounds (vertically widened by the insets)
// there is no target.
private fun follow(
    state: OutlineDragState,
    insets: Float,
    slop: Float,
    rowsState: State<List<ThemeOutlineRows.Row>>,
    listState: LazyListState,
    outlineState: State<NoteOutline>,
    expandedIdsState: State<Set<String>>,
    pointerX: Float,
    pointerY: Float,
    width: Float,
    height: Float,
) {
    // Without a drag id nothing is updated, which is why liftRow starts the drag before calling
    // here.
    val draggingId = state.id ?: return
    // pointerY is stored even when the target becomes null, so the ghost keeps following outside
    // the list.
    state.pointerY = pointerY
    state.target =
        if (
            pointerX < 0 || pointerX > width || pointerY < -insets || pointerY > height + insets
        ) {
            null
        } else {
            when (state.kind) {
                OutlineDragState.Kind.BLOCK -> {
                    // Block rows are found by the id "b:" plus the block id; if that row is no
                    // longer in the rows, for example after a fold, there is no target.
                    val dragIndex = readRows(rowsState).indexOfFirst { it.id == "b:$draggingId" }
                    if (dragIndex < 0) null
                    else ThemeOutlineRows.blockDrop(
                        pointerY, rows = readRows(rowsState), frames = outlineFrames(listState),
                        outline = readNoteOutline(outlineState), source = dragIndex,
                        collapsed = readExpandedIds(expandedIdsState), gap = slop,
                    )?.let { OutlineDragState.Target.Into(it.destination, it.lineY) }
                }
                // A section drag needs no row index; sectionDrop works from the section id and
                // wraps its answer as a Before target.
                OutlineDragState.Kind.SECTION ->
                    ThemeOutlineRows.sectionDrop(
                        pointerY,
                        draggingId,
                        rows = readRows(rowsState),
                        frames = outlineFrames(listState),
                        outline = readNoteOutline(outlineState),
                        gap = slop,
                    )?.let { OutlineDragState.Target.Before(it.beforeSectionId, it.lineY) }
            }
        }
}
/**
 * Starts a drag from a long press; scrolledPx and rowDropSlopPx are handed on to follow as its
 * insets and slop.
 */
private fun liftRow(
    canEdit: Boolean,
    dragState: OutlineDragState,
    haptic: HapticFeedback,
    listAnchor: MutableState<LayoutCoordinates?>,
    scrolledPx: Float,
    rowDropSlopPx: Float,
    rowsState: State<List<ThemeOutlineRows.Row>>,
    listState: LazyListState,
    outlineState: State<NoteOutline>,
    expandedIdsState: State<Set<String>>,
    kind: OutlineDragState.Kind,
    rowId: String,
    label: String,
    boundsTop: Float,
    coordinates: LayoutCoordinates?,
    offset: Offset,
) {
    // Ignored without edit rights, or while a drag is running, so a second long press cannot
    // restart it.
    if (!canEdit || dragState.active) return
    // Both the list's and the row's coordinates must exist and be attached, or localPositionOf
    // could not relate them; otherwise the lift is dropped silently.
    val anchor = readCoordinates(listAnchor) ?: return
    coordinates ?: return
    if (!anchor.isAttached || !coordinates.isAttached) return
    // The press offset is converted into the list's coordinates, the same space that
    // follow's bounds and outlineFrames use.
    val position = anchor.localPositionOf(coordinates, offset)
    // follow does nothing while the state has no id, so the drag is started before the
    // first pointer update.
    dragState.start(kind, rowId, label, boundsTop)
    // The haptic comes after start, once the drag really exists.
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    // Calling follow right away gives a target under the finger before any pointer movement.
    follow(
        dragState, scrolledPx, rowDropSlopPx, rowsState, listState, outlineState, expandedIdsState,
        position.x, position.y, anchor.size.width.toFloat(), anchor.size.height.toFloat(),
    )
}
/**
 * onDrop calls this only for Into targets, so the cast holds; the block goes to the destination
 * section at the destination index.
 */
private fun moveInto(blockId: String, target: OutlineDragState.Target, outline: NoteOutline): String? {
    target as OutlineDragState.Target.Into
    return outline.move(blockId, target.destination.sectionId, target.destination.index)
}
/**
 * Called by onDrop only for Before targets; the dragged section is moved ahead of beforeSectionId.
 */
private fun moveBefore(sectionId: String, target: OutlineDragState.Target, outline: NoteOutline): String? {
    target as OutlineDragState.Target.Before
    return outline.moveSection(sectionId, beforeId = target.beforeSectionId)
}

/**
 * pointerInput is keyed on the drag state, so a new OutlineDragState, one per note, restarts the
 * handler; the work runs in the scope's followOutlineDrag overload with follow and onDrop.
 */
private fun Modifier.followOutlineDrag(
    drag: OutlineDragState,
    onDrop: (String, OutlineDragState.Target) -> Unit,
    follow: (Float, Float, Float, Float) -> Unit,
): Modifier = pointerInput(drag) {
    awaitPointerEventScope {
        followOutlineDrag(drag, follow, onDrop)
    }
}

/**
 * Watches one press per gesture. When lifting is allowed and the pointer stays
 * within touch slop for 300 ms, [onLift] gets the press's y position and the
 * current position. A release within touch slop counts as a tap; moving beyond
 * the slop abandons the gesture.
 */
private suspend fun PointerInputScope.pressesAndLifts(
    canLift: () -> Boolean,
    onTap: () -> Unit,
    onLift: (Float, Offset) -> Unit,
) = awaitEachGesture {
    // requireUnconsumed is false so a press already consumed by a child still starts a gesture;
    // the tap check below then suppresses onTap.
    val down = awaitFirstDown(requireUnconsumed = false)
    // canLift is sampled once per press; a change during the press takes effect only on the next
    // one.
    val lift = canLift()
    var current = down
    while (true) {
        val event =
            if (lift) {
                // The budget shrinks with each event: a press at 1000 ms and an event at 1180 ms
                // leave 120 ms.
                val remaining = LIFT_MILLIS - (current.uptimeMillis - down.uptimeMillis)
                // An event arriving at or after 300 ms leaves no budget, so the lift fires at
                // once.
                if (remaining <= 0L) null
                else withTimeoutOrNull(remaining) {
                    awaitPointerEvent()
                }
            } else {
                awaitPointerEvent()
            }
        // A timeout means the finger stayed down and within slop for the full time, so the row
        // lifts with the press y and the latest position.
        if (event == null) {
            onLift(down.position.y, current.position)
            return@awaitEachGesture
        }
        // If the event lacks the original pointer, the gesture is dropped with neither tap nor
        // lift.
        current = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
        when {
            // A release ends the loop; moving past touch slop while pressed abandons the gesture.
            !current.pressed -> break
            (current.position - down.position).getDistance() > viewConfiguration.touchSlop -> return@awaitEachGesture
        }
    }
    // Distance is checked again because a release that lands beyond slop breaks the loop before
    // the in-loop check runs.
    val moved = (current.position - down.position).getDistance() > viewConfiguration.touchSlop
    // Example: a release 3 px from the press with an 8 px slop counts as a tap, unless either
    // change was consumed.
    if (!down.isConsumed && !current.isConsumed && !moved) onTap()
}

/**
 * Floating copy of the dragged row's label, drawn over the list at the given top.
 */
@Composable
private fun DragGhost(label: String, top: Float, heading: Boolean) {
    val shape = RoundedCornerShape(10.dp)
    val border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = .6f))
    // x is fixed at 24 dp and y is the rounded top, so a top of 123.6 px places the ghost at 124
    // px.
    val ghostOffset: Density.() -> IntOffset = remember(top) {
        { IntOffset(24.dp.roundToPx(), top.roundToInt()) }
    }
    // Width is capped at 480 dp and the surface is tilted by -1.2 degrees to stand out from the
    // rows.
    Surface(
        Modifier.offset(ghostOffset)
            .widthIn(max = 480.dp)
            .rotate(-1.2f),
        shape,
        tonalElevation = 6.dp,
        shadowElevation = 10.dp,
        border = border,
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.Top) {
            Icon(
                Icons.Outlined.DragIndicator,
                null,
                Modifier.padding(end = 4.dp).size(20.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            // Headings use titleSmall and blocks bodyMedium, both cut to three lines.
            Text(
                label,
                style = if (heading) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyMedium,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// ---- Section header -----------------------------------------------------

// Draws a section's title row with its fold chevron, send-target marker,
// block count and an options menu, and handles pointer input for lifting it.
@Composable
private fun SectionHeader(
    section: NoteOutline.Section,
    folded: Boolean,
    editable: Boolean,
    isTarget: Boolean,
    dragged: Boolean,
    canStepUp: Boolean,
    canStepDown: Boolean,
    onLift: (floatPx: Float, coordinates: LayoutCoordinates?, position: Offset) -> Unit,
    onFold: () -> Unit,
    onRename: () -> Unit,
    onStep: (Int) -> Unit,
    onAddHeading: () -> Unit,
) {
    // Filled by onGloballyPositioned and read only when a lift fires, so the lift always uses the
    // latest layout.
    var coordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var menu by remember { mutableStateOf(false) }
    // Only editable sections at level 2 or deeper can be lifted.
    val movable = editable && section.level >= 2
    // Type size falls with depth: level 1 titleLarge, level 2 titleMedium, deeper levels
    // titleSmall.
    val weight = when (section.level) {
        1 -> MaterialTheme.typography.titleLarge
        2 -> MaterialTheme.typography.titleMedium
        else -> MaterialTheme.typography.titleSmall
    }
    // The fold state is appended to the row's accessibility text, as in "Methods, expanded".
    val foldDesc = stringResource(
        if (folded) R.string.themes_a11y_collapsed else R.string.themes_a11y_expanded,
    )
    // Indent is (level - 2) times 12 dp, floored at 0: levels 1 and 2 get none, level 4 gets 24
    // dp; levels up to 2 also get more top space.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(
                start = (max(section.level - 2, 0) * 12).dp,
                top = if (section.level <= 2) 14.dp else 8.dp,
                bottom = 4.dp,
            )
            .alpha(if (dragged) 0.3f else 1f)
            .onGloballyPositioned { coordinates = it }
            .semantics { contentDescription = "${section.title}, $foldDesc" }
            .pointerInput(section.id, movable) {
                // The handler restarts when the section id or movability changes; a tap folds, and
                // a lift passes the row's coordinates as read at that moment.
                pressesAndLifts({ movable }, onFold) { floatPx, position ->
                    onLift(floatPx, coordinates, position)
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chevron shows the fold state; the whole row handles taps and lifts.
        Icon(
            Icons.Filled.ExpandMore, null,
            Modifier.size(22.dp).rotate(if (folded) -90f else 0f),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // An empty title shows the untitled string.
        Text(
            section.title.ifEmpty { stringResource(R.string.themes_outline_untitled) },
            Modifier.weight(1f).padding(start = 6.dp),
            style = weight,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Marks the current send target.
        if (isTarget) {
            Icon(
                Icons.Outlined.MoveToInbox,
                contentDescription = stringResource(R.string.themes_send_target, section.title),
                Modifier.size(18.dp).padding(end = 2.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        // Blocks that are not movable or that ThemeOutlineRows.shown rejects are left out; a count
        // of zero shows nothing.
        val items = section.blocks.count { it.movable && ThemeOutlineRows.shown(it) }
        if (items > 0) {
            // Number of visible movable blocks in the section.
            Text(
                "$items",
                Modifier.padding(horizontal = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
            )
        }
        // Readers get no menu; editors always have add-heading and rename, with step entries only
        // where allowed.
        if (editable) {
            Box {
                    IconButton(
                        { menu = true },
                        Modifier.size(32.dp),
                        content = `ComposableSingletons$ThemeOutlineViewKt`.companionEditIcon,
                    )
                    DropdownMenu(menu, { menu = false }) {
                        // Section moves, then rename.
                        if (canStepUp) {
                            // Moving up passes -1 to onStep (before the previous sibling) and is
                            // offered only when canStepUp is true.
                            DropdownMenuItem(
                                `ComposableSingletons$ThemeOutlineViewKt`.themesOutlineMoveSectionUpText,
                                onClick = { menu = false; onStep(-1) },
                                leadingIcon = `ComposableSingletons$ThemeOutlineViewKt`.keyboardArrowUpIcon,
                            )
                        }
                        if (canStepDown) {
                            // Moving down passes +1 to onStep (after the next sibling) and is
                            // offered only when canStepDown is true.
                            DropdownMenuItem(
                                `ComposableSingletons$ThemeOutlineViewKt`.themesOutlineMoveSectionDownText,
                                onClick = { menu = false; onStep(1) },
                                leadingIcon = `ComposableSingletons$ThemeOutlineViewKt`.keyboardArrowDownIcon,
                            )
                        }
                        // This entry only opens the shared add-heading dialog.
                        DropdownMenuItem(
                            `ComposableSingletons$ThemeOutlineViewKt`.themesAddHeadingHereText,
                            onClick = { menu = false; onAddHeading() },
                            leadingIcon = `ComposableSingletons$ThemeOutlineViewKt`.titleIcon,
                        )
                        HorizontalDivider()
                        DropdownMenuItem(
                            `ComposableSingletons$ThemeOutlineViewKt`.companionEditText,
                            onClick = { menu = false; onRename() },
                            leadingIcon = `ComposableSingletons$ThemeOutlineViewKt`.headingEditIcon,
                        )
                    }
                }
        }
    }
}

/**
 * Card for one block with selection, recent and fragment styling, tap-to-open, long-press lift,
 * inline editing and an overflow menu.
 */
@Composable
private fun BlockCard(
    block: NoteOutline.Block,
    editable: Boolean,
    editing: Boolean,
    recent: Boolean,
    dragged: Boolean,
    selected: Boolean,
    headings: List<NoteOutline.Section>,
    onLift: (Float, LayoutCoordinates?, Offset) -> Unit,
    onOpen: () -> Unit,
    onCopy: () -> Unit,
    onEdit: () -> Unit,
    onEdited: (String) -> Unit,
    onCancelEdit: () -> Unit,
    onMoveTo: (NoteOutline.Section) -> Unit,
    onDelete: () -> Unit
) {
    var coords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    // Fragment cards get the surfaceContainerLow background unless the block is recent.
    val fragment = block.kind == NoteOutline.Kind.FRAGMENT
    val shape = RoundedCornerShape(10.dp)
    // Bottom padding comes before clip and border, so the gap between cards stays unbordered; the
    // inner padding comes last, so the whole card surface takes presses.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .alpha(if (dragged) 0.3f else 1f)
            .clip(shape)
            .border(if (selected) 2.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant, shape)
            .background(if (recent) RecentTint else if (fragment) MaterialTheme.colorScheme.surfaceContainerLow
            else MaterialTheme.colorScheme.surface)
            .onGloballyPositioned { c -> coords = c }
            // Keyed on the block identity and the edit flags only; the card's
            // coordinates are read when a lift happens.
            .pointerInput(block.id, block.source != null, editable, editing) {
                // Lifting is off while editing so long presses in the editor do not start a drag;
                // a tap opens the block.
                pressesAndLifts(
                    canLift = { editable && !editing },
                    onTap = onOpen,
                    onLift = { y, offset -> onLift(y, coords, offset) }
                )
            }
            .padding(start = 10.dp, top = 10.dp, end = 2.dp, bottom = 10.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(Modifier.weight(1f)) {
            // While editing, the editor replaces the body whatever the block's kind.
            if (editing) {
                BlockEditor(block.body, onEdited, onCancelEdit)
            } else when (block.kind) {
                // Paragraphs show up to 8 lines and fences 6 lines in monospace; opaque blocks
                // show a lock and read-only text, never their body.
                NoteOutline.Kind.PARAGRAPH -> Text(
                    block.body,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 8,
                    overflow = TextOverflow.Ellipsis
                )
                NoteOutline.Kind.FENCE -> Text(
                    block.body,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    maxLines = 6,
                    overflow = TextOverflow.Ellipsis
                )
                NoteOutline.Kind.FRAGMENT -> FragmentBody(block)
                NoteOutline.Kind.OPAQUE -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Outlined.Lock, null, Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        stringResource(R.string.themes_read_only),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 6.dp)
                    )
                }
            }
        }
        // No menu for a block that is neither editable nor sourced.
        if (!editing && (editable || block.source != null)) {
            Box {
                IconButton(onClick = { menuOpen = true }, modifier = Modifier.size(32.dp), content = `ComposableSingletons$ThemeOutlineViewKt`.moreVertIcon)
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // The menu closes itself through dismiss after each item runs.
                    blockCardMenuItems(
                        block, onOpen, onCopy, editable, onEdit, headings, onMoveTo,
                        onDelete, dismiss = { menuOpen = false },
                    )
                }
            }
        }
    }
}

/** Items of a card's overflow menu; each item closes the menu after acting. */
@Composable
private fun blockCardMenuItems(
    block: NoteOutline.Block,
    onOpen: () -> Unit,
    onCopy: () -> Unit,
    editable: Boolean,
    onEdit: () -> Unit,
    headings: List<NoteOutline.Section>,
    onMoveTo: (NoteOutline.Section) -> Unit,
    onDelete: () -> Unit,
    dismiss: () -> Unit,
) {
    // Runs the action, then closes the menu.
    fun done(action: () -> Unit) {
        action()
        dismiss()
    }
    DropdownMenuItem(
        text = `ComposableSingletons$ThemeOutlineViewKt`.themesOpenText,
        onClick = { done(onOpen) }
    )
    // Copy appears only for sourced blocks, though onCopy itself falls back to the body.
    if (block.source != null) {
        DropdownMenuItem(
            text = `ComposableSingletons$ThemeOutlineViewKt`.themesCopyQuoteText,
            onClick = { done(onCopy) }
        )
    }
    // Edit, one move entry per other headed section and delete are offered only to editors.
    if (editable) {
        DropdownMenuItem(
            text = `ComposableSingletons$ThemeOutlineViewKt`.themesEditTextText,
            onClick = { done(onEdit) }
        )
        headings.forEach { section ->
            DropdownMenuItem(
                text = { Text(stringResource(R.string.themes_move_to, section.title)) },
                onClick = { done { onMoveTo(section) } }
            )
        }
        DropdownMenuItem(
            text = `ComposableSingletons$ThemeOutlineViewKt`.themesDeleteText,
            onClick = { done(onDelete) }
        )
    }
}

// Part of the theme outline view: the dropdown menu of a block card, and the
// quote, citation, comment and body text shown for a block.

/** Items of a block card's dropdown menu: the source item, the second item,
 *  then the extra items with one entry per section to move the block to.
 *  Every click closes the menu before running its handler. */
@Composable
private fun ColumnScope.blockCardMenu(
    block: NoteOutline.Block,
    onSource: () -> Unit,
    onSecond: () -> Unit,
    showExtra: Boolean,
    onThird: () -> Unit,
    sections: List<NoteOutline.Section>,
    onSectionSelected: (NoteOutline.Section) -> Unit,
    onFourth: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    if (block.source != null) {
        DropdownMenuItem(
            text = `ComposableSingletons$ThemeOutlineViewKt`.themesOutlineOpenSourceText,
            onClick = { expanded.value = false; onSource() },
            leadingIcon = `ComposableSingletons$ThemeOutlineViewKt`.openInNewIcon
        )
    }
    DropdownMenuItem(
        text = `ComposableSingletons$ThemeOutlineViewKt`.themesOutlineCopyText,
        onClick = { expanded.value = false; onSecond() },
        leadingIcon = `ComposableSingletons$ThemeOutlineViewKt`.contentCopyIcon
    )
    if (showExtra) {
        DropdownMenuItem(
            text = `ComposableSingletons$ThemeOutlineViewKt`.themesOutlineEditText,
            onClick = { expanded.value = false; onThird() },
            leadingIcon = `ComposableSingletons$ThemeOutlineViewKt`.entryEditIcon
        )

        // The divider sits between edit and the move entries only when there is somewhere to move;
        // the next one always separates delete.
        if (sections.isNotEmpty()) HorizontalDivider()
        for (section in sections) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.themes_outline_move_to, section.title.ifEmpty { stringResource(R.string.themes_outline_untitled) })) },
                onClick = { expanded.value = false; onSectionSelected(section) },
                leadingIcon = `ComposableSingletons$ThemeOutlineViewKt`.moveToInboxIcon
            )
        }

        HorizontalDivider()

        DropdownMenuItem(
            text = `ComposableSingletons$ThemeOutlineViewKt`.themesOutlineDeleteText,
            onClick = { expanded.value = false; onFourth() },
            leadingIcon = `ComposableSingletons$ThemeOutlineViewKt`.deleteIcon
        )
    }
}

/** Text rendering of a fragment block. */
@Composable
private fun FragmentBody(block: NoteOutline.Block) {
    // IntrinsicSize.Min height lets the 3 dp bar's fillMaxHeight match the quote text's height.
    if (block.quote != null) Row(
        modifier = Modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .fillMaxHeight()
                .background(
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.5f),
                    RoundedCornerShape(2.dp)
                )
        )
        // Quotes show up to 12 lines.
        Text(
            text = block.quote,
            modifier = Modifier.padding(start = 10.dp),
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 12
        )
    }
    if (block.citation != null) {
        Text(
            text = block.citation,
            modifier = Modifier.padding(start = if (block.quote != null) 13.dp else 0.dp, top = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall
        )
    }
    // The comment gets no top space when it is the first thing shown, 6 dp otherwise.
    if (block.comment != null) Text(
        text = block.comment,
        modifier = Modifier.padding(
            start = 0.dp,
            top = if (block.quote == null && block.citation == null) 0.dp else 6.dp
        ),
        overflow = TextOverflow.Ellipsis,
        maxLines = 8,
        style = MaterialTheme.typography.bodyMedium
    )
    // Plain body text, shown only when the block has no quote, citation or comment.
    if (block.quote == null && block.citation == null && block.comment == null) Text(
        text = block.body.ifBlank { stringResource(R.string.themes_outline_untitled) },
        overflow = TextOverflow.Ellipsis,
        maxLines = 8,
        style = MaterialTheme.typography.bodyMedium
    )
}

// Inline editor for a block: a text field focused on entry, with the cursor at the
// end of the text, followed by Cancel and Save buttons.
@Composable
private fun BlockEditor(
    body: String,
    onEdited: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // Remembered without a key, so the body is read once when editing starts, with the cursor
    // placed after its last character.
    val state = remember { mutableStateOf(TextFieldValue(body, TextRange(body.length))) }
    val requester = remember { FocusRequester() }
    // requestFocus throws if the requester is not attached yet; runCatching keeps that from
    // crashing the editor.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    Column {
        BasicTextField(
            value = state.value,
            onValueChange = { state.value = it },
            modifier = Modifier.fillMaxWidth().padding(end = 8.dp).focusRequester(requester),
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        )
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.End,
        ) {
            TextButton(onClick = onCancel, content = `ComposableSingletons$ThemeOutlineViewKt`.rzCancelActionLabel)
            // Save hands over the raw text, untrimmed, and may be empty.
            TextButton(onClick = { onEdited(state.value.text) }, content = `ComposableSingletons$ThemeOutlineViewKt`.rzSaveActionLabel)
        }
    }
}

/** Button opening a menu of the offered heading templates plus an entry for any other heading. */
@Composable
private fun AddHeadingRow(
    expanded: Boolean,
    onToggle: () -> Unit,
    offered: List<String>,
    onTemplate: (String) -> Unit,
    onOther: () -> Unit,
) {
    Box(Modifier.padding(top = 8.dp), contentAlignment = Alignment.TopStart) {
        TextButton(onClick = onToggle, content = `ComposableSingletons$ThemeOutlineViewKt`.plusLabel)
        // Dismissing calls onToggle, which flips the flag; dismissal happens only while the menu
        // is open, so it closes it.
        DropdownMenu(expanded = expanded, onDismissRequest = onToggle) {
            offered.forEach { template ->
                DropdownMenuItem(
                    text = { Text(template) },
                    onClick = { onTemplate(template) },
                )
            }
            // The divider is shown only when at least one template is offered above the free-text
            // entry.
            if (offered.isNotEmpty()) HorizontalDivider()
            DropdownMenuItem(
                text = `ComposableSingletons$ThemeOutlineViewKt`.otherHeadingLevelText,
                onClick = onOther,
            )
        }
    }
}

/** A single-line text prompt. */
@Composable
fun TextDialog(
    title: String,
    initial: String,
    confirm: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    placeholder: String? = null,
) {
    // Remembered without a key; callers show the dialog inside an if, so each opening starts again
    // from initial with the cursor at the end.
    var value by remember {
        mutableStateOf(TextFieldValue(initial, TextRange(initial.length)))
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(value.text) }) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss, content = `ComposableSingletons$ThemeOutlineViewKt`.cancelLabel) },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = placeholder?.let { hint -> { Text(hint) } },
                singleLine = true,
            )
        },
    )
}

/** Confirm button of the text dialog; disabled while the text is blank, commits the trimmed text. */
@Composable
private fun TextDialogConfirmButton(
    label: String,
    text: MutableState<TextFieldValue>,
    onCommit: (String) -> Unit,
) {
    // Example: "  Notes  " commits "Notes"; an all-space entry keeps the button disabled.
    TextButton(
        onClick = { onCommit(text.value.text.trim()) },
        enabled = text.value.text.isNotBlank(),
    ) { Text(label) }
}

@Composable
private fun TextDialogCancelButton(onClose: () -> Unit) {
    // Cancel button that only calls onClose.
    TextButton(onClick = onClose, content = `ComposableSingletons$ThemeOutlineViewKt`.noteThemeDialogCancelLabel)
}

/** Clears the recently added set after a short delay, unless it has changed in the meantime. */
@Composable
fun ClearRecentlyAdded(store: ResearchThemesStore) {
    // The set is read during composition; when a recomposition reads a different set, the effect
    // restarts and the wait starts over.
    val added = store.recentlyAdded
    LaunchedEffect(added) {
        if (added.isEmpty()) return@LaunchedEffect
        delay(RECENT_MILLIS)
        // The set is cleared only if it still equals the one the wait began with, so a block added
        // during the wait keeps its highlight for a full new interval.
        if (store.recentlyAdded == added) store.recentlyAdded = emptySet()
    }
}

/**
 * Plain setters, each writing the given value into its state.
 */
private fun assignSetState(
    state: MutableState<Set<String>>,
    value: Set<String>,
) {
    state.value = value
}
private fun assignStringState(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}
private fun assignSectionState(
    state: MutableState<NoteOutline.Section?>,
    value: NoteOutline.Section?,
) {
    state.value = value
}
private fun assignThemeCoordinates(
    state: MutableState<LayoutCoordinates?>,
    value: LayoutCoordinates?,
) {
    state.value = value
}

/**
 * Plain getters that read a state's current value.
 */
private fun readOutlineState(state: State<NoteOutline>): NoteOutline = state.value

private fun readKeySetState(state: State<Set<String>>): Set<String> = state.value

private fun readRowsState(state: State<List<ThemeOutlineRows.Row>>): List<ThemeOutlineRows.Row> = state.value

/**
 * Setters for stored layout coordinates and text-field values; each writes its value straight into
 * the state.
 */
private fun assignSectionHeaderCoordinates(
    state: MutableState<LayoutCoordinates?>,
    value: LayoutCoordinates,
) {
    state.value = value
}
private fun assignBlockCardCoordinates(
    state: MutableState<LayoutCoordinates?>,
    value: LayoutCoordinates,
) {
    state.value = value
}
private fun assignBlockEditorValue(
    state: MutableState<TextFieldValue>,
    value: TextFieldValue,
) {
    state.value = value
}
private fun assignTextDialogValue(
    state: MutableState<TextFieldValue>,
    value: TextFieldValue,
) {
    state.value = value
}
