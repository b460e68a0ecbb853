package com.bradania.zotero.reading

import android.os.Build
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.observability.LayoutFingerprintReporter
import com.bradania.zotero.reader.ReaderController
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.util.shareFiles
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Renders the modals open in [dialogs] and wires their callbacks to [controller]. The
 * figure preview and the ink-layout notice render without a controller; everything
 * else needs one.
 */
@Composable
fun ReadingDialogHost(
    dialogs: ReadingDialogs,
    controller: ReaderController?,
    items: () -> List<ReadingItem>,
    onOpenInPdf: ((Int) -> Unit)?,
    opensPdfBeside: Boolean,
    onBookmarkJump: (ReadingBookmark) -> Unit,
    onStatus: (String) -> Unit,
    /**
     * Sends a markup to its PDF anchor. When null, the markup menu offers no send action.
     */
    onSendMarkup: ((StoredHighlight) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    dialogs.preview?.let { (bitmap, page) ->
        // The jump is offered only when the preview has a page and the caller can open it.
        FigurePreviewDialog(
            bitmap = bitmap,
            onOpenInPdf = page?.let { p -> onOpenInPdf?.let { { it(p) } } },
            opensPdfBeside = opensPdfBeside,
            onDismiss = { dialogs.preview = null },
        )
    }
    if (dialogs.inkLayoutNotice) {
        // One handler serves both the OK button and an outside dismiss, so either path records the
        // notice as seen and clears the flag.
        val dismissNotice = {
            AppPrefs.markReadingInkLayoutNoticeSeen()
            dialogs.inkLayoutNotice = false
        }
        AlertDialog(
            onDismissRequest = dismissNotice,
            confirmButton = {
                TextButton(onClick = dismissNotice) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            title = { Text(stringResource(R.string.reading_ink_layout_notice_title)) },
            text = { Text(stringResource(R.string.reading_ink_layout_notice_body)) },
        )
    }
    // Without a controller, composition stops here, so only the figure preview and the ink-layout
    // notice above can show. Every dialog below uses the controller.
    controller ?: return
    dialogs.markupMenu?.let { mark ->
        ReadingMarkupMenu(
            controller = controller,
            highlight = mark,
            onSendToChat = onSendMarkup?.let { send -> { send(mark) } },
            onDismiss = { dialogs.markupMenu = null },
        )
    }
    if (dialogs.layoutIssueConsent) {
        // This is resolved during composition because stringResource is composable and cannot be
        // called from the coroutine that reports the failure.
        val failed = stringResource(R.string.reading_layout_issue_failed)
        // Confirming closes the dialog before the report is built. The items are read once on the
        // click, so the report reflects the list at that moment.
        LayoutIssueConsentDialog(
            onConfirm = {
                dialogs.layoutIssueConsent = false
                val snapshotItems = items()
                scope.launch {
                    val file = layoutIssueReportFile(controller, snapshotItems, context.cacheDir)
                    if (file != null) {
                        shareFiles(context, listOf(file), "application/json")
                    } else {
                        onStatus(failed)
                    }
                }
            },
            onDismiss = { dialogs.layoutIssueConsent = false },
        )
    }
    if (dialogs.outline) {
        // Both jump paths clear their flag before jumping, so the dialog is gone before the reader
        // moves.
        ReadingOutlineDialog(
            controller = controller,
            onDismiss = { dialogs.outline = false },
            onJump = { entry ->
                dialogs.outline = false
                controller.jumpToOutline(entry)
            },
        )
    }
    if (dialogs.bookmarks) {
        ReadingBookmarkListDialog(
            bookmarks = controller.readingBookmarks,
            onDismiss = { dialogs.bookmarks = false },
            onJump = { bookmark ->
                dialogs.bookmarks = false
                onBookmarkJump(bookmark)
            },
            onDelete = { bookmark ->
                controller.toggleReadingBookmark(bookmark.blockId, bookmark.excerpt, bookmark.sourcePage)
            },
        )
    }
}

/**
 * Builds the layout-issue report on the IO dispatcher from the controller's reading AST
 * and [items], and writes it into [dir]. Returns `null` when there is no layout or any
 * step fails; cancellation is passed on.
 */
suspend fun layoutIssueReportFile(
    controller: ReaderController,
    items: List<ReadingItem>,
    dir: File,
): File? = try {
    // Parsing the AST and writing the file run off the main thread. The caller launches this from
    // a click handler.
    withContext(Dispatchers.IO) {
        // A missing reading envelope throws here and ends as a null result through the catch
        // below, the same as a parse or write failure.
        val ast = JSONObject(controller.structure.readingEnvelope() ?: error("no layout"))
            .getString("ast")
        val rows = items.map { item -> item.layoutIssueRow() }
        val report = ReadingLayoutIssueReport.build(
            ast = ast,
            items = rows,
            meta = ReadingLayoutIssueReport.Meta(
                appVersion = "1.0.5",
                appVersionCode = "6",
                androidRelease = Build.VERSION.RELEASE,
                device = Build.MODEL,
                fileId = controller.readingFileId,
                pageCount = controller.pageCount,
            ),
            fingerprint = LayoutFingerprintReporter.fingerprint(controller.readingFileId),
        )
        ReadingLayoutIssueReport.write(report, dir)
    }
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    null
}

/** One report row for this reading item. */
fun ReadingItem.layoutIssueRow(): ReadingLayoutIssueReport.Row =
    ReadingLayoutIssueReport.Row(
        id = id,
        kind = ReadingLayoutIssueReport.kindName(type, level),
        page = sourcePage,
        blockId = sourceBlockId,
        text = text,
        caption = captionText,
        equationNumber = equationNumber,
        continuesIntoNext = continuesIntoNext,
    )
