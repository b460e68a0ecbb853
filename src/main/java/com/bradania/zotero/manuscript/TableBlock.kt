package com.bradania.zotero.manuscript

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bradania.zotero.companion.RichBlock

/**
 * A manuscript table: its rows as ruled rows of cells, each cell as wide as the columns it
 * spans, its paragraphs drawn as [ParagraphBlock]s.
 */
@Composable
fun TableBlock(
    block: RichBlock.Table,
    imageLabel: String,
    noteColor: Color,
    quiet: Color,
    modifier: Modifier = Modifier,
) {
    Column(modifier.padding(vertical = 8.dp).fillMaxWidth()) {
        for (row in block.rows) {
            // Every cell of a row is as tall as the tallest, so the rules line up.
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                for (cell in row) {
                    Column(
                        Modifier
                            .weight(cell.span.toFloat())
                            .fillMaxHeight()
                            .border(0.5.dp, quiet)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    ) {
                        for (paragraph in cell.paragraphs) ParagraphBlock(paragraph, imageLabel, noteColor, quiet)
                    }
                }
            }
        }
    }
}
