/*
 * Draws one row of the figures list for the entry at a given index, reading which figure is open
 * from the controller's structure state. The row is highlighted, and the trailing icon is told it
 * is open, only while the figure slot is visible and points at this figure's id. The click
 * handlers for the row and the button are remembered per controller and figure, so they are not
 * rebuilt on every recomposition. The thumbnail starts empty and is filled in asynchronously by
 * loadFigureThumb.
 */
package com.bradania.zotero.reader

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R

/** One row of the figures list: thumbnail, caption, page label and a toggle button. */
internal class FiguresListItem(
    private val items: List<ReaderStructure.FigureEntry>,
    private val controller: ReaderController,
) {
    /**
     * Called by the lazy list with a position; index must lie inside items, or items[index] throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val fig = items[index]
        val appSel = controller.structure
        // Both conditions must hold: a visible slot that is showing another figure leaves this row
        // unhighlighted and its icon closed.
        val open = appSel.figureSlotVisible && appSel.figureSlotSelectedId == fig.id
        // Keyed on controller and fig, so a new handler is created only when either of them
        // changes.
        val onCard = remember(controller, fig) { FigureEntryClick(controller, fig) }
        val rowColor = if (open) {
            MaterialTheme.colorScheme.secondaryContainer
        } else {
            Color.Transparent
        }
        // The row is highlighted while its figure slot is open.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onCard)
                .background(rowColor)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Figure thumbnail, loaded once per figure id.
            val imageKey = fig.id
            // Keyed on the figure id, so a row reused for a different figure starts again from
            // null instead of showing the previous thumbnail.
            val imageBitmap: MutableState<Bitmap?> = remember(imageKey) { mutableStateOf(null) }
            // A change of id cancels the running load and starts a new one; any bitmap the loader
            // stores in the state recomposes the Box below.
            LaunchedEffect(imageKey) {
                loadFigureThumb(controller, fig, imageBitmap)
            }
            // Thumbnail height is kept between 40dp and 96dp.
            Box(
                modifier = Modifier
                    .width(96.dp)
                    .heightIn(min = 40.dp, max = 96.dp)
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(4.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // While no bitmap has arrived, the Box shows only its border at the 40dp minimum
                // height.
                imageBitmap.value?.let { bmp ->
                    Image(
                        bmp.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().padding(1.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            // Caption and page label take the remaining width.
            Column(modifier = Modifier.padding(start = 10.dp).weight(1f)) {
                Text(
                    fig.caption,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
                // pageIndex is zero-based, so a figure with pageIndex 0 is labelled as page 1.
                Text(
                    stringResource(R.string.sidebar_page_n, fig.pageIndex + 1),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Trailing button; its icon reflects whether the figure slot is open.
            val onToggle = remember(controller, fig) { FigurePinClick(controller, fig) }
            // The icon gets the same open flag that sets the row highlight, so the two always
            // agree.
            IconButton(onClick = onToggle, content = { FigurePinIcon(open) })
        }
    }
}
