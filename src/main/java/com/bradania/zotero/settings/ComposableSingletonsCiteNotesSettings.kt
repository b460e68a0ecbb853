/*
 * Provides the localized stop text for the notes folder as a shared row-scoped composable lambda.
 */
package com.bradania.zotero.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

/**
 * The theme's error color marks this label as a warning action.
 */
internal val notesFolderStopLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.notes_folder_stop),
        color = MaterialTheme.colorScheme.error
    )
}
