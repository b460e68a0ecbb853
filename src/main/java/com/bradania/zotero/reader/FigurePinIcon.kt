/*
 * Draws a push-pin icon labelled for accessibility from a string resource, sized and tinted for
 * figure entries; the caller passes the selection state, so the icon keeps no state of its own.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R

@Composable
internal fun FigurePinIcon(selected: Boolean) {
    // Size is fixed at 18 dp; only the tint depends on the selected flag.
    Icon(
        Icons.Outlined.PushPin,
        contentDescription = stringResource(R.string.figure_slot_pin),
        modifier = Modifier.size(18.dp),
        // Tint by state: primary when this figure is selected.
        tint = if (selected) MaterialTheme.colorScheme.primary
               else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
