/*
 * Builds the reader's floating tool rail in Compose: a column of buttons for tools from the saved
 * toolbar layout. Tools past the capacity go into a ⋯ dropdown, which also opens toolbar
 * customization. Every tap goes through one runner, which uses the caller's router if given and
 * otherwise runTool. runTool arms a controller mode, opens find or a sidebar, syncs, or opens the
 * ink palette dialog. placeToolRail works out a top padding and a capacity from the pane height
 * and system bar insets. The overflow menu's use and appearance drive hint offers and analytics,
 * and two toggles show the rail and hide annotations.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.IconButton
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.clickable
import androidx.compose.foundation.border
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DesignServices
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.help.HintAnchor
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.FloatingChrome
import kotlin.math.min

/**
 * Floating tool rail. Shows up to [capacity] tools in layout order; the rest
 * live under ⋯. @param onTool routes tool runs; null runs them locally.
 * @param isAvailable filters which tools the rail offers.
 */
@Composable
fun ToolRail(
    controller: ReaderController,
    modifier: Modifier,
    capacity: Int = 6,
    isAvailable: (ReaderTool) -> Boolean = { true },
    onTool: ((ReaderTool, openPalette: () -> Unit) -> Unit)? = null,
) {
    // The list keeps layout order, so the first tools fill the rail. capacity must not be
    // negative, because take and drop throw on a negative count.
    val tools = railTools(controller, isAvailable)
    // Example: 8 tools and capacity 6 give 6 buttons here and 2 entries in the ⋯ menu; capacity 8
    // or more leaves the menu with only Customize.
    val visible = tools.take(capacity)
    val overflow = tools.drop(capacity)
    // Analytics tags events by whether a caller routes the taps, not by anything about the
    // document.
    val surface = if (onTool != null) Analytics.Surface.READING else Analytics.Surface.PDF
    // These flags are remembered across recompositions: the ⋯ menu is open, the customize dialog
    // is shown, the ink palette dialog is shown.
    var menu by remember { mutableStateOf(false) }
    var customize by remember { mutableStateOf(false) }
    var palette by remember { mutableStateOf(false) }
    // onTool returns Unit, which is never null, so the elvis branch runs only when onTool is null.
    // Keying remember on onTool and controller rebuilds the runner when either changes; both paths
    // get a callback that opens the palette dialog.
    val run: (ReaderTool) -> Unit = remember(onTool, controller) {
        { tool -> onTool?.invoke(tool) { palette = true } ?: runTool(tool, controller) { palette = true } }
    }

    FloatingChrome(modifier, shape = RoundedCornerShape(26.dp)) {
        Column(
            modifier = Modifier.padding(ReaderToolRailLayout.ANDROID.padding.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only the pen carries the TRY_INK anchor, and only while it sits on the rail; a pen
            // pushed into overflow gets no anchor.
            visible.forEach { tool ->
                if (tool == ReaderTool.PEN) HintAnchor(HintId.TRY_INK) {
                    RailButton(tool.icon, stringResource(tool.label)) { run(tool) }
                } else RailButton(tool.icon, stringResource(tool.label)) { run(tool) }
            }
            // The Box holds the ⋯ button and its DropdownMenu together so the menu opens at the
            // button.
            Box {
                val more: @Composable () -> Unit = {
                    RailButton(Icons.Outlined.MoreHoriz, stringResource(R.string.library_more)) { menu = true }
                }
                // The ⋯ hint is anchored only while tools spill into the overflow menu.
                if (overflow.isNotEmpty()) HintAnchor(HintId.TOOLBAR_MORE) { more() } else more()
                // Each overflow item closes the menu, marks the ⋯ hint as used, logs the overflow
                // use, and then runs the tool, so a tool that opens its own dialog does so after
                // the menu is closed.
                DropdownMenu(menu, onDismissRequest = { menu = false }) {
                    overflow.forEach { tool ->
                        DropdownMenuItem(
                            text = { Text(stringResource(tool.label)) },
                            leadingIcon = { Icon(tool.icon, null) },
                            onClick = {
                                menu = false
                                HintCenter.featureUsed(HintId.TOOLBAR_MORE)
                                Analytics.featureUsed(Analytics.Feature.TOOL_RAIL_MORE, surface = surface)
                                run(tool)
                            },
                        )
                    }
                    // The divider appears only when tool entries sit above Customize; with no
                    // overflow the menu holds Customize alone.
                    if (overflow.isNotEmpty()) HorizontalDivider()
                    // Customize is always in the menu, so ⋯ stays on the rail even when every tool
                    // fits.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.toolbar_customize)) },
                        leadingIcon = { Icon(Icons.Outlined.Tune, null) },
                        onClick = {
                            menu = false
                            HintCenter.featureUsed(HintId.TOOLBAR_MORE)
                            Analytics.featureUsed(Analytics.Feature.TOOLBAR_CUSTOMIZE_OPENED,
                                via = Analytics.Via.TOOL_RAIL, surface = surface)
                            customize = true
                        },
                    )
                }
            }
        }
    }

    // Both dialogs sit outside FloatingChrome and show while their flag is set; their dismiss
    // callbacks clear it.
    if (customize) ToolbarCustomizeDialog(capacity) { customize = false }
    if (palette) InkPaletteDialog(controller) { palette = false }
    // Remember the capacity; offer the ⋯ hint once tools spill into the overflow menu.
    LaunchedEffect(capacity) { ToolRailCapacity.last = capacity }
    // The key is the boolean, so this runs on first composition and again each time overflow
    // starts or stops. Only the start makes an offer, and offerToolbarMoreHint adds its own gate.
    LaunchedEffect(overflow.isNotEmpty()) { if (overflow.isNotEmpty()) offerToolbarMoreHint() }
}

/**
 * The rail's full run list: the visible toolbar layout filtered by [isAvailable].
 */
fun railTools(
    controller: ReaderController,
    isAvailable: (ReaderTool) -> Boolean = { true },
): List<ReaderTool> {
    // Which tools the layout counts as visible depends on canSync; filter then drops unavailable
    // tools and keeps the order.
    return AppPrefs.toolbarLayout.visible(controller.canSync)
        .filter(isAvailable)
}

/**
 * Offers the ⋯ hint only once the reader basics hint is done.
 */
fun offerToolbarMoreHint() {
    // If READER_BASICS is not done, nothing is offered, and the next overflow change or first
    // composition tries again.
    if (HintCenter.isDone(HintId.READER_BASICS)) HintCenter.offer(HintId.TOOLBAR_MORE)
}

/**
 * Shared placement for the rail and its toggle. `tools + 1` reserves the ⋯
 * slot's height. Returns the top-padding modifier plus the rail's capacity.
 */
@Composable
fun placeToolRail(
    paneHeight: Dp,
    hangsFromTop: Boolean,
    tools: Int,
): Pair<Modifier, Int> {
    // Band/capacity math lives in [ReaderToolRailLayout].
    val density = LocalDensity.current
    // The status and navigation bar insets come in pixels and are turned into dp, so all the rail
    // math below uses dp values.
    val topInset = with(density) { WindowInsets.statusBars.getTop(density).toDp() }
    val bottomInset = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
    val rail = ReaderToolRailLayout.ANDROID
    // band and capacity get the same pane height and insets, so the count that fits matches the
    // band the rail is placed in.
    val band = rail.band(paneHeight.value, topInset.value, bottomInset.value, false)
    val capacity = rail.capacity(paneHeight.value, topInset.value, bottomInset.value, false)
    // Example: 9 tools and capacity 6 size the rail for 7 slots; 3 tools and capacity 6 size it
    // for 4.
    val height = rail.height(min(tools, capacity) + 1)
    // hangsFromTop and the band fix the rail's top edge within the band.
    val railTopDp = ReaderToolRailLayout.top(band, height, hangsFromTop)
    // Only top padding is returned, so the caller's other modifiers decide horizontal placement.
    return Modifier.padding(top = railTopDp.dp) to capacity
}

/**
 * Toggle that shows or hides the tool rail.
 */
@Composable
fun ToolRailToggle(shown: Boolean, onToggle: () -> Unit) {
    // The label names the action a tap will take, so screen readers hear "hide" while the rail is
    // shown.
    val label = stringResource(if (shown) R.string.reader_tool_rail_hide
        else R.string.reader_tool_rail_show)
    // The new checked value is ignored; the caller owns shown and flips it in onToggle.
    IconToggleButton(checked = shown, onCheckedChange = { onToggle() }) {
        Icon(
            Icons.Outlined.DesignServices, contentDescription = label,
            tint = if (shown) MaterialTheme.colorScheme.secondary else LocalContentColor.current,
        )
    }
}

/**
 * Toggle that hides the annotation kinds of [AppPrefs.hideScope] on the page; checked while
 * anything is hidden, when a tap shows everything again.
 */
@Composable
fun HideAnnotationsToggle(controller: ReaderController) {
    // Checked means at least one annotation kind is currently hidden by the controller.
    val hidden = controller.hidden.isNotEmpty()
    // hideScope is read at tap time, so a changed preference takes effect on the next tap.
    IconToggleButton(checked = hidden, onCheckedChange = { controller.toggleHidden(AppPrefs.hideScope) }) {
        Icon(
            Icons.Outlined.Visibility, contentDescription = stringResource(R.string.reader_hide_annotations),
            tint = if (hidden) MaterialTheme.colorScheme.secondary else LocalContentColor.current,
        )
    }
}

/**
 * Run one rail tool: arms a mode, opens find or a sidebar, syncs, or routes
 * the palette tool to [openPalette].
 */
fun runTool(tool: ReaderTool, controller: ReaderController, openPalette: () -> Unit) {
    // Each tool maps to exactly one controller action, except INK_COLOR, which only opens the
    // palette through the callback.
    when (tool) {
        ReaderTool.FIND -> controller.find.open()
        // Highlight and underline differ only in the string passed to MarkupHint.
        ReaderTool.HIGHLIGHT -> controller.arm(ArmedTool.MarkupHint("highlight"))
        ReaderTool.UNDERLINE -> controller.arm(ArmedTool.MarkupHint("underline"))
        ReaderTool.STICKY -> controller.arm(ArmedTool.Place(ArmedTool.PlaceKind.STICKY))
        ReaderTool.INK_COLOR -> openPalette()
        // Rectangle highlight and image both arm Area and differ only in its flag.
        ReaderTool.RECT_HIGHLIGHT -> controller.arm(ArmedTool.Area(false))
        ReaderTool.PEN -> controller.arm(ArmedTool.Pen)
        ReaderTool.HIGHLIGHT_PEN -> controller.arm(ArmedTool.Marker)
        ReaderTool.IMAGE -> controller.arm(ArmedTool.Area(true))
        ReaderTool.FREE_TEXT -> controller.arm(ArmedTool.Place(ArmedTool.PlaceKind.FREE_TEXT))
        ReaderTool.ANNOTATION_LIST -> controller.showSidebar(ReaderController.SidebarTab.ANNOTATIONS)
        ReaderTool.OUTLINE -> controller.showSidebar(ReaderController.SidebarTab.OUTLINE)
        ReaderTool.FIGURES_LIST -> controller.showSidebar(ReaderController.SidebarTab.FIGURES)
        // A rail tap is logged as a manual sync trigger.
        ReaderTool.SYNC -> controller.syncAnnotations(Analytics.SyncTrigger.MANUAL)
    }
}

/**
 * A dialog for ink colour and pen width. Each pick is applied to the controller at once, and Close
 * or dismissing only calls onDismiss, so there is nothing to cancel or revert.
 */
@Composable
fun InkPaletteDialog(controller: ReaderController, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.action_close)) } },
        title = { Text(stringResource(R.string.ink_palette_title)) },
        text = {
            Column {
            // A null selected index rings no dot.
            ColorDots(controller.selectedPaletteIndex) { controller.selectPalette(it) }
            // Pen width choices.
            Row(modifier = Modifier.padding(top = 10.dp)) {
                // A chip is selected when the handwriting pen width equals its value, so a width
                // outside PEN_WIDTHS_PT selects none.
                ReaderPalette.PEN_WIDTHS_PT.forEach { width ->
                    FilterChip(
                        selected = controller.handwriting.penWidthPt == width,
                        onClick = { controller.handwriting.setPenWidth(width) },
                        label = { Text("$width pt") },
                        modifier = Modifier.padding(end = 6.dp),
                    )
                }
            }
            }
        },
    )
}

/** One tool of the rail: its icon, named by [label] for screen readers and long presses. */
@Composable
fun RailButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The label becomes the icon's content description; the button adds no visible text.
    IconButton(onClick = onClick) { Icon(icon, contentDescription = label) }
}

/** The palette as a row of dots; the [selected] one is ringed, and a tap picks an index. */
@Composable
fun ColorDots(selected: Int?, onSelect: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // onSelect receives the palette index, not the colour; argbOf turns each stored rgb into
        // the ARGB value Color needs.
        ReaderPalette.COLORS.forEachIndexed { index, rgb ->
            val ring = if (index == selected) MaterialTheme.colorScheme.onSurface else Color.Transparent
            // Modifier order matters here: the 2 dp ring is drawn on the 28 dp circle, and the 4
            // dp padding shrinks the fill to 20 dp, which leaves a gap inside the ring. Because
            // clickable comes after padding, the tap target is that inner 20 dp area.
            Box(
                Modifier
                    .size(28.dp)
                    .border(2.dp, ring, CircleShape)
                    .padding(4.dp)
                    .background(Color(ReaderPalette.argbOf(rgb)), CircleShape)
                    .clickable(onClickLabel = null, role = Role.RadioButton) { onSelect(index) },
            )
        }
    }
}
