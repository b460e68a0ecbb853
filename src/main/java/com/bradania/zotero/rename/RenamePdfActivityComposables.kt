package com.bradania.zotero.rename

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

/**
 * Button labels used by the rename editor.
 */
object RenamePdfActivityComposables {
    /** Close label text. */
    val closeLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.reader_shelf_close)) }

    /** Save label text. */
    val saveLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.reader_save)) }
}
