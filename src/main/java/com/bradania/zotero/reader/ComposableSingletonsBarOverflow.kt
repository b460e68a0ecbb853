/*
 * Keeps one reusable composable lambda that draws a horizontal overflow icon, sized to 20 dp and
 * labelled by the library_more string resource.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R

internal val overflowIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.MoreHoriz, contentDescription = stringResource(R.string.library_more), modifier = Modifier.size(20.dp))
}
