/*
 * Renders one search result row for the hit at a given index: a one-line title, a snippet of up to
 * three lines and a page label, then a divider. The list calls invoke once per index, and the row
 * reads the shared scope state while it composes. A hit with a Zotero reference takes its title
 * and its tap action from the optional library. Any other hit uses the path-based title resolver
 * and onOpenHit.
 */
package com.bradania.zotero.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R
import com.bradania.zotero.ui.HorizontalDivider

// One search hit row: paper title, snippet and page line, followed by a divider.
// Tapping opens a Zotero annotation through the library, otherwise the hit's page.
internal class HitRowContent(
    private val items: List<LibraryTextIndex.Hit>,
    private val library: CrossPaperLibrary?,
    private val onOpenHit: (String, Int) -> Unit,
    private val resolveTitle: (String) -> String,
    private val searchScope: MutableState<SearchScope>
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // The index must be within items, or this lookup throws.
        val hit = items[index]
        val zotero = hit.zotero
        Column(
            Modifier
                .fillMaxWidth()
                .clickable {
                    if (zotero != null) {
                        // If library or openZotero is null, tapping a Zotero hit does nothing. It
                        // does not fall back to onOpenHit.
                        library?.openZotero?.invoke(zotero)
                    } else {
                        onOpenHit(hit.path, hit.pageIndex)
                    }
                }
                .padding(vertical = 10.dp)
        ) {
            Text(
                if (zotero != null) {
                    // The title falls back to the raw fileId when the library, the paper or its
                    // title is missing, or when the title is blank.
                    library?.paperOf?.invoke(zotero.fileId)?.title
                        ?.takeIf { it.isNotBlank() } ?: zotero.fileId
                } else {
                    resolveTitle(hit.path)
                },
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                hit.snippet,
                maxLines = 3,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Reading searchScope.value during composition makes the label recompose when the
            // scope changes.
            Text(
                if (searchScope.value == SearchScope.HANDWRITING) {
                    // pageIndex is zero-based, so the label adds one: pageIndex 0 is shown as page
                    // 1.
                    stringResource(R.string.xsearch_handwriting_meta_pdf, hit.pageIndex + 1)
                } else {
                    stringResource(R.string.sidebar_page_n, hit.pageIndex + 1)
                },
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
    }
}
