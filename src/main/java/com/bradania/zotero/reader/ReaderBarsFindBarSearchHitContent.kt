/*
 * Renders one PDF text-search hit as a clickable lazy-list row holding a page label and a one-line
 * snippet. The class acts as the list's composable item lambda and picks the hit from items by
 * index. The row whose index equals the find model's currentIndex gets the secondaryContainer
 * background, and tapping any row runs a FindJumpAction for that index.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R
import com.bradania.zotero.pdf.OpenPdfDocument

internal class ReaderBarsFindBarSearchHitContent(
    private val items: List<OpenPdfDocument.SearchHit>,
    private val find: ReaderFindModel,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val hit = items[index]
        val selected = index == find.currentIndex
        // The action is remembered per find model and index rather than per hit, so it targets a
        // position in the result list.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(find, index) { FindJumpAction(find, index) })
                .background(
                    if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
                )
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // pageIndex is zero-based, so a pageIndex of 4 shows as page 5; the fixed 44 dp width
            // lines up the snippets across rows.
            Text(
                stringResource(R.string.sidebar_page_n, hit.pageIndex + 1),
                modifier = Modifier.width(44.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                hit.snippet,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
