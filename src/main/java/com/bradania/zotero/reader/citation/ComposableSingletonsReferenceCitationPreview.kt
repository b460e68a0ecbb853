/*
 * Supplies the search button's label content for the reference preview as a composable lambda with
 * a RowScope receiver. The lambda draws a 16dp outlined search icon, then a label-medium text from
 * string resources set 6dp from the icon.
 */
package com.bradania.zotero.reader.citation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R

/**
 * Unlike the popover labels, this text sets no maxLines, so a long translated string can wrap onto
 * further lines. The lambda is created once and shared by every caller.
 */
internal object ComposableSingletonsReferenceCitationPreview {

    /** The "Search" button's label row inside [ReferenceCitationPreview]. */
    val searchLabel: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Text(
            text = stringResource(R.string.reader_citation_search),
            modifier = Modifier.padding(start = 6.dp),
            style = MaterialTheme.typography.labelMedium
        )
    }
}
