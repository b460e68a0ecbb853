package com.bradania.zotero.reading

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R
import com.bradania.zotero.reader.ReadingFigureAction

// One menu entry per figure action; the save-image label differs for tables.
@Composable
internal fun ColumnScope.FigureCardMenuItems(
  isTable: Boolean,
  onAction: (ReadingFigureAction) -> Unit,
) {
  // Entries and their order come from actions(isTable). The when below has no else branch, so a
  // new action won't compile until it gets a label and icon here.
  ReadingFigureAction.actions(isTable).forEach { action ->
    val (label, icon) = when (action) {
      ReadingFigureAction.SAVE_PNG ->
        (if (isTable) R.string.extract_card_save_table_image else R.string.extract_card_save_figure) to Icons.Outlined.Image
      ReadingFigureAction.COPY_IMAGE ->
        R.string.extract_card_copy_figure to Icons.Outlined.ContentCopy
      ReadingFigureAction.SAVE_CSV ->
        R.string.extract_card_save_table to Icons.Outlined.TableChart
      ReadingFigureAction.COPY_CELLS ->
        R.string.extract_card_copy_table to Icons.Outlined.ContentCopy
    }
    // The icon has no content description because the text label already names the action for
    // accessibility services.
    DropdownMenuItem(
      text = { Text(stringResource(label)) },
      leadingIcon = { Icon(icon, contentDescription = null) },
      onClick = { onAction(action) },
    )
  }
}
