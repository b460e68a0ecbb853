package com.bradania.zotero.themes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FormatIndentDecrease
import androidx.compose.material.icons.automirrored.outlined.FormatIndentIncrease
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material.icons.outlined.Title
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.companion.NoteOutline
import kotlin.math.max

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
    // Set on every layout pass and handed to onLift, so a lift can be placed relative to this row.
    var coordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var menu by remember { mutableStateOf(false) }
    // Only editable sections at level 2 or deeper can be lifted.
    val movable = editable && section.level >= 2
    // Level 1 uses titleLarge, level 2 titleMedium, and every deeper level titleSmall.
    val weight = when (section.level) {
        1 -> MaterialTheme.typography.titleLarge
        2 -> MaterialTheme.typography.titleMedium
        else -> MaterialTheme.typography.titleSmall
    }
    // Joined with the raw title into the row's content description, so screen readers hear the
    // fold state.
    val foldDesc = stringResource(
        if (folded) R.string.themes_a11y_collapsed else R.string.themes_a11y_expanded,
    )
    // Indent is 12 dp per level below 2, floored at zero: levels 1 and 2 get 0 dp, level 4 gets 24
    // dp. Top-level headings get more space above. While dragged the row stays in place at 0.3
    // alpha.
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
                // The pointer block restarts whenever the section id or movability changes.
                // Coordinates are read when the lift happens, so onLift sees the latest layout, or
                // null if the row has not been laid out yet.
                pressesAndLifts(this, { movable }, onFold) { floatPx, position ->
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
        Text(
            section.title.ifEmpty { stringResource(R.string.themes_outline_untitled) },
            Modifier.weight(1f).padding(start = 6.dp),
            style = weight,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Marks the current send target.
        if (isTarget) {
            // The description names the section title, so the target marker is announced on its
            // own.
            Icon(
                Icons.Outlined.MoveToInbox,
                contentDescription = stringResource(R.string.themes_send_target, section.title),
                Modifier.size(18.dp).padding(end = 2.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        // Counts only blocks that are both movable and shown. The badge is hidden when the count
        // is zero.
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
        // Non-editable sections get no options menu, only fold and view.
        if (editable) {
            Box {
                    IconButton(
                        { menu = true },
                        Modifier.size(32.dp),
                    ) {
                        Icon(Icons.Outlined.Edit, stringResource(R.string.companion_edit))
                    }
                    // Every item closes the menu before running its callback.
                    DropdownMenu(menu, { menu = false }) {
                        // Heading tools, then rename.
                        if (canStepUp) {
                            // Promoting passes -1 to onStep and is offered only when canStepUp is
                            // true.
                            DropdownMenuItem(
                                { Text(stringResource(R.string.themes_promote_section)) },
                                onClick = { menu = false; onStep(-1) },
                                leadingIcon = {
                                    Icon(Icons.AutoMirrored.Outlined.FormatIndentDecrease, null)
                                },
                            )
                        }
                        if (canStepDown) {
                            // Demoting passes +1 to onStep and is offered only when canStepDown is
                            // true.
                            DropdownMenuItem(
                                { Text(stringResource(R.string.themes_demote_section)) },
                                onClick = { menu = false; onStep(1) },
                                leadingIcon = {
                                    Icon(Icons.AutoMirrored.Outlined.FormatIndentIncrease, null)
                                },
                            )
                        }
                        // Adding a heading is always offered in an editable section, whatever its
                        // level.
                        DropdownMenuItem(
                            { Text(stringResource(R.string.themes_add_heading_here)) },
                            onClick = { menu = false; onAddHeading() },
                            leadingIcon = { Icon(Icons.Outlined.Title, null) },
                        )
                        HorizontalDivider()
                        DropdownMenuItem(
                            { Text(stringResource(R.string.companion_edit)) },
                            onClick = { menu = false; onRename() },
                            leadingIcon = { Icon(Icons.Outlined.Edit, null) },
                        )
                    }
                }
        }
    }
}
