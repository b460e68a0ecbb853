/*
 * Renders one history entry of a lazy list. It casts the item at index i to
 * AnnotationDocModel.HistoryRow and shows the action label, an optional page, the time and actor,
 * an optional summary and an optional Restore button, then a divider. Taps on the row go to
 * HistoryPageJump and taps on the button go to HistoryRestoreAction, and both are built with the
 * same ReaderController. Every index rendered here must hold a HistoryRow, or the cast throws.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.ui.HorizontalDivider

// Lambda class: itemContent composable for history rows; captures items and controller
class HistoryListItem(
    private val items: List<Any?>,
    private val controller: ReaderController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i] as AnnotationDocModel.HistoryRow
        // The row is clickable only when row.page is non-null, so entries without a page ignore
        // taps.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = row.page != null, onClick = HistoryPageJump(row, controller))
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    historyActionLabel(row.action),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
                // The page suffix appears only when a page is set. For example, page 12 renders as
                // "  ·  p.12".
                row.page?.let {
                    Text(
                        "  ·  p.$it",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Keeps at most the first 16 characters of row.at and turns every 'T' into a space.
            // Shorter strings are shown whole.
            Text(
                "${row.at.take(16).replace('T', ' ')} · ${row.actor}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The summary is omitted when null and is capped at two lines when present.
            row.displaySummary?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 2.dp),
                    maxLines = 2,
                )
            }
            if (row.restorable) {
                TextButton(
                    onClick = HistoryRestoreAction(controller, row),
                    modifier = Modifier.padding(top = 0.dp),
                ) { Text("Restore") }
            }
        }
        // The divider sits outside the Column, so it is not part of the clickable area.
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
    }
}
