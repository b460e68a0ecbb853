/*
 * Provides one reusable composable lambda drawing a close icon; having no receiver, it fits any
 * plain composable slot, such as an icon button's content.
 */
package com.bradania.zotero.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.bradania.zotero.R

internal val closeSideIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Close, contentDescription = stringResource(R.string.reader_citation_close_side))
}
