/*
 * Shows a row of three tonal icon buttons for the selected free-text annotation: a quarter turn
 * each way and a reset to upright. The current angle comes from
 * controller.selectedFreeTextRotation, and nothing is drawn while that is null. Every click calls
 * back into the controller, which holds the rotation state.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.RotateLeft
import androidx.compose.material.icons.automirrored.rounded.RotateRight
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.abs

@Composable
fun FreeTextRotateButtons(controller: ReaderController) {
    // A null rotation ends the composable before the Row, so no buttons take up space.
    val rotation = controller.selectedFreeTextRotation ?: return
    Row(
        modifier = Modifier.padding(start = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Click lambdas are remembered per controller, so a recomposition reuses the same instance
        // instead of allocating a new one.
        FilledTonalIconButton(
            onClick = remember(controller) {
                { controller.rotateSelectedFreeText(FreeTextRotation.QUARTER_COUNTER_CLOCKWISE) }
            },
        ) {
            Icon(Icons.AutoMirrored.Rounded.RotateLeft, contentDescription = null)
        }
        FilledTonalIconButton(
            onClick = remember(controller) {
                { controller.rotateSelectedFreeText(FreeTextRotation.QUARTER_CLOCKWISE) }
            },
        ) {
            Icon(Icons.AutoMirrored.Rounded.RotateRight, contentDescription = null)
        }
        // Reset is enabled only when the normalized angle is at least 0.5 degrees. An angle of 0.3
        // disables it, but 359.8 stays enabled, since no wrap toward 360 is checked here.
        FilledTonalIconButton(
            enabled = abs(FreeTextRotation.normalizeDegrees(rotation)) >= 0.5,
            onClick = remember(controller) {
                { controller.setSelectedFreeTextRotation(0.0) }
            },
        ) {
            Icon(Icons.Rounded.Restore, contentDescription = null)
        }
    }
}
