/*
 * Wraps the account section in a scrollable modal bottom sheet, with a Done button that calls the
 * same onDismiss as swiping the sheet away. When a session is present, the leave overlay is
 * composed alongside the sheet.
 */
package com.bradania.zotero.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.zotero.library.LibraryAction
import com.bradania.zotero.zotero.AccountSession
import com.bradania.zotero.zotero.ZoteroClient

/**
 * The account sheet opened from home: the [AccountSection] with a Done button, and the
 * [AccountLeaveOverlay] while a switch or sign-out sends the last changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AccountSheet(
    client: ZoteroClient?,
    session: AccountSession?,
    onLibraryAction: ((LibraryAction) -> Unit)?,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
        ) {
            // The nullable client, session and action are passed through unchanged, so any null
            // handling happens inside AccountSection.
            AccountSection(client, session, onLibraryAction)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss, content = accountDoneLabel)
            }
        }
    }
    // This sits outside the sheet's content lambda, so the overlay's dialog does not depend on the
    // sheet's layout. A null session shows no overlay at all.
    session?.let { AccountLeaveOverlay(it) }
}
