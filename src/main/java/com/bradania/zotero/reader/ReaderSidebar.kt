/*
 * Renders the reader's side panel in Compose: a segmented tab strip bound to controller.sidebarTab
 * decides which of four lists fills the rest of the column. Every list reads its data from
 * ReaderController or its structure holder on each recomposition, and clicks go back through
 * controller methods such as jumpToPage and selectSidebarTab, so the panel keeps almost no
 * selection state of its own. The outline and figures tabs start their loads with LaunchedEffect
 * when they are composed. They treat a null collection as still loading and an empty one as loaded
 * with nothing to show. Annotation history is refreshed on the controller only when the user
 * switches into it.
 */
package com.bradania.zotero.reader

import android.graphics.Bitmap
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.Grid4x4
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Toc
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.ui.LoadingRow

/**
 * Side panel of the reader: a segmented tab strip (thumbnails,
 * annotations, outline, figures) over the selected list.
 *
 * [onClose] non-null adds a close button to the tab row.
 */
@Composable
fun ReaderSidebar(
    controller: ReaderController,
    modifier: Modifier = Modifier,
    width: Dp = 300.dp,
    /** When non-null, a close button is shown beside the tabs. */
    onClose: (() -> Unit)? = null,
) {
    // The caller's modifier is applied before the fixed width and full height, so the panel always
    // fills the height its parent allows at the given width.
    Surface(
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        tonalElevation = 1.dp,
        modifier = modifier
            .width(width)
            .fillMaxHeight(),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Tab strip: icon-only segments; the labels serve as content
            // descriptions. The close button shares the row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 10.dp, top = 8.dp,
                        end = if (onClose != null) 4.dp else 10.dp,
                        bottom = 8.dp,
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) makes the Row measure the unweighted close button first and give the
                // segments only the width that is left, so the button is never squeezed out.
                SingleChoiceSegmentedButtonRow(modifier = Modifier.weight(1f)) {
                    // List order sets segment order, and its size feeds itemShape below, so adding
                    // a tab here also reshapes the end segments.
                    val tabs = listOf(
                        Triple(ReaderController.SidebarTab.THUMBNAILS, Icons.Outlined.Grid4x4,
                            R.string.sidebar_thumbnails),
                        Triple(ReaderController.SidebarTab.ANNOTATIONS, Icons.AutoMirrored.Outlined.FormatListBulleted,
                            R.string.sidebar_annotations),
                        Triple(ReaderController.SidebarTab.OUTLINE, Icons.Outlined.Toc,
                            R.string.sidebar_outline),
                        Triple(ReaderController.SidebarTab.FIGURES, Icons.Outlined.Image,
                            R.string.sidebar_figures),
                    )
                    // itemShape(index, tabs.size) rounds only the outer corners: index 0 of 4 gets
                    // the left end, index 3 the right end, and indexes 1 and 2 stay square. The
                    // empty icon slot keeps the default selected checkmark from replacing the tab
                    // icon. A segment shows as selected only once the controller's sidebarTab
                    // actually changes.
                    tabs.forEachIndexed { index, (tab, icon, label) ->
                        SegmentedButton(
                            selected = controller.sidebarTab == tab,
                            onClick = { controller.selectSidebarTab(tab) },
                            shape = SegmentedButtonDefaults.itemShape(index, tabs.size),
                            icon = {},
                            label = {
                                Icon(
                                    icon,
                                    contentDescription = stringResource(label),
                                    modifier = Modifier.size(18.dp),
                                )
                            },
                        )
                    }
                }
                // The close button exists only when a callback was passed, which matches the
                // narrower end padding chosen above.
                if (onClose != null) {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.action_close))
                    }
                }
            }
            // The body is swapped wholesale, so leaving a tab disposes its composables and their
            // remembered state. For example, AnnotationList's history toggle is back to false on
            // return, and the LaunchedEffect loads in OutlineList and FiguresList run again on
            // each visit.
            when (controller.sidebarTab) {
                ReaderController.SidebarTab.THUMBNAILS -> ThumbnailList(controller)
                ReaderController.SidebarTab.ANNOTATIONS -> AnnotationList(controller)
                ReaderController.SidebarTab.OUTLINE -> OutlineList(controller)
                ReaderController.SidebarTab.FIGURES -> FiguresList(controller)
            }
        }
    }
}

/**
 * Page thumbnails, headed by a row of bookmarked pages when any exist.
 */
@Composable
private fun ThumbnailList(controller: ReaderController) {
    // The LazyColumn holds one optional bookmark header followed by one item per page, all inside
    // 12dp of padding.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
    ) {
        // The header is a single lazy item, so it scrolls away with the thumbnails. It is skipped
        // entirely when there are no bookmarks.
        if (controller.bookmarks.isNotEmpty()) {
            item {
                // horizontalScroll lets a long run of bookmark links extend past the panel width
                // instead of wrapping or clipping.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Outlined.Bookmark,
                        contentDescription = stringResource(R.string.sidebar_bookmarks),
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.secondary,
                    )
                    // sorted() orders the links ascending however the bookmarks are stored. Page
                    // values are zero-based: bookmark 0 is labelled as page 1 and jumps to index
                    // 0.
                    controller.bookmarks.sorted().forEach { page ->
                        Text(
                            stringResource(R.string.sidebar_page_n, page + 1),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier
                                .padding(start = 8.dp)
                                .clickable { controller.jumpToPage(page) },
                        )
                    }
                }
            }
        }
        // There is one item per page with a zero-based index. Items have no explicit key, so each
        // slot is identified by its position.
        items(controller.pageCount) { index ->
            val bitmap = remember(index) { mutableStateOf<Bitmap?>(null) }
            // The effect is cancelled when the item scrolls out of composition and starts again
            // when it comes back, because its remembered bitmap was dropped too.
            LaunchedEffect(index) {
                loadThumbnail(controller, index, bitmap)
            }
            // The current page gets a 3dp primary border and a primary-coloured number. Every
            // other page gets a 1dp outline and a muted number.
            val current = index == controller.sidebarCurrentPageIndex
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp)
                    .clickable { controller.jumpToPage(index) },
            ) {
                // The box's height is its width divided by 0.773, so the frame has its final size
                // before the bitmap arrives. For example, 276dp of width (300dp minus 24dp
                // padding) gives about 357dp of height.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(0.773f)
                        .border(
                            width = if (current) 3.dp else 1.dp,
                            color = if (current) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outlineVariant,
                            shape = RoundedCornerShape(6.dp),
                        ),
                ) {
                    val rendered = bitmap.value
                    if (rendered != null) {
                        // The fully qualified name avoids the clash with the imported
                        // Icons.Outlined.Image. The description is null because the page number is
                        // shown below the image.
                        androidx.compose.foundation.Image(
                            bitmap = rendered.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(2.dp),
                        )
                    } else {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp))
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This uses the same zero-based page values as the bookmark header, so a
                    // marked page shows the small icon beside its number.
                    if (controller.bookmarks.contains(index)) {
                        Icon(
                            Icons.Outlined.Bookmark,
                            contentDescription = null,
                            modifier = Modifier
                                .size(12.dp)
                                .padding(end = 2.dp),
                            tint = MaterialTheme.colorScheme.secondary,
                        )
                    }
                    // The label is one-based: index 0 displays as "1".
                    Text(
                        text = "${index + 1}",
                        style = MaterialTheme.typography.labelSmall,
                        color = if (current) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        }
    }
}

/**
 * showHistory is local to this composable and switches between the annotation rows and the history
 * list. It resets whenever the tab is left.
 */
@Composable
private fun AnnotationList(controller: ReaderController) {
    var showHistory by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(Modifier.weight(1f))
            // The controller is refreshed only when switching into history, so each visit asks for
            // fresh entries before HistoryList reads annotationHistory. Switching back triggers no
            // call.
            TextButton(onClick = {
                showHistory = !showHistory
                if (showHistory) controller.refreshAnnotationHistory()
            }) {
                // The icon has no description because the text beside it carries the meaning.
                Icon(Icons.Outlined.History, null, modifier = Modifier.size(16.dp))
                Text(
                    stringResource(
                        if (showHistory) R.string.sidebar_history_back
                        else R.string.sidebar_history,
                    ),
                    modifier = Modifier.padding(start = 6.dp),
                )
            }
        }
        // Exactly one of the two lists fills the space under the toggle row.
        if (showHistory) HistoryList(controller) else AnnotationRows(controller)
    }
}

/**
 * Document outline, loaded on first show.
 */
@Composable
private fun OutlineList(controller: ReaderController) {
    // Keyed on Unit, so the load call runs once each time this tab enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        controller.structure.loadOutlineIfNeeded()
    }
    // A null value means the outline is still loading, an empty list shows the none message, and
    // anything else is listed.
    val entries = controller.structure.outlineEntries
    when {
        entries == null -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            LoadingRow(stringResource(R.string.sidebar_outline_loading))
        }
        // The empty message appears only after loading has finished with no entries, unlike the
        // null case above.
        entries.isEmpty() -> EmptyMessage(stringResource(R.string.sidebar_outline_none))
        else -> Column(modifier = Modifier.fillMaxSize()) {
            // Notes that the outline entries are estimated.
            if (controller.structure.outlineEstimated) {
                // This note sits above the list and is not part of it, so it stays in place while
                // the entries scroll.
                Text(
                    stringResource(R.string.sidebar_outline_estimated),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                )
            }
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // The index is unused and rows have no key. Every entry whose pageIndex equals the
                // current page is highlighted, so several headings on one page all light up
                // together.
                itemsIndexed(entries) { _, entry ->
                    OutlineRow(
                        entry = entry,
                        current = controller.sidebarCurrentPageIndex == entry.pageIndex,
                        onClick = { controller.jumpToPage(entry.pageIndex) },
                    )
                }
            }
        }
    }
}

/**
 * Figures tab: the figure entries followed by the document's structures,
 * once both are loaded.
 */
@Composable
private fun FiguresList(controller: ReaderController) {
    // Both loads start when the tab is shown.
    LaunchedEffect(Unit) {
        // Both calls run in one coroutine, so the structures call is made only after the figures
        // call returns.
        controller.structure.loadFiguresIfNeeded()
        controller.structure.loadStructuresIfNeeded()
    }
    val figures = controller.structure.figureEntries
    val structures = controller.structure.structureRows
    // This is true only when structures is non-null and has at least one row. Both null and empty
    // count as false.
    val hasStructures = structures?.isNotEmpty() == true
    // Keyed on hasStructures, so noteStructureListShown fires when rows first become available
    // during a visit. It fires again if they vanish and reappear.
    LaunchedEffect(hasStructures) {
        if (hasStructures) controller.structure.noteStructureListShown()
    }
    when {
        // Figures still loading.
        figures == null -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // The first branch wins while figures is null, whatever the state of structures.
            LoadingRow(stringResource(R.string.sidebar_figures_loading))
        }
        // Figures wait on text recognition.
        figures.isEmpty() && controller.structure.figuresAwaitRecognition ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // This branch is reached only when no figures were found and the structure holder
                // reports that figures wait on text recognition.
                LoadingRow(stringResource(R.string.reader_figures_ocr_pending))
            }
        // Figures pass is done but we are still waiting on structures.
        figures.isEmpty() && structures == null -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // With no figures and structures still null, the panel keeps showing loading rather
            // than the none message.
            LoadingRow(stringResource(R.string.sidebar_figures_loading))
        }
        // With no figures and structures loaded but empty, the panel shows the none message. With
        // no figures and two structure rows, the else branch lists only the structures section.
        figures.isEmpty() && !hasStructures -> EmptyMessage(
            stringResource(R.string.sidebar_figures_none)
        )
        else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Keys come from figure ids, so ids must be unique within the list, since LazyColumn
            // rejects duplicate keys. FiguresListItem yields a function that is then called with
            // the item scope and the index.
            items(figures.size, key = { figures[it].id }) { index ->
                FiguresListItem(figures, controller)(this, index)
            }
            // If figures exist but structures are still null, only figures are listed, and the
            // section appears once structures load.
            if (hasStructures) {
                // The !! holds because hasStructures is true only when structures is non-null. The
                // compiler cannot smart-cast through the separate val.
                structuresSection(controller, structures!!)
            }
        }
    }
}

/** The structures group of the Figures tab, with a footer when the
 *  structure lookup failed. */
private fun LazyListScope.structuresSection(
    controller: ReaderController,
    items: List<StructureRow>,
) {
    // The fixed keys and the "structure:" prefix keep the header, rows and footer apart in the
    // shared LazyColumn. Row keys must still be unique among the structures.
    item(key = "structures-header") {
        Text(
            stringResource(R.string.reader_structures_header),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
    items(items, key = { "structure:" + it.key }) { row ->
        val opener = rememberStructureOpener(controller)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = StructureOpenAction(opener, row))
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Outlined.ViewInAr,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Column(
                modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1f),
            ) {
                Text(
                    text = row.id,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                )
                Text(
                    text = row.subtitle,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            // The right-hand label shows the DOI text when fromDoi is set, otherwise the page if
            // page is non-null, and otherwise nothing.
            val source = if (row.fromDoi) {
                stringResource(R.string.reader_structures_from_doi)
            } else {
                row.page?.let { stringResource(R.string.sidebar_page_n, it) }
            }
            // When there is no source, the label is omitted, and the title column takes the full
            // width through its weight.
            if (source != null) {
                Text(
                    text = source,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.End,
                    maxLines = 2,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .widthIn(max = 120.dp),
                )
            }
        }
    }
    // The failure footer is appended after the rows. Because this section is composed only when
    // hasStructures is true, the notice appears only alongside at least one structure row.
    if (controller.structure.structureLookupFailed) {
        item(key = "structures-failed") {
            Text(
                stringResource(R.string.reader_structures_failed),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
    }
}

/**
 * Shared row for outline entries. Indentation is 14 + depth × 16 dp: depth 0 starts at 14dp and
 * depth 2 at 46dp. The current entry's title is tinted primary.
 */
@Composable
internal fun OutlineRow(
    entry: OpenPdfDocument.OutlineEntry,
    current: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(
                start = (14 + entry.depth * 16).dp,
                end = 14.dp, top = 8.dp, bottom = 8.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes 85% of the width left after padding, at most two lines. The page number
        // fills the rest and is right-aligned.
        Text(
            text = entry.title,
            style = MaterialTheme.typography.bodySmall,
            color = if (current) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurface,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            modifier = Modifier.fillMaxWidth(0.85f),
        )
        // pageIndex is zero-based and displayed one-based, matching the thumbnail labels.
        Text(
            text = "${entry.pageIndex + 1}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Reads the controller's annotationHistory as it is. Refreshing is left to the toggle in
 * AnnotationList.
 */
@Composable
private fun HistoryList(controller: ReaderController) {
    val entries = controller.annotationHistory
    // An empty history shows a centred message and returns early, so no LazyColumn is built.
    if (entries.isEmpty()) {
        EmptyMessage(stringResource(R.string.history_empty))
        return
    }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Rows are keyed by entry id, so ids must be unique. HistoryListItem yields a function
        // that is called with the item scope and the index.
        items(entries.size, key = { entries[it].id }) { index ->
            HistoryListItem(entries, controller)(this, index)
        }
    }
}

/**
 * Maps a history action string to its display label. Any unrecognised value, such as "merged",
 * falls back to the same label as "updated" instead of failing.
 */
@Composable
internal fun historyActionLabel(action: String): String = stringResource(
    when (action) {
        "created" -> R.string.history_action_created
        "updated" -> R.string.history_action_updated
        "deleted" -> R.string.history_action_deleted
        "undid" -> R.string.history_action_undid
        "redid" -> R.string.history_action_redid
        "syncedFromRemote" -> R.string.history_action_synced
        "conflictKeptLocal" -> R.string.history_action_conflict_local
        "conflictKeptRemote" -> R.string.history_action_conflict_remote
        "restored" -> R.string.history_action_restored
        else -> R.string.history_action_updated
    }
)

/**
 * Centres a muted line of text in all the available space. The outline, figures and history views
 * use it for their loaded-but-empty states.
 */
@Composable
private fun EmptyMessage(text: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

private const val THUMB_WIDTH_PX = 540

private const val FIGURE_THUMB_WIDTH_PX = 900
