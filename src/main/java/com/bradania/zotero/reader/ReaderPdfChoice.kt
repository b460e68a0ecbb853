package com.bradania.zotero.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import com.bradania.zotero.R
import com.bradania.zotero.library.PdfAttachmentChoice
import com.bradania.zotero.library.PdfChoiceMenu
import com.bradania.zotero.reader.citation.CitationLibrary
import com.bradania.zotero.sync.SyncCatalog

/**
 * The reader's PDF choice for the open paper's Zotero item, built on [PdfChoiceMenu]. On pick, it
 * fetches the chosen attachment and opens it in place of the open paper.
 *
 * Returns null when no paper is open, the paper has no item key, there is no host, or the paper
 * is a sample.
 *
 * A pick yields a message for the caller to show:
 *   - "item has no PDF" when the item's document can't be found, or
 *   - the fetch's failure message.
 * A successful switch goes through [ReaderWorkspace.showInSecondary] in dual-pane mode when this
 * pane isn't the primary one, and through [ReaderHost.onSwitchPaper] otherwise.
 */
@Composable
fun rememberReaderPdfChoice(controller: ReaderController, workspace: ReaderWorkspace, host: ReaderHost?): PdfChoiceMenu? {
    // No paper open means there is nothing to switch from, so no menu is built.
    val paper = controller.paper ?: return null
    val item = paper.zoteroItemKey ?: return null
    if (host == null || paper.isSample) return null
    // Application context, so the remembered menu and its pick handler hold no reference to the
    // activity's context.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // The latest controller of this pane, read when a pick completes to decide which pane gets
    // the new paper.
    val primary = rememberUpdatedState(controller)
    val fileId = paper.fileId
    // The menu is rebuilt only when the item, file, workspace or host changes. The controller is
    // not a key, so the pick handler reads it through primary instead.
    return remember(item, fileId, workspace, host) {
        PdfChoiceMenu(
            appContext = context,
            documentId = item,
            currentKey = paper.fileId,
            groupId = SyncCatalog(context).entry(paper.fileId)?.groupId,
            scope = scope,
            onChoose = { selection ->
                val document = CitationLibrary.document(context, item)
                if (document == null) {
                    // Message shown by the caller. No fetch is tried.
                    context.getString(R.string.library_item_has_no_pdf)
                } else when (val fetch = CitedPaper.fetch(context, PdfAttachmentChoice.alternate(document, selection.attachment))) {
                    is CitedPaper.Fetch.Ready -> {
                        val opened = fetch.paper
                        // Identity check: in dual-pane mode, a pane that isn't the workspace's
                        // primary sends the paper to the secondary pane instead of replacing the
                        // host's paper.
                        if (workspace.dualPane && primary.value !== workspace.primary) workspace.showInSecondary(opened)
                        else host.onSwitchPaper(opened)
                        // A different file is now open: release the previous one.
                        if (opened.fileId != paper.fileId) OpenDocumentsSession.close(paper.fileId)
                        // Null tells the caller there is no message to show.
                        null
                    }
                    is CitedPaper.Fetch.Failed -> fetch.message
                    // A stopped fetch is not reported as a failure, so it gives no message.
                    CitedPaper.Fetch.Stopped -> null
                }
            },
        )
    }
}
