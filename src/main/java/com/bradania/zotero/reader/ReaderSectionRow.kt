/*
 * Lays out reader panels side by side with drag-to-reorder support. Each row layout builds a
 * MeasurePolicy that measures its children, assigns each a ReorderSlot with start and width
 * accumulated left to right, and hands the slots to placeReorderSlots. That function stores the
 * slots in the shared ReorderRowState and shifts each placeable by the state's drag offset,
 * drawing the raised key above the rest. ReorderablePanel adds a grip header whose pointer input
 * feeds row drag callbacks and whose semantics offer an accessibility move action.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import kotlin.math.roundToInt

/**
 * Height of the grip strip at the top of a panel; it is also part of the drag start zone.
 */
private val GRIP_HEIGHT = 14.dp

/**
 * Extra distance below the grip where a drag may still start, so the zone is 70dp from the panel
 * top.
 */
private val GRIP_HEADER_REACH = 56.dp

/**
 * Renders a reorderable section row. [content] holds one `layoutId`d child per
 * section; the main section is not flexed. It claims whatever width the
 * measured companions leave behind.
 */
@Composable
internal fun ReaderSectionRow(
    order: List<ReaderSection>,
    state: ReorderRowState<ReaderSection>,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Keyed on order and state so a new order rebuilds the policy; stale keys would keep the old
    // sequence.
    val policy = remember(order, state) {
        MeasurePolicy { measurables, constraints ->
            val height = constraints.maxHeight
            // Every child must carry a ReaderSection layoutId or the cast fails; with duplicate
            // ids, associateBy keeps the last child.
            val present = measurables.associateBy { it.layoutId as ReaderSection }
            // Each companion is measured on its own against the full row width at exact height, so
            // together they can exceed the row.
            val companions = present
                .filterKeys { it != ReaderSection.MAIN }
                .mapValues { (_, measurable) ->
                    measurable.measure(
                        Constraints(maxWidth = constraints.maxWidth, minHeight = height, maxHeight = height),
                    )
                }
            // Example: row 1000px with companions 300 and 250 leaves 450 for MAIN; companions
            // summing to 1200 leave 0.
            val remaining = (constraints.maxWidth - companions.values.sumOf { it.width }).coerceAtLeast(0)
            // Null when no MAIN child is present, and then only companions are placed.
            val mainPlaceable = present[ReaderSection.MAIN]?.measure(
                // The main section gets only what the companions have not
                // already been granted.
                constraints = androidx.compose.ui.unit.Constraints.fixed(remaining, height),
            )
            val placed = buildMap {
                putAll(companions)
                if (mainPlaceable != null) put(ReaderSection.MAIN, mainPlaceable)
            }
            // The declared order decides the sequence; sections missing from it
            // follow the ordered ones.
            val sections = order.filter(placed::containsKey) +
                placed.keys.filter { it !in order }
            val lift = REORDER_LIFT.toPx()
            layout(constraints.maxWidth, height) {
                // Starts accumulate widths: 300, 450, 250 give starts 0, 300 and 750; overflowing
                // companions extend past the row's width.
                var offset = 0
                val slots = sections.map { section ->
                    val width = placed.getValue(section).width
                    ReorderSlot(section, start = offset.toFloat(), width = width.toFloat()).also { offset += width }
                }
                // The slots are recorded during placement, so the drag logic always sees the
                // positions of the latest layout pass.
                placeReorderSlots(state, slots, lift) { placed.getValue(it) }
            }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = policy)
}

/**
 * Records [slots] in [state] and places each slot's placeable at its start plus
 * its drag offset. The raised key is placed above the others with a shadow of
 * [lift].
 */
fun <K : Any> Placeable.PlacementScope.placeReorderSlots(
    state: ReorderRowState<K>,
    slots: List<ReorderSlot<K>>,
    lift: Float,
    placeableOf: (K) -> Placeable?,
) {
    // Stored before placing, including slots whose placeable turns out to be null below.
    state.slots = slots
    for (slot in slots) {
        // A key with no placeable keeps its recorded slot but draws nothing.
        val placeable = placeableOf(slot.key) ?: continue
        // Start and drag offset are rounded separately: start 300 with offset -42.6 gives 300 +
        // (-43) = 257.
        val x = slot.start.roundToInt() + state.offset(slot.key).roundToInt()
        if (state.raised == slot.key) {
            // zIndex 1 draws the raised panel over its neighbours; placeRelative mirrors x in
            // right-to-left layouts.
            placeable.placeRelativeWithLayer(x, 0, zIndex = 1f) { shadowElevation = lift }
        } else {
            placeable.placeRelative(x, 0)
        }
    }
}

/**
 * One movable panel: a grip header, then the panel body passed to [content],
 * which fills the remaining height.
 *
 * Drags are only picked up near the top of the panel, around the grip.
 */
@Composable
internal fun ReorderablePanel(
    section: ReaderSection,
    label: String,
    reorder: ReaderRowReorder,
    width: Dp,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.(Modifier) -> Unit,
) {
    // A null result leaves the grip without a custom accessibility action.
    val screenMove = ReaderSectionOrder.screenMove(
        reorder.order,
        section,
        LocalLayoutDirection.current == LayoutDirection.Rtl,
    )
    // Both labels are resolved here because stringResource must be called in composition, not
    // inside the action builder.
    val moveLabel = stringResource(R.string.reader_reorder_move_left)
    val moveForward = stringResource(R.string.reader_reorder_move_right)
    val dragging = reorder.state.dragging == section
    val density = LocalDensity.current
    // At density 2 the 70dp zone is 140px.
    val reach = with(density) { (GRIP_HEADER_REACH + GRIP_HEIGHT).toPx() }
    // Remembered so the callbacks keep the same predicate; a drag counts only when it starts at y
    // ≤ reach from the panel top.
    val inGrip = remember(reach) { { drag: Offset -> drag.y <= reach } }
    val commit = remember(reorder, section) {
        { visible: List<ReaderSection> -> reorder.commitDrag(section, visible) }
    }
    // The grip check and the commit lambda are passed in, so a finished drag reports the visible
    // order through commitDrag.
    val callbacks = rememberRowDragCallbacks(reorder.state, section, startsAt = inGrip, onCommit = commit)
    Column(
        modifier = modifier
            .width(width)
            .pointerInput(reorder.state, section) { reorderDrag(callbacks) },
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(GRIP_HEIGHT)
                .semantics {
                    contentDescription = label
                    if (screenMove != null) {
                        // Accessibility services get a move action in place of dragging.
                        customActions = listOf(
                            CustomAccessibilityAction(if (screenMove.toScreenLeft) moveLabel else moveForward) {
                                reorder.keepMove(section, screenMove.order)
                                // Returning true reports the action as handled.
                                true
                            },
                        )
                    }
                },
            color = MaterialTheme.colorScheme.surfaceContainerLow,
            tonalElevation = 1.dp,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier.size(width = 32.dp, height = 4.dp).background(
                        color = if (dragging) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.outlineVariant
                        },
                        shape = RoundedCornerShape(2.dp),
                    ),
                )
            }
        }
        // weight(1f) gives the body all height left under the fixed grip.
        content(Modifier.weight(1f))
    }
}

/**
 * Lays out the reading column and an optional side face in one row. The side
 * face gets [sideWidth] when given, otherwise half the row; [swapped] puts it
 * before the column.
 */
@Composable
internal fun ReadingSplitRow(
    swapped: Boolean,
    state: ReorderRowState<ReadingFace>,
    sideWidth: Dp?,
    modifier: Modifier = Modifier,
    column: @Composable (Modifier) -> Unit,
    side: @Composable ((Modifier) -> Unit)? = null,
) {
    // The policy is rebuilt when swapping, the side width or the state change.
    val policy = remember(swapped, sideWidth, state) {
        MeasurePolicy { measurables, constraints ->
            val height = constraints.maxHeight
            val width = constraints.maxWidth
            val sideMeasurable = measurables.firstOrNull { it.layoutId == ReadingFace.SIDE }
            // A fixed width where one is given, otherwise half the row.
            val sideWidthPx = if (sideMeasurable == null) {
                0
            } else {
                (sideWidth?.roundToPx() ?: (width / 2)).coerceIn(0, width)
            }
            val sidePlaceable = sideMeasurable?.measure(
                constraints = Constraints.fixed(sideWidthPx, height),
            )
            // Relies on the column lambda applying the modifier it receives; without the COLUMN
            // id, first throws.
            val columnPlaceable = measurables.first { it.layoutId == ReadingFace.COLUMN }.measure(
                constraints = Constraints.fixed(width - sideWidthPx, height),
            )
            // Without a side face the column is alone, whatever swapped says.
            val sections = when {
                sidePlaceable == null -> listOf(ReadingFace.COLUMN)
                swapped -> listOf(ReadingFace.SIDE, ReadingFace.COLUMN)
                else -> listOf(ReadingFace.COLUMN, ReadingFace.SIDE)
            }
            val lift = REORDER_LIFT.toPx()
            layout(width, height) {
                var offset = 0
                // Example: swapped, row 1000px, side 400 gives SIDE at 0–400 and COLUMN at
                // 400–1000.
                val slots = sections.map { face ->
                    val slotWidth = if (face == ReadingFace.SIDE) sideWidthPx else columnPlaceable.width
                    ReorderSlot(face, start = offset.toFloat(), width = slotWidth.toFloat()).also { offset += slotWidth }
                }
                placeReorderSlots(state, slots, lift) { face ->
                    if (face == ReadingFace.SIDE) sidePlaceable else columnPlaceable
                }
            }
        }
    }
    Layout(
        content = {
            column(Modifier.layoutId(ReadingFace.COLUMN))
            side?.invoke(Modifier.layoutId(ReadingFace.SIDE))
        },
        modifier = modifier,
        measurePolicy = policy,
    )
}
