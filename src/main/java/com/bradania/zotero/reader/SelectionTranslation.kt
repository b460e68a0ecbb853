package com.bradania.zotero.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * RowScope receiver matches the content slot type of Material3 buttons, so these pass in directly.
 */
private val copyButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = com.bradania.zotero.R.string.reader_copy))
}

private val cancelButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = com.bradania.zotero.R.string.reader_cancel))
}
