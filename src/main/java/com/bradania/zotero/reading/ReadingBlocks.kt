package com.bradania.zotero.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reading.citation.ReadingInlineLink

// Body text size and extra leading, scaled by the reader's text scale.
const val BODY_SIZE = 18f
/**
 * Multiplied by the line spacing factor: at factor 1 and scale 1, body lines are 18 + 11 = 29sp.
 */
const val BODY_EXTRA_LEADING = 11f
/**
 * Only the text scale changes this gap. The line spacing factor does not.
 */
const val PARAGRAPH_GAP = 26f
val ReadAloudTint = Color(0x807DBEFF)

val ReadingTypeface.fontFamily: FontFamily
    get() = when (this) {
        ReadingTypeface.STANDARD -> FontFamily.Default
        ReadingTypeface.SERIF -> FontFamily.Serif
    }

// Highlight colours for the current search hit and the other hits.
private val SEARCH_CURRENT = Color(0xFFFF7A00).copy(alpha = .35f)
private val SEARCH_HIT = Color(0xFFFFD60A).copy(alpha = .35f)

@Composable
fun ReadingBlockView(
    item: ReadingItem,
    scale: Float,
    env: ReadingRowEnv,
    modifier: Modifier,
    source: SourceBlock?,
    annotations: List<StoredHighlight>,
    selection: ReadingRowSelection?,
    searchHits: List<ReadingSearch.Hit>,
    currentSearchHit: ReadingSearch.Hit?,
    bookmarked: Boolean,
    links: List<ReadingInlineLink>,
    typeface: ReadingTypeface = ReadingTypeface.STANDARD,
    lineSpacing: ReadingLineSpacing = ReadingLineSpacing.STANDARD,
    // The part of the text currently being read aloud, if any.
    spokenRange: IntRange? = null,
    // A reference row that continues an entry from above draws no margin bar.
    restOfEntryAbove: Boolean = false,
) {
    // Computed once for the reference and body branches. Other block types receive the typeface
    // itself.
    val fontFamily = typeface.fontFamily
    // Any type not listed, including unknown ones, falls through to body paragraph layout.
    when (item.type) {
        "heading" -> HeadingBlock(
            item, scale, env, modifier, source, annotations, selection,
            searchHits, currentSearchHit, links, typeface, spokenRange,
        )

        "figure", "table" -> FigureBlock(item, scale, env, modifier, source, annotations, typeface)
        "pageImage" -> PageImageBlock(item, env, modifier)
        "equation" -> EquationBlock(item, scale, env, modifier, source)
        "reference" -> {
            // Reference text is 15 units before scaling, so a scale of 1.2 gives 18sp.
            val body = scale * 15f
            // Reference entries: a thin bar in the margin and dimmer, label-sized text.
            Row(
                modifier
                    .padding(bottom = ((if (item.continuesIntoNext) lineSpacing.factor * 3f else 10f) * scale).dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The bar is 6 plus the scaled text size tall, so 21dp at scale 1, roughly
                // covering the first line after the 4dp top inset.
                Box(
                    Modifier
                        .padding(top = 4.dp)
                        .width(2.dp)
                        .height((6f + body).dp)
                        .clip(RoundedCornerShape(1.dp))
                        .background(
                            if (restOfEntryAbove) Color.Transparent
                            else MaterialTheme.colorScheme.outline.copy(alpha = .5f),
                        ),
                )
                // Line height is (factor × 3 + 15) × scale, so factor 1 at scale 1 gives 18sp over
                // 15sp text. The 15sp hanging indent matches the unscaled text size.
                MarkableText(
                    item, env, source, annotations, selection, searchHits, currentSearchHit, links,
                    fontSize = body.sp, lineHeight = ((lineSpacing.factor * 3f + 15f) * scale).sp, modifier = Modifier.padding(start = 10.dp),
                    fontFamily = fontFamily,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    hangingIndent = 15.sp,
                    inlineMath = item.inlineMath,
                    scripts = item.scripts,
                )
            }
        }
        else -> {
            // Bookmark tab: a short accent bar drawn in the margin left of a bookmarked entry.
            val tabMod = if (bookmarked) modifier.drawBehind {
                // The negative x offset draws the tab 12dp left of the text's own bounds, in the
                // margin, spanning the block's full height; drawBehind leaves it unclipped here.
                drawRect(Color(0xFFE8A33D), Offset(-12.dp.toPx(), 0f), Size(3.dp.toPx(), size.height))
            } else modifier
            // Only body paragraphs limit highlighting to the spoken range.
            MarkableText(
                item, env, source, annotations, selection, searchHits, currentSearchHit, links,
                fontSize = (BODY_SIZE * scale).sp, lineHeight = ((BODY_SIZE + BODY_EXTRA_LEADING * lineSpacing.factor) * scale).sp,
                // Continuing entries keep line leading as the gap; others get a paragraph gap.
                modifier = tabMod.padding(bottom = (if (item.continuesIntoNext) lineSpacing.factor * 11f else PARAGRAPH_GAP).times(scale).dp),
                fontFamily = fontFamily,
                highlightLimit = spokenRange,
                inlineMath = item.inlineMath,
                scripts = item.scripts,
            )
        }
    }
}
