/*
 * Builds the Compose rows and menus of the library list: a document row, its metadata line and
 * long-press menu, a row for trashed items, the bottom bar shown while selecting, and a swipe
 * wrapper for rows. The row composables read their state from LibraryModel and its organize and
 * transfer parts, such as selected ids, read and star flags, cached document ids, the current view
 * and folder. They also read progress from ReadingStateStore. Every action is handed back to those
 * parts or to caller callbacks. The composables keep no data of their own apart from remembered
 * flags that say whether a menu is open.
 */
package com.bradania.zotero.library

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.CheckCircle as OutlinedCheckCircle
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Deselect
import androidx.compose.material.icons.outlined.Drafts
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.MarkEmailUnread
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.RestoreFromTrash
import androidx.compose.material.icons.outlined.SelectAll
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Summarize
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue.EndToStart
import androidx.compose.material3.SwipeToDismissBoxValue.Settled
import androidx.compose.material3.SwipeToDismissBoxValue.StartToEnd
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R
import com.bradania.zotero.ai.rememberPaperCardEntry
import com.bradania.zotero.ai.rememberPaperCardSource
import com.bradania.zotero.cite.CitationCopy
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.HorizontalDivider
import com.bradania.zotero.zotero.ZoteroClient

/** Library document row: tap opens, long-press opens the context menu. */
@Composable
fun LibraryDocumentRow(
    doc: ZoteroClient.RemoteDocument,
    model: LibraryModel,
    onOpen: () -> Unit,
    onOpenRight: (() -> Unit)? = null,
    onOpenOther: ((ZoteroClient.RemoteDocument) -> Unit)? = null,
    onLocate: ((ZoteroClient.RemoteDocument) -> Unit)? = null
) {
    // Local menu flag: a long press sets it, and the context menu's onDismiss clears it. It is
    // remembered per row, so only one row's menu reacts.
    var menuOpen by remember { mutableStateOf(false) }
    val selected = doc.id in model.selectedIds
    val read = model.isRead(doc.id)
    val starred = model.isStarred(doc)
    // A read document never counts as in progress, even when ReadingStateStore still holds
    // progress for it. Read wins over in-progress in the dot colour and in the status text.
    val inProgress = !read && ReadingStateStore.hasProgress(doc.id)
    Box {
        // A tap always goes to onOpen, even in selection mode, so the caller decides what a tap
        // means while selecting. A long press opens the menu and reports the row-menu hint as
        // used.
        Row(
            modifier = Modifier.fillMaxWidth()
                .combinedClickable(
                    onClick = { onOpen() },
                    onLongClick = {
                        menuOpen = true
                        HintCenter.featureUsed(HintId.LIBRARY_ROW_MENU)
                    }
                )
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In selection mode a check circle takes the place of the star button, so a document
            // can't be starred while selecting.
            if (model.selectionMode) {
                Icon(
                    if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                    null,
                    tint = if (selected) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(end = 10.dp)
                )
            } else {
                // Star toggle; a dimmed outline while unset.
                IconButton(
                    onClick = { model.organize.toggleStar(doc) },
                    modifier = Modifier.size(32.dp)
                ) {
                    // This is the only icon in the row with a content description, because it is
                    // the only one that acts on its own when pressed.
                    Icon(
                        if (starred) Icons.Filled.Star else Icons.Outlined.StarBorder,
                        stringResource(R.string.library_star_toggle),
                        tint = if (starred) MaterialTheme.colorScheme.secondary
                        else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f)
                    )
                }
                Spacer(Modifier.width(6.dp))
            }
            // The document icon is wrapped in a Box so the unread dot can sit on its top-end
            // corner.
            Box {
                Icon(
                    Icons.Outlined.Description, null, modifier = Modifier.size(28.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                // Unread dot, in the secondary color while reading is in progress.
                if (!read) {
                    // The dot is 8 dp and is nudged 3 dp right and 2 dp up, so it hangs just past
                    // the icon's corner instead of covering it.
                    Box(
                        Modifier.align(Alignment.TopEnd).offset(3.dp, (-2).dp).size(8.dp)
                            .clip(CircleShape)
                            .background(
                                if (inProgress) MaterialTheme.colorScheme.secondary
                                else MaterialTheme.colorScheme.primary
                            )
                    )
                }
            }
            // width(0.dp) with weight(1f) gives the title column all the width left over after the
            // icons. A long title then wraps within two lines and does not push the chevron off
            // the row.
            Column(Modifier.padding(start = 12.dp).width(0.dp).weight(1f)) {
                // Read titles are drawn in a muted colour at normal weight, and unread titles in
                // full colour at semi-bold. This matches the unread dot above.
                Text(
                    doc.title, style = MaterialTheme.typography.bodyLarge,
                    color = if (read) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.onSurface,
                    fontWeight = if (read) FontWeight.Normal else FontWeight.SemiBold,
                    maxLines = 2
                )
                // inProgress is passed down instead of being computed again, so the metadata line
                // and the dot agree on it.
                DocumentMetaLine(doc, model, inProgress)
            }
            // The chevron is hidden while selecting, matching the star button, which is also
            // hidden then.
            if (!model.selectionMode) {
                Icon(
                    Icons.Outlined.ChevronRight, null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                    modifier = Modifier.size(18.dp)
                )
            }
        }
        // The menu sits in the same Box as the row, so the DropdownMenu is anchored to this row.
        // Its dismiss lambda is the only place that closes it.
        DocumentContextMenu(doc, model, menuOpen, onOpenRight, onOpenOther, onLocate) {
            menuOpen = false
        }
    }
}

/**
 * Example: a document that is not cached and whose PDF is missing from storage gives true. If the
 * same document is cached locally, the badge is hidden, because the local copy can still be
 * opened.
 */
fun showsNotSyncedBadge(doc: ZoteroClient.RemoteDocument, cached: Boolean): Boolean =
    !cached && doc.isPdfMissingFromStorage

/**
 * This delegates entirely to WebDavLibraryNotice, so the row and that notice use the same rule.
 */
fun showsOnWebDavBadge(doc: ZoteroClient.RemoteDocument, cached: Boolean, webDavReady: Boolean): Boolean =
    WebDavLibraryNotice.rowSaysOnWebDav(doc, cached, webDavReady)

/**
 * Metadata line under a document title: authors, year, citation count and
 * storage badges, followed by the reading status.
 */
@Composable
fun DocumentMetaLine(
    doc: ZoteroClient.RemoteDocument,
    model: LibraryModel,
    inProgress: Boolean
) {
    // Items go left to right, and each group ends with a Dot separator. The reading status always
    // comes last and has no separator after it.
    Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        val small = MaterialTheme.typography.bodySmall
        val sub = MaterialTheme.colorScheme.onSurfaceVariant

        // Example: authors "Smith, J.; Doe, A.; Lee, K." split on "; " and cut before each comma
        // give "Smith, Doe". An empty or all-blank author string adds nothing, so the label is
        // skipped rather than shown blank.
        val bits = buildList {
            // Compact author label: the first two surnames.
            doc.authors.split("; ").map { it.substringBefore(",").trim() }
                .filter { it.isNotBlank() }.take(2).joinToString(", ")
                .takeIf(String::isNotBlank)?.let(::add)
            doc.year?.let { add(it.toString()) }
            // The citation count is shown only when it is non-null. A count of zero is still
            // shown.
            doc.citationCount?.let { add(stringResource(R.string.library_badge_citations, it)) }
        }
        // With no authors, year or count, the block and its Dot are left out, so the line never
        // starts with a separator.
        if (bits.isNotEmpty()) {
            // weight(1f, fill = false) lets this text shrink and clip to one line when space is
            // short, which keeps the badges and status visible. When the text is short it takes no
            // extra width.
            Text(
                bits.joinToString(" · "), style = small, color = sub,
                modifier = Modifier.weight(1f, fill = false), maxLines = 1
            )
            Dot()
        }
        // A PDF missing from storage and not cached locally.
        if (showsNotSyncedBadge(doc, doc.id in model.transfer.cachedDocIds)) {
            Text(
                stringResource(R.string.library_badge_not_in_storage),
                style = small, color = MaterialTheme.colorScheme.error, maxLines = 1
            )
            Dot()
        }
        // The cached flag is looked up here just as for the badge above. Both badge rules get the
        // same cached state on each composition.
        if (showsOnWebDavBadge(
                doc,
                doc.id in model.transfer.cachedDocIds,
                model.webDavReady
            )
        ) {
            Icon(
                Icons.Outlined.CloudSync, null, tint = sub,
                modifier = Modifier.size(12.dp).padding(end = 2.dp)
            )
            Text(
                stringResource(R.string.library_badge_on_webdav),
                style = small, color = sub, maxLines = 1
            )
            Dot()
        }
        // A cached document gets the offline badge in a fixed colour, not a theme colour, for both
        // the icon and the text.
        if (doc.id in model.transfer.cachedDocIds) {
            // The icon is 12 dp and its padding falls inside that size, so the label sits close
            // beside it.
            Icon(
                Icons.Outlined.OutlinedCheckCircle, null, modifier = Modifier.size(12.dp)
                    .padding(end = 2.dp), tint = Color(0xFF3E8E4E)
            )
            Text(
                stringResource(R.string.library_badge_offline), style = small,
                color = Color(0xFF3E8E4E), maxLines = 1
            )
            Dot()
        }
        // Reading status: read, progress, or unread.
        val fraction = ReadingStateStore.progressFraction(doc.id)
        // Only one status is shown: read, then in progress, then unread, in that order of
        // priority. fraction above is used only in the in-progress branch.
        if (model.isRead(doc.id)) {
            Text(stringResource(R.string.library_status_read), style = small, color = sub, maxLines = 1)
        } else if (inProgress) {
            // The percentage is cut down, not rounded: a fraction of 0.456 shows "45 %". With no
            // fraction stored, the in-progress text is shown instead and no bar is drawn.
            Text(
                fraction?.let { "${(it * 100).toInt()} %" }
                    ?: stringResource(R.string.library_view_in_progress),
                style = small, color = MaterialTheme.colorScheme.secondary, maxLines = 1
            )
            // The 30 × 3 dp bar is drawn only when a fraction exists. The progress lambda reads
            // the same value as the percentage.
            if (fraction != null) {
                // Mini progress bar next to the percentage.
                LinearProgressIndicator(
                    progress = { fraction },
                    modifier = Modifier.padding(start = 5.dp).width(30.dp).height(3.dp),
                    color = MaterialTheme.colorScheme.secondary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
            }
        } else {
            Text(
                stringResource(R.string.library_filter_unread), style = small,
                color = MaterialTheme.colorScheme.primary, maxLines = 1
            )
        }
    }
}

/**
 * A shared separator with the same style as the metadata text, so the separators match the text
 * they divide.
 */
@Composable
fun Dot() =
    Text(
        " · ", style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )

/** Long-press context menu of a library row. */
@Composable
fun DocumentContextMenu(
    doc: ZoteroClient.RemoteDocument,
    model: LibraryModel,
    open: Boolean,
    onOpenRight: (() -> Unit)? = null,
    onOpenOther: ((ZoteroClient.RemoteDocument) -> Unit)? = null,
    onLocate: ((ZoteroClient.RemoteDocument) -> Unit)? = null,
    onDismiss: () -> Unit
) {
    // Other-PDF choices, loaded whenever the menu opens.
    var pdfMenuShown by remember { mutableStateOf(false) }
    // The other-PDF choice exists only when the caller passes onOpenOther and PdfAttachmentChoice
    // says the document can have other PDFs. Otherwise pdfMenu is null, and both its menu item and
    // its dropdown are left out.
    val pdfMenu = onOpenOther
        ?.takeIf { PdfAttachmentChoice.canHaveOthers(doc) }
        ?.let { rememberRowPdfChoice(doc, model, it) }
    // Keyed on open, so the effect runs again each time the menu opens or closes, and it loads the
    // choices only on opening.
    LaunchedEffect(open) { if (open) pdfMenu?.load() }
    // Each item calls onDismiss after its action, so the menu closes whatever was chosen. Items
    // that open another surface call onDismiss first.
    DropdownMenu(expanded = open, onDismissRequest = onDismiss) {
        if (onOpenRight != null) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.library_menu_open_pdf)) },
                onClick = { onOpenRight(); onDismiss() },
                leadingIcon = { Icon(Icons.AutoMirrored.Outlined.MenuBook, null) }
            )
            HorizontalDivider()
        }
        // The item appears only once the choice reports itself as shown, which can change after
        // load().
        if (pdfMenu != null && pdfMenu.shown) {
            // The context menu is closed before pdfMenuShown is set. This hands off to the
            // separate PdfChoiceDropdown at the end of this function.
            PdfChoiceMenuItem(pdfMenu, onClick = { onDismiss(); pdfMenuShown = true })
            HorizontalDivider()
        }
        // Starts selection with this document. The trash item at the end of the menu also calls
        // startSelection(doc) before trashSelected(), so trashing goes through the same selection
        // path that the bottom bar uses.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.library_menu_select)) },
            onClick = { model.startSelection(doc); onDismiss() },
            leadingIcon = { Icon(Icons.Outlined.OutlinedCheckCircle, null) }
        )
        HorizontalDivider()
        // Hands over a one-item list to collectionPickerFor, the same field that the selection bar
        // fills with the whole selection.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.library_action_collection)) },
            onClick = { model.organize.collectionPickerFor = listOf(doc); onDismiss() },
            leadingIcon = { Icon(Icons.Outlined.Folder, null) }
        )
        // Removes the item from the selected collection only.
        if (model.selectedFolder != null) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.library_action_remove_from_collection)) },
                onClick = {
                    model.organize.removeFromCurrentCollection(listOf(doc)); onDismiss()
                },
                leadingIcon = { Icon(Icons.Outlined.RemoveCircleOutline, null) }
            )
        }
        // The flag is read when the menu is composed. A click sets the opposite of what the label
        // shows, so "mark read" on an unread item passes true.
        val read = model.isRead(doc.id)
        DropdownMenuItem(
            text = {
                Text(
                    stringResource(
                        if (read) R.string.library_mark_unread
                        else R.string.library_mark_read
                    )
                )
            },
            onClick = { model.organize.setRead(doc, !read); onDismiss() },
            leadingIcon = {
                Icon(
                    if (read) Icons.Outlined.MarkEmailUnread
                    else Icons.Outlined.Drafts,
                    null
                )
            }
        )
        // Citation copies to the clipboard.
        HorizontalDivider()
        DropdownMenuItem(
            text = { Text(stringResource(R.string.cite_copy_bibtex)) },
            onClick = { model.copyCitation(doc, CitationCopy.Kind.BIBTEX); onDismiss() },
            leadingIcon = { Icon(Icons.AutoMirrored.Outlined.LibraryBooks, null) }
        )
        DropdownMenuItem(
            text = { Text(stringResource(R.string.cite_copy_key)) },
            onClick = { model.copyCitation(doc, CitationCopy.Kind.KEY); onDismiss() },
            leadingIcon = { Icon(Icons.Outlined.Tag, null) }
        )
        // Paper card item, offered only when an entry is available.
        val paper = remember(doc.id) { model.paperCardPaper(doc) }
        // rememberPaperCardEntry returns a Boolean that decides whether the item is offered. The
        // paper is remembered per doc.id, so it is worked out again only when the row shows a
        // different document.
        if (rememberPaperCardEntry(
                paper,
                rememberPaperCardSource(paper)
            )
        ) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.paper_card_menu_item)) },
                onClick = { model.paperCardFor = paper; onDismiss() },
                leadingIcon = { Icon(Icons.Outlined.Summarize, null) }
            )
        }
        HorizontalDivider()
        // The linked PDF is looked up again whenever the document or the loaded PDF options
        // change, so a lookup made before load() finishes does not stay stale. The item is offered
        // only when the caller passes onLocate.
        if (onLocate != null) {
            // Linked PDF of this item, if any.
            val linked = remember(doc, pdfMenu?.options) { model.transfer.linkedPdfOf(doc) }
            if (linked != null) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.library_locate_linked)) },
                    onClick = { onDismiss(); onLocate(linked) },
                    leadingIcon = { Icon(Icons.Outlined.Link, contentDescription = null) }
                )
            }
        }
        // Removes only the local copy of the PDF.
        if (doc.id in model.transfer.cachedDocIds) {
            // Shown only for cached documents. It passes a one-item list to the same
            // removeLocalPdf call that the selection bar uses.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.library_action_remove_local)) },
                onClick = { model.transfer.removeLocalPdf(listOf(doc)); onDismiss() },
                leadingIcon = { Icon(Icons.Outlined.CloudOff, null) }
            )
        }
        // Moves the item to the trash.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.library_action_trash)) },
            onClick = { model.startSelection(doc); model.organize.trashSelected(); onDismiss() },
            leadingIcon = { Icon(Icons.Outlined.DeleteOutline, null) }
        )
    }
    // The PDF choice dropdown sits outside the context menu, so it stays composed and can open
    // after the context menu has been dismissed. Its own dismiss only resets pdfMenuShown.
    if (pdfMenu != null) {
        PdfChoiceDropdown(
            pdfMenu, pdfMenuShown, Analytics.Via.CONTEXT_MENU, Analytics.Surface.LIBRARY
        ) { pdfMenuShown = false }
    }
}

/** Selection action bar replacing the bottom nav while selecting. */
@Composable
fun SelectionBottomBar(model: LibraryModel) {
    // Back leaves selection mode.
    BackHandler { model.clearSelection() }
    // Tonal and shadow elevation lift the bar above the list. navigationBarsPadding keeps the
    // buttons clear of the system navigation bar, since this bar stands in for the bottom
    // navigation.
    Surface(tonalElevation = 3.dp, shadowElevation = 8.dp) {
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            // Select-all has no enabled check. Which documents count as visible is up to
            // LibraryModel.
            IconButton(onClick = { model.selectAllVisible() }) {
                Icon(Icons.Outlined.SelectAll, stringResource(R.string.library_action_select_all))
            }
            IconButton(
                onClick = { model.deselectAll() },
                enabled = model.selectedIds.isNotEmpty()
            ) {
                Icon(Icons.Outlined.Deselect, stringResource(R.string.library_action_deselect_all))
            }
            Spacer(Modifier.weight(1f))
            // Computed once for each composition and shared by several buttons. anyCached is true
            // when at least one selected id is also in cachedDocIds, for example when two
            // documents are selected and one is cached.
            val anySelected = model.selectedIds.isNotEmpty()
            val anyCached = model.selectedIds.any { it in model.transfer.cachedDocIds }
            // The trash view offers only restore and local-copy removal. Collection, download and
            // trash buttons are not shown there.
            if (model.view == LibraryView.TRASH) {
                // Trash view: restore and local-copy removal only.
                IconButton(onClick = { model.organize.restoreSelected() }, enabled = anySelected) {
                    Icon(
                        Icons.Outlined.RestoreFromTrash,
                        stringResource(R.string.library_action_restore)
                    )
                }
                // This is enabled by anyCached, not anySelected, so with only uncached documents
                // selected it stays disabled.
                IconButton(
                    onClick = { model.transfer.removeLocalPdf(model.selectedDocumentList) },
                    enabled = anyCached
                ) { Icon(Icons.Outlined.CloudOff, stringResource(R.string.library_action_remove_local)) }
            } else {
                // Opens the collection picker with the whole selected document list.
                IconButton(
                    onClick = { model.organize.collectionPickerFor = model.selectedDocumentList },
                    enabled = anySelected
                ) { Icon(Icons.Outlined.Folder, stringResource(R.string.library_action_collection)) }
                // Inside a collection: remove the selection from that collection only.
                if (model.selectedFolder != null) {
                    // Shown only when a folder is selected, because removal applies to the current
                    // collection.
                    IconButton(
                        onClick = {
                            model.organize.removeFromCurrentCollection(model.selectedDocumentList)
                        },
                        enabled = model.selectedIds.isNotEmpty()
                    ) {
                        Icon(
                            Icons.Outlined.RemoveCircleOutline,
                            stringResource(R.string.library_action_remove_from_collection)
                        )
                    }
                }
                // Download applies to the whole selection. It is enabled as soon as anything is
                // selected, whether or not it is cached.
                IconButton(onClick = { model.transfer.downloadSelected() }, enabled = anySelected) {
                    Icon(Icons.Outlined.CloudDownload, stringResource(R.string.library_action_download))
                }
                IconButton(
                    onClick = { model.transfer.removeLocalPdf(model.selectedDocumentList) },
                    enabled = anyCached
                ) {
                    Icon(Icons.Outlined.CloudOff, stringResource(R.string.library_action_remove_local))
                }
                // Trash acts on the current selection as a whole. The context menu reaches the
                // same call by selecting its document first.
                IconButton(
                    onClick = { model.organize.trashSelected() },
                    enabled = model.selectedIds.isNotEmpty()
                ) {
                    Icon(
                        Icons.Outlined.DeleteOutline,
                        stringResource(R.string.library_action_trash)
                    )
                }
            }
        }
    }
}

/** Row in the trash view: restore button, long-press menu, tap toggles selection while selecting. */
@Composable
fun TrashedDocumentRow(doc: ZoteroClient.RemoteDocument, model: LibraryModel) {
    // Trashed rows keep their own menu flag and an inline DropdownMenu, not DocumentContextMenu,
    // so only select, restore and local removal are offered.
    var menuOpen by remember { mutableStateOf(false) }
    val selected = doc.id in model.selectedIds
    // The Box holds the row and the menu together, so the menu is anchored to this row.
    Box {
        // Outside selection mode a tap does nothing here: trashed items are not opened. A long
        // press still opens the menu and reports the hint as used.
        Row(
            modifier = Modifier.fillMaxWidth()
                .combinedClickable(
                    onClick = {
                        if (model.selectionMode) model.toggleSelected(doc)
                    },
                    onLongClick = {
                        menuOpen = true
                        HintCenter.featureUsed(HintId.LIBRARY_ROW_MENU)
                    }
                )
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same selection indicator as the library row, so both lists look alike while
            // selecting.
            if (model.selectionMode) {
                Icon(
                    if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                    null,
                    tint = if (selected) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(end = 10.dp)
                )
            }
            Icon(
                Icons.Outlined.Delete, null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Zero width with weight 1 gives the text all the space left over, so the Restore
            // button stays at the end.
            Column(Modifier.padding(start = 12.dp).width(0.dp).weight(1f)) {
                Text(doc.title, style = MaterialTheme.typography.bodyLarge, maxLines = 2)
                // Offline badge: a trashed PDF may still be cached locally.
                val offline = doc.id in model.transfer.cachedDocIds
                // Empty authors and null values are dropped before joining. Example: authors "",
                // year 2020, source "arXiv" on a cached document give "2020 · arXiv · " followed
                // by the offline label.
                val meta = listOfNotNull(
                    doc.authors.ifEmpty { null }, doc.year?.toString(), doc.source,
                    if (offline) stringResource(R.string.library_badge_offline) else null
                ).joinToString(" · ")
                Text(
                    meta, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1
                )
            }
            // The inline Restore button is hidden while selecting, when restoring goes through the
            // bottom bar instead.
            if (!model.selectionMode) {
                TextButton(onClick = { model.organize.restoreFromTrash(doc) }) {
                    Text(stringResource(R.string.library_action_restore))
                }
            }
        }
        // Each item closes the menu after its action by clearing the local flag.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.library_menu_select)) },
                onClick = { model.startSelection(doc); menuOpen = false },
                leadingIcon = { Icon(Icons.Outlined.OutlinedCheckCircle, null) }
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.library_action_restore)) },
                onClick = { model.organize.restoreFromTrash(doc); menuOpen = false },
                leadingIcon = { Icon(Icons.Outlined.RestoreFromTrash, null) }
            )
            // Local removal is offered only when a local copy exists.
            if (doc.id in model.transfer.cachedDocIds) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.library_action_remove_local)) },
                    onClick = { model.transfer.removeLocalPdf(listOf(doc)); menuOpen = false },
                    leadingIcon = { Icon(Icons.Outlined.CloudOff, null) }
                )
            }
        }
    }
}

/**
 * Swipe actions on a row: a full swipe runs the action. The state always
 * settles back (confirmValueChange denies the dismissal).
 */
@Composable
internal fun SwipeActions(
    enabled: Boolean,
    start: SwipeAction?,
    end: SwipeAction?,
    content: @Composable () -> Unit
) {
    // Swipe actions run from confirmValueChange. A swipe that reaches the threshold calls the
    // matching action's perform, if that action and its perform are non-null.
    val state = rememberSwipeToDismissBoxState(confirmValueChange = { value ->
        when (value) {
            // StartToEnd is a swipe from the leading edge and runs the start action. EndToStart
            // runs the end action.
            StartToEnd -> start?.perform?.invoke()
            EndToStart -> end?.perform?.invoke()
            // Settled needs no action. It is listed so the when covers every value.
            Settled -> Unit
        }
        false
    })
    // Each direction is enabled only when enabled is true and that side has an action. A row with
    // only an end action cannot be swiped the other way.
    SwipeToDismissBox(
        state = state, enableDismissFromStartToEnd = enabled && start != null,
        enableDismissFromEndToStart = enabled && end != null,
        backgroundContent = {
            val action = when (state.dismissDirection) {
                // The background follows the current drag direction. With no direction, or no
                // action for that side, the lambda returns early and draws nothing behind the row.
                StartToEnd -> start
                EndToStart -> end
                else -> null
            } ?: return@SwipeToDismissBox
            Box(
                Modifier.fillMaxSize().background(action.tint.copy(alpha = 0.16f))
                    .padding(horizontal = 24.dp),
                contentAlignment = if (state.dismissDirection == StartToEnd) Alignment.CenterStart
                else Alignment.CenterEnd
            ) { Icon(action.icon, null, tint = action.tint) }
        },
        content = { content() })
}
