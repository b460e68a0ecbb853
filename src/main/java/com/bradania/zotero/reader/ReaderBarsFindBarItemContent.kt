/*
 * Renders one ink-search hit as a clickable lazy-list row: a small draw icon, the hit's page label
 * and a one-line snippet. The class is itself the composable item lambda, so the list calls invoke
 * with its item scope and an index, and that index picks the hit from items. Tapping the row runs
 * a FocusInkHitAction built from the controller and that hit.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R
import com.bradania.zotero.search.LibraryTextIndex

internal class ReaderBarsFindBarItemContent(
    private val items: List<LibraryTextIndex.InkHit>,
    private val controller: ReaderController,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val hit = items[index]
        // The click action is remembered keyed on controller and hit, so recomposing with the same
        // pair reuses one action instance instead of building a new one each time.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(controller, hit) { FocusInkHitAction(controller, hit) })
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.Draw,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // displayPage is shown plus one, so a displayPage of 0 reads as page 1 through
            // sidebar_page_n; the fixed 40 dp width keeps the snippets aligned from row to row.
            Text(
                stringResource(R.string.sidebar_page_n, hit.displayPage + 1),
                modifier =
                    Modifier
                        .padding(start = 6.dp)
                        .width(40.dp),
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
