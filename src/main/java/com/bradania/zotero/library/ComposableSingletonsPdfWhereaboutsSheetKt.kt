/*
 * Provides one shared RowScope composable that renders the library_where_later string as Text,
 * ready for a row-based slot such as a button.
 */
package com.bradania.zotero.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

internal object ComposableSingletonsPdfWhereaboutsSheetKt {
    internal val libraryWhereLaterLabel: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.library_where_later))
    }
}
