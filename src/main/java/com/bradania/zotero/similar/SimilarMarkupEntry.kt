package com.bradania.zotero.similar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ManageSearch
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reader.ReaderController

// Button content for the find-similar entry: the ManageSearch glyph plus its label.
internal val FindSimilarContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.ManageSearch, contentDescription = null, modifier = Modifier.size(18.dp))
    Text(stringResource(R.string.similar_find), modifier = Modifier.padding(start = 6.dp))
}

/**
 * The "find similar for this marked-up passage" button. It dismisses the caller's surface and
 * asks [SimilarQuery.askAboutAnnotation] about the given row in reading mode.
 * Sticky notes get no entry.
 */
@Composable
internal fun SimilarMarkupEntry(controller: ReaderController, row: StoredHighlight, onDismiss: () -> Unit) {
    // Sticky notes are matched by this exact kind string, and no button is shown for them.
    if (row.kind == "sticky_note") return
    // The caller's surface is dismissed before the query is asked, in that order, on every click.
    TextButton(
        onClick = {
            onDismiss()
            controller.similar.askAboutAnnotation(row, SimilarQuery.Mode.READING)
        },
        modifier = Modifier.padding(top = 6.dp).testTag("similar-markup-entry"),
    ) { Text(stringResource(R.string.similar_annotation_entry)) }
}
