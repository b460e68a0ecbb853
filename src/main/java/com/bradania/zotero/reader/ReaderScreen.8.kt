package com.bradania.zotero.reader

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.similar.MultilingualEmbedding
import com.bradania.zotero.similar.PassageLanding
import com.bradania.zotero.similar.SimilarPanel
import com.bradania.zotero.similar.SimilarPassages
import com.bradania.zotero.similar.SimilarPassagesSheet
import kotlinx.coroutines.launch

// Reads the picked archive and hands it to the export preview; unreadable URIs are ignored.
private fun previewArchiveFrom(controller: ReaderController, name: String, context: Context, uri: Uri?) {
    if (uri == null) return
    // Open or read failures and a null stream all end up as null bytes.
    val bytes = runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
    if (bytes != null) controller.export.previewArchive(bytes, name)
}

// Hosts the similar-passages sheet for the first controller that asked for related passages.
@Composable
private fun SimilarSheetHost(workspace: ReaderWorkspace, host: ReaderHost?) {
    val controller = workspace.controllers.firstOrNull { it.similar.request != null } ?: return
    val request = controller.similar.request ?: return
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val opener = rememberCitedPaperOpener(workspace, host)
    val indexer = remember(context) { SimilarPassages.indexer(context) }
    // The panel is rebuilt and reloaded only when the request changes.
    val panel = remember(request) {
        SimilarPanel(
            request,
            scope,
            { query, file -> SimilarPassages.find(context, query, file) },
            { indexer },
            multilingual = MultilingualEmbedding.forSheet(context) { indexer.store },
        ).also { it.load() }
    }
    val canOpenBeside = host != null && workspace.canSplit
    val onOpen = remember(controller, workspace, host, panel, scope, opener) {
        { result: SimilarPassages.Result, beside: Boolean ->
            controller.similar.close()
            Analytics.relatedOpened(beside)
            openPassage(workspace, host, controller, result.paper, panel.landingOf(result), beside) { documentId ->
                scope.launch { opener.open(documentId, controller) }
            }
        }
    }
    val onDismiss = remember(controller) { { controller.similar.close() } }
    SimilarPassagesSheet(panel, indexer, canOpenBeside, onOpen, onDismiss)
}

// Lands on the passage in a pane already showing the paper, opens the paper in a pane, or
// fetches the document first when its file isn't on the device.
private fun openPassage(
    workspace: ReaderWorkspace,
    host: ReaderHost?,
    asking: ReaderController,
    paper: OpenPaper,
    landing: PassageLanding,
    beside: Boolean,
    fetchAndOpen: (String) -> Unit,
) {
    if (!paper.file.isFile) {
        // Without a document id there is nothing to fetch, so the request is silently dropped.
        val documentId = paper.documentId ?: return
        OpenOrigin.next = Analytics.OpenVia.RELATED
        fetchAndOpen(documentId)
        return
    }
    val candidates = if (workspace.dualPane) workspace.controllers else listOf(workspace.primary)
    val open = candidates.firstOrNull {
        // Mirror panes and the asking pane itself are skipped; a match must be a different pane
        // already reading this file.
        !it.mirror && it !== asking && it.readingFileId == paper.fileId
    }
    if (open != null) {
        // Any match that isn't the primary is treated as the right pane.
        workspace.focusPane(if (open === workspace.primary) ReaderPane.LEFT else ReaderPane.RIGHT)
        open.landOnPassage(landing)
        return
    }
    val askingIsSecondary = asking === workspace.secondary
    // "Beside" opens in the pane opposite the asking one; otherwise in the asking pane.
    val toSecondary = if (beside) !askingIsSecondary else askingIsSecondary
    // Set before the pane opens so the newly shown paper can pick it up; every path that opens
    // nothing clears it again.
    PassageLanding.pending = landing
    OpenDocumentsSession.add(paper)
    if (toSecondary) {
        workspace.showInSecondary(paper)
        // If the secondary pane didn't take this paper, the pending landing is dropped so it isn't
        // applied to some other document.
        if (workspace.secondaryPaper?.fileId != paper.fileId) {
            PassageLanding.pending = null
            return
        }
        workspace.focusPane(ReaderPane.RIGHT)
        return
    }
    if (host != null) {
        OpenOrigin.next = Analytics.OpenVia.RELATED
        host.onSwitchPaper(paper)
        return
    }
    // Without a secondary target or a host nothing opens, so the landing is discarded.
    PassageLanding.pending = null
}
