/*
 * Shows a manuscript preview as a fixed-width, full-height column: a header row with the name, a
 * folder button and caller-supplied actions, then the body. While it is composed, the body polls
 * the preview every two seconds. It shows a status note, then either a password prompt for a
 * protected file or the document's blocks in a lazy list. The list starts at the preview's saved
 * anchor and offset, and each later scroll change is passed to a collector built on the same
 * preview. Unlocking runs in a coroutine tied to the prompt's composition.
 */
package com.bradania.zotero.manuscript

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.companion.ManuscriptPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How often an open manuscript is checked for changes on disk. */
private const val POLL_MILLIS = 2_000L

/**
 * The manuscript as a column beside the paper: its name with pick-another and close buttons
 * over [ManuscriptBody].
 */
@Composable
fun ManuscriptColumn(
    preview: ManuscriptPreview,
    width: Dp,
    onPickAnother: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.width(width).fillMaxHeight()) {
        // The trailing lambda fills the header's actions slot, so the close button comes after the
        // pick-another button; the sheet puts its own action in this slot.
        ManuscriptHeader(preview, onPickAnother) {
            IconButton(onClick = onClose) {
                Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.close))
            }
        }
        ManuscriptBody(preview)
    }
}

/** The manuscript's name, a button to pick another, then [actions]. */
@Composable
internal fun ManuscriptHeader(
    preview: ManuscriptPreview,
    onPickAnother: () -> Unit,
    actions: @Composable () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            preview.displayName,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        IconButton(onClick = onPickAnother) {
            Icon(Icons.Outlined.FolderOpen, contentDescription = stringResource(R.string.reader_manuscript_open))
        }
        actions()
    }
}

/**
 * What the column and the sheet both show: the file's status, the password prompt of a
 * protected file, and its blocks, kept at the scroll place the preview remembers. The file is
 * read again whenever it changes while this shows.
 */
@Composable
internal fun ColumnScope.ManuscriptBody(preview: ManuscriptPreview) {
    // Keyed on the preview: a new preview cancels the old loop and starts a fresh one, and leaving
    // composition cancels it, so polling only happens while the body shows. The first poll runs at
    // once, before any delay.
    LaunchedEffect(preview) {
        while (true) {
            preview.poll()
            delay(POLL_MILLIS)
        }
    }
    val quiet = MaterialTheme.colorScheme.onSurfaceVariant
    // Each status maps to a string resource or to null, and null means no note at all. For
    // CURRENT, the first read (renders 1) shows nothing, and a second read (renders 2) shows the
    // updated note.
    val status = when (preview.status) {
        ManuscriptPreview.Status.CANT_SHOW -> R.string.manuscript_cant_show
        ManuscriptPreview.Status.MISSING -> R.string.manuscript_missing
        ManuscriptPreview.Status.UNREADABLE -> R.string.manuscript_unreadable
        // A document read again after a change says so.
        ManuscriptPreview.Status.CURRENT -> R.string.manuscript_updated.takeIf { preview.renders > 1 }
        ManuscriptPreview.Status.NONE -> null
    }
    // Problem statuses are tinted in the error colour; the rest use the muted variant colour.
    status?.let { Note(stringResource(it), if (preview.status.isProblem) MaterialTheme.colorScheme.error else quiet) }
    // The prompt replaces the content, and the return also skips the list state and the scroll
    // collector below.
    if (preview.state == ManuscriptPreview.State.PROTECTED) {
        PasswordPrompt(preview)
        return
    }
    // Without a document only the status note shows; the text-only note and the list need one.
    val document = preview.document ?: return
    if (document.textOnly) Note(stringResource(R.string.manuscript_text_only), quiet)
    val blocks = document.blocks
    val imageLabel = stringResource(R.string.manuscript_image)
    val noteColor = MaterialTheme.colorScheme.primary
    // The item renderer is rebuilt only when the blocks, the image label or one of the two colours
    // changes, not on every recomposition.
    val item = remember(blocks, imageLabel, noteColor, quiet) { ManuscriptBlockItem(blocks, imageLabel, noteColor, quiet) }
    // The anchor and offset are only read when the state is first created; later changes to them
    // in the preview do not move a list that already exists.
    val list = rememberLazyListState(preview.scrollAnchor, preview.scrollOffset)
    // Keyed on both the list and the preview. The snapshot flow emits only when the index or
    // offset pair changes, so scrolling within one item still reports its new offset.
    LaunchedEffect(list, preview) {
        snapshotFlow { list.firstVisibleItemIndex to list.firstVisibleItemScrollOffset }
            .collect(ScrollAnchorCollector(preview))
    }
    LazyColumn(
        Modifier.weight(1f).fillMaxWidth(),
        state = list,
        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // The key joins index and content hash: block 3 with hash 42 gets "3/42".
        items(
            blocks.size,
            // A block that changes at its place gets a new key, so nothing of the old one is reused.
            key = IndexedItemKey({ index, block -> "$index/${block.hashCode()}" }, blocks),
            contentType = IndexedItemReader(blocks),
        ) { index -> item.invoke(this, index) }
    }
}

/** One line of status under the header. */
@Composable
private fun Note(text: String, color: androidx.compose.ui.graphics.Color) {
    Text(text, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = color, style = MaterialTheme.typography.bodySmall)
}

/** The password field of a protected manuscript, with show/hide and open. */
@Composable
private fun PasswordPrompt(preview: ManuscriptPreview) {
    // The typed password survives recreation and clears when a different preview arrives.
    var typed by rememberSaveable(preview) { mutableStateOf("") }
    // Whether the password shows is plain remembered state, so it is not keyed on the preview or
    // saved across recreation.
    var shown by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.manuscript_protected_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.manuscript_protected_note), style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(
            value = typed,
            onValueChange = { typed = it },
            label = { Text(stringResource(R.string.manuscript_protected_field)) },
            singleLine = true,
            isError = preview.wrongPassword,
            supportingText = if (preview.wrongPassword) ({ Text(stringResource(R.string.manuscript_protected_wrong)) }) else null,
            visualTransformation = if (shown) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = {
                TextButton(onClick = { shown = !shown }) {
                    Text(stringResource(if (shown) R.string.manuscript_protected_hide else R.string.manuscript_protected_show))
                }
            },
        )
        // Unlocking runs in the prompt's own scope, so it is cancelled if the prompt leaves
        // composition. The button stays off while the field is empty or an unlock is in progress.
        Button(
            onClick = { scope.launch { unlockManuscript(preview, typed) } },
            enabled = typed.isNotEmpty() && !preview.unlocking,
        ) { Text(stringResource(R.string.manuscript_protected_open)) }
    }
}
