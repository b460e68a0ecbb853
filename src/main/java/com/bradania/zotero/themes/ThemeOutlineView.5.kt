package com.bradania.zotero.themes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.companion.NoteOutline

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
    // Stays null until the first layout pass, so a lift before then passes null coordinates to
    // onLift.
    var coords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    val fragment = block.kind == NoteOutline.Kind.FRAGMENT
    val shape = RoundedCornerShape(10.dp)
    // Modifier order matters: the bottom padding comes first, so the 10dp gap sits outside the
    // border, the tint and the touch area. The clip comes before the background, so the tint
    // follows the rounded corners. The inner padding comes last, so presses on it still count.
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
                // A tap always opens the block. A lift is allowed only while the block is editable
                // and not being edited.
                pressesAndLifts(
                    canLift = { editable && !editing },
                    onTap = onOpen,
                    onLift = { y, offset -> onLift(y, coords, offset) }
                )
            }
            .padding(start = 10.dp, top = 10.dp, end = 2.dp, bottom = 10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The weight lets the text take all the width the menu button leaves.
        Column(Modifier.weight(1f)) {
            // While editing, the editor replaces the body for every kind.
            if (editing) {
                BlockEditor(block.body, onEdited, onCancelEdit)
            } else when (block.kind) {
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
                IconButton(onClick = { menuOpen = true }, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.MoreVert, contentDescription = null)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    blockCardMenuItems(
                        block, onOpen, onCopy, editable, onEdit, headings, onMoveTo,
                        onDelete, dismiss = { menuOpen = false },
                    )
                }
            }
        }
    }
}

/**
 * Its alpha of 0.22 lets whatever lies behind the card show through the tint.
 */
private val RecentTint = Color(0f, 0.72f, 0.78f, 0.22f)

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
    // The action runs before the menu is dismissed.
    fun done(action: () -> Unit) {
        action()
        dismiss()
    }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.themes_open)) },
        onClick = { done(onOpen) }
    )
    if (block.source != null) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.themes_copy_quote)) },
            onClick = { done(onCopy) }
        )
    }
    if (editable) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.themes_edit_text)) },
            onClick = { done(onEdit) }
        )
        // Each heading gets one item, so an empty list shows no move targets.
        headings.forEach { section ->
            DropdownMenuItem(
                text = { Text(stringResource(R.string.themes_move_to, section.title)) },
                onClick = { done { onMoveTo(section) } }
            )
        }
        DropdownMenuItem(
            text = { Text(stringResource(R.string.themes_delete)) },
            onClick = { done(onDelete) }
        )
    }
}
