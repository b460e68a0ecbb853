/*
 * Draws one highlight row for a lazy list: a colour dot, a one-based page label and the
 * highlight's text. Tapping the row asks the controller to reveal that annotation on its page.
 * Render is an extension on LazyItemScope, so it can only be called from inside a lazy list item.
 * The index it receives must be valid for the same items list.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.annotations.StoredHighlight

/** One highlight entry — the dot shows the highlight's colour. */
private class HighlightRowItem(
    private val items: List<StoredHighlight>,
    private val controller: ReaderController,
) {
    @Composable
    fun LazyItemScope.Render(index: Int) {
        // An index outside items throws, so the caller must pass one taken from this list.
        val highlight = items[index]
        // Clickable comes before padding, so the padded margin is also part of the tap target.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { controller.revealAnnotation(highlight.id, highlight.pageIndex) }
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Color(Int) reads colorArgb as packed ARGB, so an alpha byte of zero draws an
            // invisible dot.
            Box(
                Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(Color(highlight.colorArgb)),
            )
            // pageIndex is zero-based, so page 0 shows as 1. The fixed 40dp width keeps the text
            // column aligned from row to row.
            Text(
                stringResource(R.string.sidebar_page_n, highlight.pageIndex + 1),
                Modifier
                    .padding(start = 6.dp)
                    .width(40.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // A null displayText falls back to the area-highlight label. The text is cut to one
            // line with an ellipsis.
            Text(
                highlight.displayText
                    ?: stringResource(R.string.sidebar_area_highlight),
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
