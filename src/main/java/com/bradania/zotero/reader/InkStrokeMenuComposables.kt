/*
 * Provides reusable RowScope content lambdas for the ink-stroke action choices. They can be passed
 * as the content slot of any composable whose content runs in a RowScope, such as a button or menu
 * item. Each is a single value on an object, so every caller shares one lambda instance.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Gesture
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R

internal object InkStrokeMenuComposables {
    /**
     * Pairs an 18 dp icon with a label padded 6 dp from its start. The icon's content description
     * is null because the text beside it already names the action.
     */
    val deleteStrokesLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Gesture,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text(
            text = stringResource(R.string.reader_ink_delete_strokes),
            modifier = Modifier.padding(start = 6.dp),
        )
    }

    /**
     * Uses the same size and spacing as deleteStrokesLabel, with the Delete icon instead, so both
     * options line up when shown together.
     */
    val clearPageLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text(
            text = stringResource(R.string.reader_ink_clear_page),
            modifier = Modifier.padding(start = 6.dp),
        )
    }

    /**
     * Text only, with no icon or padding, so it sits visually apart from the two action labels.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.reader_cancel)) }
}
