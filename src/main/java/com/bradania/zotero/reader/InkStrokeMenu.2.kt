/*
 * Draws a bar of three buttons that act on the stroke menu's strokes or page, or close the menu.
 * It keeps no state of its own: each button calls one method on controller.handwriting, which
 * decides what the menu targets.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.zotero.ui.BarSurface

@Composable
fun InkStrokeMenuBar(controller: ReaderController, modifier: Modifier) {
    BarSurface(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FilledTonalButton(onClick = { controller.handwriting.deleteMenuStrokes() }) {
                Text("Delete stroke")
            }
            // The 8 dp start padding on the second and third buttons spaces them out within the
            // row.
            FilledTonalButton(
                onClick = { controller.handwriting.clearMenuPage() },
                modifier = Modifier.padding(start = 8.dp),
            ) {
                Text("Clear page")
            }
            TextButton(
                onClick = { controller.handwriting.dismissStrokeMenu() },
                modifier = Modifier.padding(start = 8.dp),
            ) {
                Text("Cancel")
            }
        }
    }
}
