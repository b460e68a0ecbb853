/*
 * Supplies fixed button label contents for the citation popover as composable lambdas with a
 * RowScope receiver, so a caller passes them wherever row content is expected, such as a button's
 * content slot. Each lambda draws a 16dp outlined icon followed by a single-line, label-medium
 * text read from string resources and set 6dp from the icon.
 */
package com.bradania.zotero.reader.citation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.SubdirectoryArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R

/**
 * Because the lambdas are vals of an object, each is built once and the same instance is handed to
 * every caller. The icons have a null content description, which leaves the text next to them as
 * the button's spoken label.
 */
internal object ComposableSingletonsCitationPopover {

    /** The "Pin figure" button's label row inside [CitationPopover]. */
    val pinFigureLabel: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.PushPin,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Text(
            text = stringResource(R.string.reading_pin_figure),
            modifier = Modifier.padding(start = 6.dp),
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium
        )
    }

    /** The "Jump" button's label row inside [CitationPopover]. */
    val jumpLabel: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.SubdirectoryArrowRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Text(
            text = stringResource(R.string.reader_citation_jump),
            modifier = Modifier.padding(start = 6.dp),
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
