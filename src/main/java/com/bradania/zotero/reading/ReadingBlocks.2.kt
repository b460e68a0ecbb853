package com.bradania.zotero.reading

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.zotero.R
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reading.citation.ReadingInlineLink
import com.bradania.zotero.ui.HorizontalDivider
import kotlin.ranges.IntRange

// ----------------------------------------------------------------- blocks

@Composable
private fun HeadingBlock(
    item: ReadingItem, scale: Float, env: ReadingRowEnv,
    modifier: Modifier,
    source: SourceBlock,
    annotations: List<StoredHighlight>,
    selection: ReadingRowSelection,
    searchHits: List<ReadingSearch.Hit>,
    currentSearchHit: ReadingSearch.Hit?,
    links: List<ReadingInlineLink>,
    typeface: ReadingTypeface, spokenRange: IntRange?,
) {
    val family = typeface.fontFamily
    // Negative levels are clamped to 0, so they render as the document title.
    val level = item.level.coerceAtLeast(0)
    // Levels 2 and deeper share one size. For example, level 1 at scale 1.2 gives 21 × 1.2 =
    // 25.2sp, with a line height of 31.5sp.
    val size = when (level) { 0 -> 24f; 1 -> 21f; else -> 19f } * scale
    // The title gets no bottom padding because its divider supplies the spacing below it.
    Column(
        modifier = modifier.padding(start = 0.dp, top = if (level == 0) 38.dp else 28.dp,
            end = 0.dp, bottom = if (level == 0) 0.dp else 10.dp),
    ) {
        // baseFontSize divides the scale back out, so level 1 at scale 1.2 passes 21sp.
        MarkableText(
            item = item,
            fontSize = size.sp,
            lineHeight = (size * 1.25f).sp,
            modifier = Modifier,
            fontWeight = if (level == 0) FontWeight.Bold else FontWeight.SemiBold,
            fontFamily = family,
            spokenRange = spokenRange,
            source = source,
            annotations = annotations,
            selection = selection,
            links = links,
            searchHits = searchHits,
            currentSearchHit = currentSearchHit,
            // Heading size without the reader scale applied.
            baseFontSize = (size / scale).sp,
            scripts = item.scripts,
            env = env,
        )
        if (level == 0) {
            // Divider under the document title.
            HorizontalDivider(
                modifier = Modifier.padding(top = 16.dp, bottom = 22.dp),
                thickness = 1.dp,
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f))
        }
    }
}

@Composable
private fun OpenInPdfButton(
    env: ReadingRowEnv, modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick, modifier = modifier.height(34.dp),
        contentPadding = PaddingValues(horizontal = 12.dp),
    ) {
        // The icon has no content description because the text label next to it carries the
        // meaning.
        Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null,
            modifier = Modifier.size(16.dp))
        // The label follows env.opensPdfBeside, so it matches how the PDF will open.
        Text(stringResource(if (env.opensPdfBeside) R.string.reading_open_pdf_beside
            else R.string.reading_open_in_pdf),
            modifier = Modifier.padding(start = 6.dp),
            style = MaterialTheme.typography.labelMedium)
    }
}
