package com.bradania.zotero.themes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.companion.NoteOutline
import com.bradania.zotero.ui.HorizontalDivider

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
    // The source item appears only when the block has a source.
    if (block.source != null) {
        DropdownMenuItem(
            text = { sourceItemText() },
            onClick = { expanded.value = false; onSource() },
            leadingIcon = { sourceItemIcon() }
        )
    }
    DropdownMenuItem(
        text = { secondItemText() },
        onClick = { expanded.value = false; onSecond() },
        leadingIcon = { secondItemIcon() }
    )
    // The third item, the move entries and the fourth item appear only when showExtra is true.
    if (showExtra) {
        DropdownMenuItem(
            text = { thirdItemText() },
            onClick = { expanded.value = false; onThird() },
            leadingIcon = { thirdItemIcon() }
        )

        // The divider before the move entries appears only when there are sections, so an empty
        // list never leaves two dividers in a row.
        if (sections.isNotEmpty()) HorizontalDivider()
        for (section in sections) {
            // An empty section title is shown as the untitled label.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.themes_outline_move_to, section.title.ifEmpty { stringResource(R.string.themes_outline_untitled) })) },
                onClick = { expanded.value = false; onSectionSelected(section) },
                leadingIcon = { sectionIcon() }
            )
        }

        HorizontalDivider()

        DropdownMenuItem(
            text = { fourthItemText() },
            onClick = { expanded.value = false; onFourth() },
            leadingIcon = { fourthItemIcon() }
        )
    }
}

/** Text rendering of a fragment block. */
@Composable
private fun FragmentBody(block: NoteOutline.Block) {
    // The minimum intrinsic height sizes the row to the quote text, so the bar's fillMaxHeight
    // matches the text instead of taking all the height on offer.
    if (block.quote != null) Row(
        modifier = Modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Accent bar beside the quote, 3.dp wide in the primary colour at half alpha.
        Box(
            modifier = Modifier
                .width(3.dp)
                .fillMaxHeight()
                .background(
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.5f),
                    RoundedCornerShape(2.dp)
                )
        )
        // Quotes may run to 12 lines before the ellipsis; comments and body text stop at 8.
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
    // The comment has no top gap only when it is the first thing shown; after a quote or citation
    // it sits 6.dp lower.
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

/** Leading icon slots of the dropdown items. */
@Composable
private fun sourceItemIcon() {}

@Composable
private fun secondItemIcon() {}

@Composable
private fun thirdItemIcon() {}
@Composable
private fun sectionIcon() {}

@Composable
private fun fourthItemIcon() {}

/** Label slot for the source item. */
@Composable
private fun sourceItemText() {}

/** Label slot for the second item. */
@Composable
private fun secondItemText() {}

/** Label slot for the third item. */
@Composable
private fun thirdItemText() {}

/** Label slot for the fourth item. */
@Composable
private fun fourthItemText() {}
