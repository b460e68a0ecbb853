package com.bradania.zotero.library

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.OpenOrigin
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The popup switcher for one document: load the options once (instantly
 *  when cached), record and open a choice, and keep the failure of an open
 *  in the same object that renders the list. */
class PdfChoiceMenu(
    private val appContext: Context,
    val documentId: String,
    val currentKey: String?,
    private val groupId: String?,
    private val scope: CoroutineScope,
    private val onChoose: suspend (PdfAttachmentChoice.Option) -> String?,
) {
    /**
     * Null means not known yet; as Compose state, the list redraws when a load sets it.
     */
    var options: List<PdfAttachmentChoice.Option>? by mutableStateOf(null)
        private set
    /** Message of the last failed open, or null. */
    var problem: String? by mutableStateOf(null)
    /**
     * Plain field, not state; it only stops a second load from launching while one is in flight.
     */
    private var loading = false

    /** Whether the entry should be shown at all for the current options. */
    val shown: Boolean get() = PdfAttachmentChoice.entryShown(options)

    /** Load once; a no-op while in flight or once known. A failed load
     *  leaves the options unknown, so a later call tries again. */
    fun load() {
        if (options != null || loading) return
        val client = ZoteroClient(appContext, AccountStore.activeId)
        // A cache hit sets the options at once and launches nothing.
        PdfAttachmentChoice.cached(client, groupId, documentId)?.let {
            options = it
            return
        }
        // Set before launching so a repeat call during the load returns early.
        loading = true
        scope.launch {
            try {
                options = PdfAttachmentChoice.load(client, groupId, documentId)
            } catch (ce: CancellationException) {
                // Rethrown so cancelling the scope ends the coroutine instead of counting as a
                // failed load.
                throw ce
            } catch (e: Exception) {
                // options stays null; the next call retries
            } finally {
                // Cleared on success, failure or cancellation, so a later call can load again.
                loading = false
            }
        }
    }

    /** Record and switch. A same-attachment pick is a no-op; the result of
     *  an open is kept in [problem] rather than thrown. */
    fun choose(option: PdfAttachmentChoice.Option, via: Analytics.Via, surface: Analytics.Surface) {
        // Also guarded here, so picking the current attachment records nothing and opens nothing.
        if (option.key == currentKey) return
        PdfAttachmentChoice.chosen(
            appContext, ZoteroClient(appContext, AccountStore.activeId),
            documentId, option.key, via, surface,
        )
        // Marked before onChoose runs, so the next open is tagged as a PDF switch.
        OpenOrigin.next = Analytics.OpenVia.PDF_SWITCH
        // onChoose's result replaces the message; null clears an earlier failure.
        scope.launch { problem = onChoose(option) }
    }
}

/** Lists the menu's attachments and shows a dialog for any problem it reports. */
@Composable
fun PdfChoiceDropdown(
    menu: PdfChoiceMenu,
    expanded: Boolean,
    via: Analytics.Via,
    surface: Analytics.Surface,
    onDismiss: () -> Unit,
) {
    // Null options show as an empty list.
    PdfChoiceList(
        options = menu.options.orEmpty(),
        currentKey = menu.currentKey,
        expanded = expanded,
        onDismiss = onDismiss,
    ) { menu.choose(it, via, surface) }

    // Shown while problem is non-null; both dismissal paths clear it, which hides the dialog.
    menu.problem?.let { message ->
        AlertDialog(
            onDismissRequest = { menu.problem = null },
            confirmButton = { TextButton(onClick = { menu.problem = null }) { Text(stringResource(R.string.ok)) } },
            text = { Text(message) },
        )
    }
}

@Composable
fun rememberRowPdfChoice(
    doc: ZoteroClient.RemoteDocument,
    model: LibraryModel,
    onOpenOther: (ZoteroClient.RemoteDocument) -> Unit,
): PdfChoiceMenu {
    // Application context, so the remembered menu never keeps the hosting activity reachable.
    val context = LocalContext.current.applicationContext
    val latestDoc = rememberUpdatedState(doc)
    val latestOnOpenOther = rememberUpdatedState(onOpenOther)
    // Rebuilt only when the id or file id changes. Other fields of the row are read through
    // latestDoc, so a recomposition with new data keeps the same menu and its state.
    return remember(doc.id, doc.fileId) {
        PdfChoiceMenu(
            context,
            doc.id,
            doc.fileId,
            doc.groupId ?: model.groupId,
            model.scope,
        ) {
            // Reads the latest doc and callback at click time, not the ones captured when the menu
            // was created.
            latestOnOpenOther.value(PdfAttachmentChoice.alternate(latestDoc.value, it.attachment))
            null
        }
    }
}

/** An entry for an enclosing dropdown, left out while the menu isn't shown. */
@Composable
fun PdfChoiceMenuItem(menu: PdfChoiceMenu, onClick: () -> Unit) {
    if (!menu.shown) return
    DropdownMenuItem(
        text = { Text(stringResource(R.string.openPdf)) },
        onClick = onClick,
        leadingIcon = { Icon(EnvelopeIcon, contentDescription = null) },
        trailingIcon = { Icon(CloudBadgeIcon, contentDescription = null, modifier = Modifier.size(16.dp)) },
    )
}

/** The entry's leading icon. */
private val EnvelopeIcon: ImageVector get() = Icons.Outlined.Email

/** The entry's small trailing badge: the other PDFs come from the library. */
private val CloudBadgeIcon: ImageVector get() = Icons.Outlined.Cloud
