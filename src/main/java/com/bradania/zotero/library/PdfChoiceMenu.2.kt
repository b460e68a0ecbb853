package com.bradania.zotero.library

import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.zotero.ZoteroClient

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
