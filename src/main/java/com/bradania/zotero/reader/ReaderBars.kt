/*
 * Composables that draw the reader's overlay chrome: the find bar, the bars over a text selection
 * or a selected annotation, the tool and ink pills, and the status footer. Each reads its state
 * straight from a ReaderController or one of its models. When that state is absent, such as no
 * selected highlight or no armed tool, it returns without drawing. User actions go back as
 * controller calls, such as highlightSelection, goToPage or disarm. SelectionBar and
 * SelectedAnnotationBar share one folding scheme: FirstThatFits hands them a BarLayout, and they
 * share the CopyActions cluster and the send-to-themes overflow entry. StatusFooter stacks
 * ReaderNotice above PageSeekBar, and FooterChip gives every status line the same look.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FormatColorText
import androidx.compose.material.icons.outlined.FormatUnderlined
import androidx.compose.material.icons.outlined.Highlight
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.AutoFixNormal
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material3.FilterChip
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.BarSurface
import com.bradania.zotero.ui.ChromePill
import com.bradania.zotero.ui.StatusChip

// The bars and pills pinned over the reader's page: find, the text selection, the selected
// annotation, the armed tool, ink, and the status footer with its seek bar.

/** The find bar: the query, previous/next/close, a page jump, and the hits to tap. */
@Composable
internal fun FindBar(controller: ReaderController, modifier: Modifier = Modifier) {
    val find = controller.find
    // Both fields are keyed on the find model, so they reset when the controller hands over a
    // different one. The query starts from the model's own query and the page field starts empty.
    var query by remember(find) { mutableStateOf(find.query) }
    var page by remember(find) { mutableStateOf("") }
    // The requesters are remembered so the same instances stay attached to their fields across
    // recompositions, which lets the effect below move focus.
    val queryFocus = remember { FocusRequester() }
    val pageFocus = remember { FocusRequester() }
    // A request for the keyboard (a shortcut or the rail) lands on its field once.
    LaunchedEffect(find.focusRequest) {
        // The effect restarts each time focusRequest changes. A null request returns at once and
        // leaves the value as it is.
        when (find.focusRequest) {
            ReaderFindModel.Field.QUERY -> queryFocus.requestFocus()
            ReaderFindModel.Field.PAGE -> pageFocus.requestFocus()
            null -> return@LaunchedEffect
        }
        // Clearing the request after focusing means a later request for the same field changes the
        // key from null again, so the effect reruns. Without it, a second request for the same
        // field would do nothing.
        find.focusRequest = null
    }
    BarSurface(modifier.widthIn(max = 560.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each keystroke updates the local text and submits it to the find model, so the
            // search follows typing. The Search key steps to the next hit.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it; find.submit(it) },
                modifier = Modifier.weight(1f).focusRequester(queryFocus),
                placeholder = ComposableSingletonsReaderBars.findHintPlaceholder,
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { find.next() }),
            )
            // "3/12" while a hit is current; the bare count before one is.
            if (find.hits.isNotEmpty()) {
                Text(
                    if (find.currentIndex >= 0) "${find.currentIndex + 1}/${find.hits.size}" else "${find.hits.size}",
                    modifier = Modifier.padding(horizontal = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Previous and next stay disabled while there are no hits.
            IconButton(onClick = { find.previous() }, enabled = find.hits.isNotEmpty(), content = ComposableSingletonsReaderBars.findPreviousIcon)
            IconButton(onClick = { find.next() }, enabled = find.hits.isNotEmpty(), content = ComposableSingletonsReaderBars.findNextIcon)
            OutlinedTextField(
                value = page,
                onValueChange = { page = it.filter(Char::isDigit) },
                modifier = Modifier.width(84.dp).focusRequester(pageFocus),
                placeholder = ComposableSingletonsReaderBars.findPageHintPlaceholder,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Go),
                // The field counts pages from 1, as printed on the footer.
                keyboardActions = KeyboardActions(onGo = { page.toIntOrNull()?.let { controller.goToPage(it - 1) } }),
            )
            IconButton(onClick = { find.close() }, content = ComposableSingletonsReaderBars.findCloseIcon)
        }
        RecognitionFindNotice(find.recognitionNotice)
        // "No results" appears only for a non-blank query whose search has finished, so it does
        // not flash while a search is still running.
        if (find.query.isNotBlank() && !find.searching && find.hits.isEmpty()) {
            Text(stringResource(R.string.reader_find_none), style = MaterialTheme.typography.bodySmall)
        }
        // Reading the hit lists once lets the item count, the keys and the item content all use
        // the same lists in this composition.
        val hits = find.hits
        val inkHits = find.inkHits
        LazyColumn(Modifier.heightIn(max = 220.dp)) {
            // The key joins the row index with the hit's page index. It reads "hit-3-7" for a
            // SearchHit, or "hit-3-null" for any other hit type. The index keeps keys distinct
            // when two hits share a page.
            items(
                hits.size,
                key = ReaderBarsFindBarKey({ index, hit -> "hit-$index-${(hit as? com.bradania.zotero.pdf.OpenPdfDocument.SearchHit)?.pageIndex}" }, hits),
                contentType = ReaderBarsFindBarContentType(hits),
            ) { index -> ReaderBarsFindBarSearchHitContent(hits, find)(this, index) }
            // The handwriting section appears only when the document offers ink search and the
            // query is not blank. Its header switches between the reading label and the section
            // label.
            if (find.hasInkSearch && find.query.isNotBlank()) {
                item {
                    Text(
                        stringResource(if (find.isReadingInk) R.string.reader_find_ink_reading else R.string.reader_find_ink_section),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The empty-handwriting row waits until reading ink has finished, so it does not
                // show while results may still arrive.
                if (inkHits.isEmpty() && !find.isReadingInk) item(content = ComposableSingletonsReaderBars.inkNoHitsItem)
                items(inkHits.size) { index -> ReaderBarsFindBarItemContent(inkHits, controller)(this, index) }
            }
        }
    }
}

/**
 * The bar over a text selection: highlight, underline, the copy cluster, translate, structures
 * and more like this, folding down to icons when the pane is narrow.
 */
@Composable
internal fun SelectionBar(
    controller: ReaderController,
    selection: ReaderController.ActiveSelection,
    modifier: Modifier = Modifier,
    onSendToClient: () -> Unit,
) {
    // The passage feeds copy-with-citation. When it is null, onCopyWithCitation below is null too.
    val passage = controller.copyablePassage
    // The overflow holds the similar-passage entries first, then the send-to-themes entry, which
    // calls onSendToClient.
    val more = similarOverflow { controller.askSimilarToSelection() } +
        BarOverflowAction(stringResource(R.string.themes_send), Icons.Outlined.Lightbulb, onSendToClient)
    BarSurface(modifier.widthIn(max = 640.dp)) {
        // The content receives a layout from BarLayout.CHOICES and a probe. layout.preview decides
        // whether the two-line preview of the selected text appears. layout.style goes to every
        // button, so they fold together.
        FirstThatFits(BarLayout.CHOICES) { layout, probe ->
            Column {
                if (layout.preview) {
                    Text(
                        selection.text,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only the leading button is marked first.
                    BarActionButton(Icons.Outlined.Highlight, stringResource(R.string.reader_highlight), layout.style, first = true) {
                        controller.highlightSelection()
                    }
                    BarActionButton(Icons.Outlined.FormatUnderlined, stringResource(R.string.reader_underline), layout.style) {
                        controller.underlineSelection()
                    }
                    CopyActions(
                        text = selection.text,
                        citation = controller.copyableCitation,
                        probe = probe,
                        layout = layout,
                        onCopied = { controller.noteCopiedPlain() },
                        onCopiedWithPage = { controller.noteCopiedWithPage(Analytics.Surface.PDF) },
                        onCopyWithCitation = passage?.let { { controller.copyWithCitation(it, Analytics.Surface.PDF) } },
                        more = more,
                        moreAfter = {
                            TranslateButton(controller, layout.style)
                            StructureButton(controller, selection.text, layout.style)
                        },
                        writingFirst = barWritingFirst(),
                    )
                }
            }
        }
    }
}

/**
 * The bar over a selected annotation: its colour, edit, delete, copy and send, the conflict it
 * is in, and the rotate buttons of a free text.
 */
@Composable
internal fun SelectedAnnotationBar(
    controller: ReaderController,
    modifier: Modifier = Modifier,
    onSendToClient: () -> Unit,
) {
    // Nothing is drawn unless a highlight is selected. The id is also used to look up its colour
    // below.
    val id = controller.selectedHighlightId ?: return
    val passage = controller.copyablePassage
    val more = buildList {
        // The similar-passage entries are added only when the controller allows them for the
        // selected annotation. The send entry is added in every case.
        if (controller.canAskSimilarToAnnotation) addAll(similarOverflow { controller.askSimilarToSelectedAnnotation() })
        add(BarOverflowAction(stringResource(R.string.themes_send), Icons.Outlined.Lightbulb, onSendToClient))
    }
    BarSurface(modifier.widthIn(max = 640.dp)) {
        // The conflict kind string picks the message: "remoteDeleted", "duplicate", and any other
        // value reads as an edit conflict. The two buttons resolve it by keeping the local or the
        // remote copy.
        controller.selectedHighlightConflict?.let { kind ->
            Text(
                stringResource(
                    when (kind) {
                        "remoteDeleted" -> R.string.reader_conflict_remote_deleted
                        "duplicate" -> R.string.reader_conflict_duplicate
                        else -> R.string.reader_conflict_edited
                    },
                ),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(bottom = 6.dp),
            )
            Row {
                TextButton(onClick = { controller.resolveSelectedConflict(keepLocal = true) }) {
                    Text(stringResource(R.string.conflict_local))
                }
                TextButton(onClick = { controller.resolveSelectedConflict(keepLocal = false) }) {
                    Text(stringResource(R.string.conflict_remote))
                }
            }
        }
        // The colour comes from the annotation row with the same id, and closestIndex maps it onto
        // a palette dot. If no row matches, or it has no colour, ColorDots receives null.
        val color = controller.annotationRows.firstOrNull { it.id == id }?.colorArgb
        ColorDots(color?.let(ReaderPalette::closestIndex)) { controller.setSelectedAnnotationColor(it) }
        FirstThatFits(BarLayout.CHOICES, Modifier.padding(top = 8.dp)) { layout, probe ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                BarActionButton(Icons.Outlined.Edit, stringResource(R.string.reader_edit), layout.style, first = true) {
                    controller.beginEditSelectedNote()
                }
                BarActionButton(Icons.Outlined.Delete, stringResource(R.string.reader_delete), layout.style) {
                    controller.deleteSelectedHighlight()
                }
                CopyActions(
                    text = controller.selectedHighlightText,
                    citation = controller.copyableCitation,
                    probe = probe,
                    layout = layout,
                    onCopied = { controller.noteCopiedPlain() },
                    onCopiedWithPage = { controller.noteCopiedWithPage(Analytics.Surface.PDF) },
                    onCopyWithCitation = passage?.let { { controller.copyWithCitation(it, Analytics.Surface.PDF) } },
                    more = more,
                    moreAfter = { StructureButton(controller, controller.selectedHighlightText, layout.style) },
                    writingFirst = barWritingFirst(),
                )
                // The rotate buttons sit in the same folding row, after the copy cluster.
                FreeTextRotateButtons(controller)
            }
        }
    }
}

/**
 * The pill of a one-shot tool: what to do next (select text, drag an area, tap a place) and a
 * button that disarms it. The highlight pen has its own pill with its capture's outcome.
 */
@Composable
internal fun ArmedToolPill(controller: ReaderController, modifier: Modifier = Modifier) {
    // The marker is handled before the hint lookup, because its pill shows the capture's outcome
    // rather than a fixed hint.
    val tool = controller.armedTool ?: return
    if (tool == ArmedTool.Marker) {
        HighlightPenBar(controller, modifier)
        return
    }
    // The hint depends on the tool's details. A MarkupHint of kind "underline" gets the underline
    // hint and any other kind gets the highlight hint. An Area with image set asks for an image
    // drag. A Place of kind FREE_TEXT asks for a free-text spot, and any other Place asks for a
    // sticky note.
    val text = when (tool) {
        is ArmedTool.MarkupHint ->
            if (tool.kind == "underline") R.string.reader_hint_underline else R.string.reader_hint_highlight
        is ArmedTool.Area -> if (tool.image) R.string.reader_drag_image else R.string.reader_drag_area
        is ArmedTool.Place ->
            if (tool.kind == ArmedTool.PlaceKind.FREE_TEXT) R.string.reader_free_text_place else R.string.reader_place_sticky
        // Pen and eraser show the ink bar instead.
        else -> return
    }
    ChromePill(modifier, text = { Text(stringResource(text), style = MaterialTheme.typography.labelLarge) }) {
        TextButton(onClick = { controller.disarm() }, content = ComposableSingletonsReaderBars.exitButtonContent)
    }
}

/** The ink bar while the pen or the eraser is armed: pen, eraser, colour, and leaving ink. */
@Composable
internal fun InkBar(controller: ReaderController, modifier: Modifier = Modifier) {
    // Whether the colour dialog is open lives here. The dialog's dismiss callback sets it back to
    // false.
    var palette by remember { mutableStateOf(false) }
    ChromePill(modifier, text = { Text(stringResource(R.string.reader_ink_on), style = MaterialTheme.typography.labelLarge) }) {
        // Each chip shows its mode as selected and arms its own tool when tapped, so pen and
        // eraser switch without leaving ink.
        FilterChip(
            selected = controller.penMode,
            onClick = { controller.arm(ArmedTool.Pen) },
            label = { Text(stringResource(R.string.reader_pen)) },
            leadingIcon = { androidx.compose.material3.Icon(Icons.Outlined.Draw, null) },
        )
        FilterChip(
            selected = controller.eraserMode,
            onClick = { controller.arm(ArmedTool.Eraser) },
            label = { Text(stringResource(R.string.reader_eraser)) },
            leadingIcon = { androidx.compose.material3.Icon(Icons.Outlined.AutoFixNormal, null) },
        )
        IconButton(onClick = { palette = true }) {
            androidx.compose.material3.Icon(Icons.Outlined.FormatColorText, stringResource(R.string.reader_tool_color))
        }
        TextButton(onClick = { controller.disarm() }, content = ComposableSingletonsReaderBars.exitButtonContent)
    }
    // The dialog is composed beside the pill rather than inside it, and only while the flag is
    // set.
    if (palette) InkPaletteDialog(controller) { palette = false }
}

/**
 * The footer under the page: the notice line or the paper's counts and sync state, above the
 * seek bar with its marks.
 */
@Composable
internal fun StatusFooter(controller: ReaderController, modifier: Modifier = Modifier, seekSliderWidth: Dp) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        ReaderNotice(controller)
        // The seek bar gets the controller's page index, and the index it reports goes to goToPage
        // unchanged.
        PageSeekBar(
            pageCount = controller.pageCount,
            currentPage = controller.pageIndex,
            marks = controller.pageMarks,
            onSeek = { controller.goToPage(it) },
            modifier = Modifier.width(seekSliderWidth),
        )
    }
}

/**
 * The reader's status line: a notice while one shows, else OCR progress and the counts of
 * annotations, handwriting, pending and conflicted marks with the sync state.
 */
@Composable
internal fun ReaderNotice(controller: ReaderController) {
    val notice = controller.notice
    // A non-empty notice takes over the whole line, including the recognition chip.
    if (notice.isNotEmpty()) {
        FooterChip(notice)
        return
    }
    RecognitionStatusChip(controller)
    // The parts keep a fixed order, and counts of zero are left out. For example, 4 annotations, 2
    // conflicts and a running sync give "<annotations> 4 · <conflicts> 2 · <syncing>".
    val sync = controller.sync.status
    val parts = buildList {
        if (controller.annotationCount > 0) add("${stringResource(R.string.reader_status_annotations)} ${controller.annotationCount}")
        if (controller.inkedPageCount > 0) add("${stringResource(R.string.reader_status_inked)} ${controller.inkedPageCount}")
        // Only a paper that syncs has marks waiting for it.
        if (controller.canSync && controller.pendingSyncCount > 0) add("${stringResource(R.string.reader_status_pending)} ${controller.pendingSyncCount}")
        if (controller.conflictCount > 0) add("${stringResource(R.string.reader_status_conflicts)} ${controller.conflictCount}")
        // A running sync wins over a failed one. A failure shows its own detail when it has one,
        // and a null sync status adds nothing.
        when {
            sync?.running == true -> add(stringResource(R.string.reader_syncing))
            sync?.failed == true -> add(sync.detail ?: stringResource(R.string.reader_sync_failed))
        }
    }
    // With no parts, the footer shows only the recognition chip.
    if (parts.isNotEmpty()) FooterChip(parts.joinToString(" · "))
}

/** A figure export's progress or outcome, while there is one to show. */
@Composable
internal fun FigureExportStatusChip(export: ReaderFigureExport) {
    // No chip is drawn without a status. A failed status tints its text with the error colour.
    val status = export.status ?: return
    FooterChip(status.text, error = status.failed)
}

/** One short line on the footer's chip. */
@Composable
private fun FooterChip(text: String, error: Boolean = false) {
    // The chip is capped at 520dp wide, and longer text is cut to two lines with an ellipsis.
    StatusChip(Modifier.padding(bottom = 4.dp).widthIn(max = 520.dp)) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelSmall,
            color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
