/*
 * Renders one rich paragraph as a single annotated string. The optional marker comes first, then
 * each run with a span style chosen by its kind. A text style is picked from the heading level,
 * with direction and alignment from the block. Indentation grows with the list level, and headings
 * get more space above them.
 */
package com.bradania.zotero.manuscript

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.bradania.zotero.companion.RichBlock
import com.bradania.zotero.companion.RichRun

/**
 * One manuscript paragraph: its runs with their marks, a heading in a heading style, a list
 * item after its marker and indented by its level. Note references are raised in [noteColor];
 * an image shows as [imageLabel] in [quiet].
 */
@Composable
fun ParagraphBlock(
    block: RichBlock.Paragraph,
    imageLabel: String,
    noteColor: Color,
    quiet: Color,
    modifier: Modifier = Modifier,
) {
    val text = buildAnnotatedString {
        // The marker is followed by a space, so "1." becomes "1. " before the first run.
        block.marker?.let { append("$it ") }
        for (run in block.runs) when (run.kind) {
            RichRun.Kind.NOTE_REFERENCE -> withStyle(SpanStyle(color = noteColor, baselineShift = BaselineShift.Superscript)) {
                append(run.text)
            }
            RichRun.Kind.IMAGE -> withStyle(SpanStyle(color = quiet, fontStyle = FontStyle.Italic)) { append("[$imageLabel]") }
            // Marks that are off leave their span fields null, so the base style shows through.
            // Underline and strike merge into one decoration: both set gives underline plus
            // line-through, and neither gives no decoration.
            RichRun.Kind.TEXT -> withStyle(
                SpanStyle(
                    fontWeight = if (run.bold) FontWeight.Bold else null,
                    fontStyle = if (run.italic) FontStyle.Italic else null,
                    textDecoration = TextDecoration.combine(
                        listOfNotNull(
                            TextDecoration.Underline.takeIf { run.underline },
                            TextDecoration.LineThrough.takeIf { run.strike },
                        ),
                    ),
                ),
            ) { append(run.text) }
        }
    }
    val typography = MaterialTheme.typography
    // Level 0, or any value outside 1 to 6, falls to body text; levels 4 through 6 share one
    // style.
    val style = when (block.heading) {
        1 -> typography.headlineSmall
        2 -> typography.titleLarge
        3 -> typography.titleMedium
        in 4..6 -> typography.titleSmall
        else -> typography.bodyLarge
    }
    // Start padding is 16 dp per level, so level 2 gives 32 dp. Right-to-left blocks force that
    // direction; other blocks take their direction from their content.
    Text(
        text = text,
        // An empty paragraph still keeps a line of space between its neighbours.
        modifier = modifier.padding(start = (16 * block.level).dp, top = if (block.heading > 0) 12.dp else 4.dp),
        style = style.copy(
            textDirection = if (block.rtl) TextDirection.Rtl else TextDirection.Content,
            textAlign = when (block.align) {
                RichBlock.Align.START -> TextAlign.Start
                RichBlock.Align.CENTER -> TextAlign.Center
                RichBlock.Align.END -> TextAlign.End
            },
        ),
    )
}
