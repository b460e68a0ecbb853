package com.bradania.zotero.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ManageSearch
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R
import com.bradania.zotero.ui.HorizontalDivider

/**
 * The trailing "more" (⋯) button: a [FilledTonalIconButton] that opens a
 * [DropdownMenu] listing the bar's less-used actions. It renders nothing when
 * there are no overflow actions.
 */
@Composable
internal fun BarMoreButton(actions: List<BarOverflowAction>, style: BarStyle) {
    if (actions.isEmpty()) return
    // This state is dropped whenever the list goes empty, so the menu always reopens closed.
    var expanded by remember { mutableStateOf(false) }
    // Only LABELLED gets the wider 8.dp gap; TIGHT and ICONS both use 4.dp.
    val pad = if (style == BarStyle.LABELLED) 8.dp else 4.dp
    // The Box is the menu's anchor, so the DropdownMenu opens from the button's top-start corner.
    Box(modifier = Modifier.padding(start = pad), contentAlignment = Alignment.TopStart) {
        FilledTonalIconButton(
            onClick = { expanded = true },
            modifier = Modifier.testTag("bar-overflow"),
        ) { Icon(Icons.Outlined.MoreVert, contentDescription = stringResource(R.string.card_more_actions)) }
        // A tap outside or back press only closes the menu and runs no action.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item runs this before its own action, so the menu is already closed when the
            // action starts.
            BarOverflowItems(actions) { expanded = false }
        }
    }
}

/** The `DropdownMenuItem`s for the overflow actions. Runs [onPicked] to close
 *  the menu before invoking the action. */
@Composable
internal fun BarOverflowItems(actions: List<BarOverflowAction>, onPicked: () -> Unit) {
    actions.forEach { action ->
        DropdownMenuItem(
            text = { Text(action.label) },
            onClick = { onPicked(); action.onClick() },
            leadingIcon = { Icon(action.icon, contentDescription = null) },
        )
    }
}

/** The less-used "More like this…" action, which runs [onAsk]. */
@Composable
internal fun similarOverflow(onAsk: () -> Unit) = listOf(
    BarOverflowAction(
        label = stringResource(R.string.similar_find),
        icon = Icons.Outlined.ManageSearch,
        onClick = onAsk,
    ),
)

/** A divider drawn only when [actions] is non-empty, so a bar with no overflow
 *  shows no stray separator. */
@Composable
internal fun BarOverflowDivider(actions: List<BarOverflowAction>) {
    if (actions.isNotEmpty()) {
        HorizontalDivider()
    }
}
