/*
 * Renders one rich block of a lazy list by its index and picks a paragraph, table or divider
 * composable for it. The shared image label and colours are passed on to the paragraph and table
 * blocks.
 */
package com.bradania.zotero.manuscript

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bradania.zotero.companion.RichBlock
import com.bradania.zotero.ui.HorizontalDivider

internal class ManuscriptBlockItem(
    private val items: List<RichBlock>,
    private val imageLabel: String,
    private val noteColor: Color,
    private val quiet: Color,
) {
    /**
     * The scope is not used, and the index must fall within items.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val b = items[index]
        // Full-width block capped at 720dp, aligned to the leading edge.
        Box(Modifier.widthIn(max = 720.dp).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when (b) {
                is RichBlock.Paragraph -> ParagraphBlock(b, imageLabel, noteColor, quiet)
                is RichBlock.Table -> TableBlock(b, imageLabel, noteColor, quiet)
                // Rule is matched as a single object. It draws a divider at 30% of the block
                // width, with 20dp above and 12dp below.
                RichBlock.Rule -> HorizontalDivider(Modifier.padding(top = 20.dp, bottom = 12.dp).fillMaxWidth(0.3f))
            }
        }
    }
}
