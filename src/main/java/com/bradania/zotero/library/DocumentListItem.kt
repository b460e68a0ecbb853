/*
 * Builds one row of the library list for the document at a given index and wraps it in swipe
 * actions that depend on the current view. In the trash view, the start swipe restores the
 * document, and an end swipe that drops the offline copy appears only when the document's id is in
 * the transfer's cached set. In other views, the start swipe either removes the document from the
 * open collection or opens the collection picker, and the end swipe sends it to the trash. Each
 * swipe callback is remembered per model and document and hands off to a private top-level
 * function that calls the model's organize or transfer parts.
 */
package com.bradania.zotero.library

import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.FolderOff
import androidx.compose.material.icons.outlined.RestoreFromTrash
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bradania.zotero.ui.HorizontalDivider
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroSyncContext
import java.io.File

/**
 * One document row in the library list, with its swipe actions.
 */
internal class DocumentListItem(
    private val items: List<ZoteroClient.RemoteDocument>,
    private val model: LibraryModel,
    private val onOpenPdfRight: ((ParcelFileDescriptor, File, ZoteroSyncContext, PaperMeta) -> Unit)?,
    private val onOpenPdf: (ParcelFileDescriptor, File, ZoteroSyncContext, Int, PaperMeta) -> Unit,
    private val relocateFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val compactWindow: Boolean,
) {
    /**
     * This is an operator extension on LazyItemScope, so a lazy list's item block can call the
     * instance directly with the item index.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within the items list, or the list lookup throws.
        val document = items[index]
        if (model.view == LibraryView.TRASH) {
            // Swipes are switched off during multi-selection so a single-row action can't run
            // alongside a selection. The callbacks are keyed on both the model and the document,
            // so a different document at this index gets fresh callbacks.
            SwipeActions(
                enabled = !model.selectionMode,
                start = SwipeAction(
                    Icons.Outlined.RestoreFromTrash,
                    MaterialTheme.colorScheme.primary,
                    remember(model, document) { { restoreFromTrashAction(model, document) } },
                ),
                // Only documents with an offline copy get the cloud-off swipe.
                end = if (document.id in model.transfer.cachedDocIds) {
                    SwipeAction(
                        Icons.Outlined.CloudOff,
                        MaterialTheme.colorScheme.tertiary,
                        remember(model, document) { { cloudOffAction(model, document) } },
                    )
                } else {
                    null
                },
            ) { trashSwipeContent(document, model) }
        } else {
            SwipeActions(
                enabled = !model.selectionMode,
                // Inside a folder the swipe removes from it; otherwise it files into one.
                start = if (model.selectedFolder != null) {
                    SwipeAction(
                        Icons.Outlined.FolderOff,
                        MaterialTheme.colorScheme.tertiary,
                        remember(model, document) { { folderOffAction(model, document) } },
                    )
                } else {
                    SwipeAction(
                        Icons.Outlined.CreateNewFolder,
                        MaterialTheme.colorScheme.primary,
                        remember(model, document) { { createFolderAction(model, document) } },
                    )
                },
                end = SwipeAction(
                    Icons.Outlined.Delete,
                    MaterialTheme.colorScheme.error,
                    remember(model, document) { { deleteAction(model, document) } },
                ),
            ) {
                // Only the non-trash row gets the open-PDF callbacks, the relocate launcher and
                // the compact-window flag.
                documentSwipeContent(
                    document, model, onOpenPdfRight, onOpenPdf, relocateFile, compactWindow,
                )
            }
        }
        // The divider is drawn after both branches, so every row ends with one.
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
    }
}

/** The trash view's row behind its swipe actions. */
@Composable
private fun trashSwipeContent(doc: ZoteroClient.RemoteDocument, model: LibraryModel) = TrashedDocumentRow(doc, model)

// The swipe actions, each the same action the row's menu offers.
private fun restoreFromTrashAction(model: LibraryModel, doc: ZoteroClient.RemoteDocument) =
    model.organize.restoreFromTrash(doc)

/**
 * This wraps the one document in a list because removeLocalPdf takes a batch.
 */
private fun cloudOffAction(model: LibraryModel, doc: ZoteroClient.RemoteDocument) =
    model.transfer.removeLocalPdf(listOf(doc))

private fun folderOffAction(model: LibraryModel, doc: ZoteroClient.RemoteDocument) =
    model.organize.removeFromCurrentCollection(listOf(doc))

/**
 * This only records the document as the collection picker's target and files nothing itself.
 */
private fun createFolderAction(model: LibraryModel, doc: ZoteroClient.RemoteDocument) {
    model.organize.collectionPickerFor = listOf(doc)
}

/**
 * trashSelected works on the current selection, so the document must be selected first. With the
 * calls reversed, the trash step would run before this row was selected.
 */
private fun deleteAction(model: LibraryModel, doc: ZoteroClient.RemoteDocument) {
    model.startSelection(doc)
    model.organize.trashSelected()
}
