package com.bradania.zotero.themes

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.LayoutCoordinates
import com.bradania.zotero.companion.NoteOutline
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.themes.ThemeOutlineRows.Frame
import com.bradania.zotero.themes.ThemeOutlineRows.Row

/**
 * Adds one lazy item per outline row, plus placeholder, add-heading and suggestion items. Every
 * item key must be unique, so row ids must not equal "empty", "add-heading", "add-heading-empty"
 * or "suggestions".
 */
private fun addOutlineItems(
    lazyColumn: LazyListScope,
    outline: NoteOutline,
    rows: List<ThemeOutlineRows.Row>,
    expandedIds: MutableState<Set<String>>,
    expandedSection: MutableState<NoteOutline.Section>,
    selectedSectionId: String?,
    query: MutableState<String?>,
    canAdd: Boolean,
    addHeadingVisible: MutableState<Boolean>,
    newHeadingText: MutableState<String>,
    sections: List<NoteOutline.Section>,
    dragState: OutlineDragState,
    rowsState: State<List<ThemeOutlineRows.Row>>,
    haptic: HapticFeedback,
    listState: LazyListState,
    scrolledPx: Float,
    rowDropSlopPx: Float,
    listAnchor: MutableState<LayoutCoordinates?>,
    outlineState: State<NoteOutline>,
    expandedIdsState: State<Set<String>>,
    onStep: ((NoteOutline) -> String) -> Unit,
    openBlockId: String?,
    onSelectBlock: (String?) -> Unit,
    onAddBlockIn: (String) -> Unit,
    onStepBlock: ((NoteOutline) -> String) -> Unit,
    sectionSuggestions: (@Composable () -> Unit)?,
    track: (Analytics.Via) -> Unit,
) {
    // Without any heading the list opens with a placeholder row.
    if (!rows.any { it is Row.Heading }) {
        // This also applies when rows is empty, so an empty list shows both the placeholder and,
        // for editors, the add-heading item.
        lazyColumn.item(key = "empty") { NotebookRow() }
    }
    rows.forEachIndexed { index, row ->
        when (row) {
            is Row.Heading -> {
                lazyColumn.item(key = row.id) {
                        val section = row.section
                        val expanded = section.id in readIdSet(expandedIds)
                        val selected = section.id == selectedSectionId
                        val dragging = dragState.sectionId == section.id
                        // stepSection returns null when the section cannot move in that direction,
                        // and that disables the matching arrow.
                        val canMoveUp = outline.stepSection(section.id, -1) != null
                        val canMoveDown = outline.stepSection(section.id, +1) != null
                        // The lambda is rebuilt whenever any of these keys change, so liftRow
                        // always gets the current values.
                        val onDragStart = remember(
                            canAdd, dragState, haptic, scrolledPx, rowsState, listState,
                            outlineState, expandedIdsState, rowDropSlopPx, section,
                        ) {
                            { boundsTop: Float, coordinates: LayoutCoordinates?, offset: Offset ->
                                liftRow(
                                    canAdd, dragState, haptic, listAnchor, scrolledPx,
                                    rowDropSlopPx,
                                    rowsState, listState, outlineState, expandedIdsState,
                                    OutlineDragState.Kind.SECTION, section.id,
                                    "#".repeat(section.level) + " " + section.title,
                                    boundsTop, coordinates, offset,
                                )
                            }
                        }
                        val onToggle = remember(expandedIds, section) {
                            {
                                // A new set is written rather than changing the old one, so
                                // readers of the state see the toggle.
                                writeIdSet(
                                    expandedIds,
                                    if (section.id in readIdSet(expandedIds)) readIdSet(expandedIds) - section.id
                                    else readIdSet(expandedIds) + section.id,
                                )
                            }
                        }
                        val onSelect = remember(expandedSection, section) {
                            { writeSection(expandedSection, section) }
                        }
                        val onStepTap = remember(onStep, section, track) {
                            { delta: Int ->
                                onStep { it.stepSection(section.id, delta) }
                                // The tap is tracked after the step is requested, whether or not
                                // the step changed anything.
                                track(Analytics.Via.MENU)
                            }
                        }
                        // This only shows the add-heading field. It does not pick a position in
                        // the outline.
                        val onAddHere = remember(addHeadingVisible) {
                            { writeFlagAlt(addHeadingVisible, true) }
                        }
                        SectionHeader(
                            section = section,
                            expanded = expanded,
                            canEdit = canAdd,
                            selected = selected,
                            dragging = dragging,
                            canMoveUp = canMoveUp,
                            canMoveDown = canMoveDown,
                            onToggle = onToggle,
                            onSelect = onSelect,
                            onStepTap = onStepTap,
                            onDragStart = onDragStart,
                            onAddHere = onAddHere,
                        )
                    }
            }
            is Row.Block -> lazyColumn.item(key = row.id) {
                    val block = row.block
                    val dragging = dragState.blockId == block.id
                    val editing = openBlockId == block.id
                    // As with sections, a null step result disables the matching arrow.
                    val canMoveUp = outline.stepBlock(block.id, -1) != null
                    val canMoveDown = outline.stepBlock(block.id, +1) != null
                    // Tapping the open block closes it by passing null. Tapping any other block
                    // opens that block instead.
                    val onToggle = remember(block, openBlockId, onSelectBlock) {
                        { onSelectBlock(if (block.id == openBlockId) null else block.id) }
                    }
                    val onAddEvidence = remember(block, onAddBlockIn) {
                        { onAddBlockIn(block.id) }
                    }
                    val onDragStart = remember(
                        canAdd, dragState, haptic, scrolledPx, rowDropSlopPx, block,
                        onStepBlock, outlineState, rowsState, expandedIdsState, listAnchor,
                        listState,
                    ) {
                        { boundsTop: Float, bounds: LayoutCoordinates?, offset: Offset ->
                            liftRow(
                                canAdd, dragState, haptic, listAnchor, scrolledPx,
                                rowDropSlopPx,
                                rowsState, listState, outlineState, expandedIdsState,
                                OutlineDragState.Kind.BLOCK, block.id, block.text,
                                boundsTop, bounds, offset,
                            )
                        }
                    }
                    val onStepTap = remember(onStepBlock, block, track) {
                        { delta: Int ->
                            onStepBlock { it.stepBlock(block.id, delta) }
                            track(Analytics.Via.MENU)
                        }
                    }
                    BlockRow(
                        block = block,
                        editing = editing,
                        canEdit = canAdd,
                        dragging = dragging,
                        canMoveUp = canMoveUp,
                        canMoveDown = canMoveDown,
                        onToggle = onToggle,
                        onAddEvidence = onAddEvidence,
                        onDragStart = onDragStart,
                        onStepTap = onStepTap,
                    )
                }
            is Row.Empty -> lazyColumn.item(key = row.id) { EmptyStateRow() }
        }
        // After the last row, editors get an item for adding a heading.
        if (index == rows.lastIndex && canAdd) {
            lazyColumn.item(key = "add-heading") {
                addAddHeadingItem(
                    addHeadingVisible = addHeadingVisible,
                    sections = sections,
                    onStep = onStep,
                    newHeadingText = newHeadingText,
                    outline = outline,
                    itemScope = this,
                )
            }
        }
    }
    // With no rows the loop adds nothing, so the add-heading item would be missing. This item
    // takes its place under its own key.
    if (rows.isEmpty() && canAdd) {
        lazyColumn.item(key = "add-heading-empty") {
            addEmptyAddHeadingItem(
                addHeadingVisible = addHeadingVisible,
                sections = sections,
                onStep = onStep,
                newHeadingText = newHeadingText,
                itemScope = this,
            )
        }
    }
    // Suggestions close the list, but only while no query is set.
    if (sectionSuggestions != null && readQuery(query) == null) {
        // This item is added last, after any add-heading item.
        lazyColumn.item(key = "suggestions") { sectionSuggestions() }
    }
}
private fun readFlagAlt(flag: MutableState<Boolean>): Boolean = flag.value
private fun writeFlagAlt(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
private fun readFlag(flag: MutableState<Boolean>): Boolean = flag.value
private fun writeFlag(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
private fun readSection(section: MutableState<NoteOutline.Section>): NoteOutline.Section = section.value
private fun readQuery(state: MutableState<String?>): String? = state.value
private fun readCoordinates(element: MutableState<LayoutCoordinates?>): LayoutCoordinates? = element.value
private fun readIdSet(set: MutableState<Set<String>>): Set<String> = set.value
/// Frames of the visible items with a String key, measured from the viewport start.
private fun outlineFrames(state: LazyListState): Map<String, Frame> {
    val info = state.layoutInfo
    // Item offsets count from the viewport start, which can be negative with content padding;
    // subtracting it gives positions from the list's top edge. With viewportStartOffset = -32, an
    // item at offset 0 and size 56 gets the frame 32 to 88.
    val base = -info.viewportStartOffset.toFloat()
    return info.visibleItemsInfo.mapNotNull { item ->
        (item.key as? String)?.let { key ->
            key to Frame(base + item.offset.toFloat(), base + (item.offset + item.size).toFloat())
        }
    }.toMap()
}
/// Moves the drop target with the pointer; outside the list bounds (vertically widened by the insets)
/// there is no target.
private fun followPointer(
    state: OutlineDragState,
    insets: Float,
    slop: Float,
    rowsState: State<List<Row>>,
    listState: LazyListState,
    outlineState: State<NoteOutline>,
    expandedIdsState: State<Set<String>>,
    pointerX: Float,
    pointerY: Float,
    width: Float,
    height: Float,
) {
    // A pointer event with no dragged id is ignored entirely, so the stored pointerY and target
    // change only while a drag has an id.
    val draggingId = state.id ?: return
    state.pointerY = pointerY
    state.target =
        if (
            pointerX < 0 || pointerX > width || pointerY < -insets || pointerY > height + insets
        ) {
            null
        } else {
            when (state.kind) {
                OutlineDragState.Kind.BLOCK -> {
                    // Block rows are keyed as "b:" plus the block id. If the dragged block has no
                    // row, for example while it sits in a collapsed section, there is no target.
                    val dragIndex = readRows(rowsState).indexOfFirst { it.id == "b:$draggingId" }
                    if (dragIndex < 0) null
                    else ThemeOutlineRows.blockDrop(
                        pointerY, rows = readRows(rowsState), frames = outlineFrames(listState),
                        outline = readNoteOutline(outlineState), dragIndex = dragIndex,
                        expanded = readExpandedIds(expandedIdsState), slop = slop,
                    )?.let { OutlineDragState.Target.Into(it.destination, it.lineY) }
                }
                OutlineDragState.Kind.SECTION ->
                    ThemeOutlineRows.sectionDrop(
                        pointerY,
                        draggingId,
                        rows = readRows(rowsState),
                        frames = outlineFrames(listState),
                        outline = readNoteOutline(outlineState),
                        slop = slop,
                    )?.let { OutlineDragState.Target.Before(it.beforeSectionId, it.lineY) }
            }
        }
}
private fun liftRow(
    canEdit: Boolean,
    dragState: OutlineDragState,
    haptic: HapticFeedback,
    listAnchor: MutableState<LayoutCoordinates?>,
    scrolledPx: Float,
    rowDropSlopPx: Float,
    rowsState: State<List<Row>>,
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
    // A second long press during an active drag, or any press without edit rights, starts nothing.
    if (!canEdit || dragState.active) return
    val anchor = readCoordinates(listAnchor) ?: return
    coordinates ?: return
    // localPositionOf needs both layouts attached. A row scrolled out or detached cannot start a
    // drag.
    if (!anchor.isAttached || !coordinates.isAttached) return
    // The press offset is converted into the list's coordinates, the same space that
    // followPointer's bounds and outlineFrames use.
    val position = anchor.localPositionOf(coordinates, offset)
    // followPointer does nothing while the state has no id, so the drag is started before the
    // first pointer update.
    dragState.start(kind, rowId, label, boundsTop)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    // The target is computed at the lift point, so a drop line shows before the pointer first
    // moves. The list's scroll offset serves as the vertical insets.
    followPointer(
        dragState, scrolledPx, rowDropSlopPx, rowsState, listState, outlineState, expandedIdsState,
        position.x, position.y, anchor.size.width.toFloat(), anchor.size.height.toFloat(),
    )
}
private fun moveIntoTarget(blockId: String, target: OutlineDragState.Target, outline: NoteOutline): String {
    // Precondition: the target must be an Into target. Any other kind throws ClassCastException.
    target as OutlineDragState.Target.Into
    return outline.move(blockId, target.destination.sectionId, target.destination.index)
}
private fun moveBeforeSection(sectionId: String, target: OutlineDragState.Target, outline: NoteOutline): String {
    // Precondition: the target must be a Before target. Any other kind throws ClassCastException.
    target as OutlineDragState.Target.Before
    return outline.moveSection(sectionId, before = target.beforeSectionId)
}
