/*
 * Draws the diagnostics dialog entirely from DiagnosticSendModel. The phase chooses between the
 * receipt view and the input form, and the sending flag locks the fields and buttons while a send
 * runs. Note and contact edits and the send itself go to the model, while export and close go to
 * the caller's callbacks. After a send succeeds, the buttons change to Copy and Close. Before
 * that, they are Send (or its retry or sending label), Export and Cancel.
 */
package com.bradania.zotero.settings

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.diagnostics.DiagnosticSendModel

/**
 * The Send diagnostics sheet over [model]: a note and a contact, then Send (Try again after a
 * failure) or [onExport] (save the bundle to a file instead); once sent, the receipt to copy.
 */
@Composable
internal fun DiagnosticSendDialog(
    model: DiagnosticSendModel,
    onExport: () -> Unit,
    onClose: () -> Unit,
) {
    // The context is captured here because the copy button needs it to reach the clipboard
    // service.
    val context = LocalContext.current
    // Copying the phase into a local val lets the checks below smart-cast it, so phase.receipt and
    // phase.problem can be read inside the lambdas.
    val phase = model.phase
    // A send in flight can't be dropped by a tap outside; its outcome still lands in the model.
    AlertDialog(
        onDismissRequest = { if (!model.sending) onClose() },
        title = {
            Text(
                stringResource(
                    if (phase is DiagnosticSendModel.Phase.Sent) R.string.diagnostics_send_done else R.string.diagnostics_send,
                ),
            )
        },
        text = {
            Column {
                // In the Sent phase, the note and contact fields are replaced by the receipt and a
                // hint.
                if (phase is DiagnosticSendModel.Phase.Sent) {
                    Text(stringResource(R.string.diagnostics_send_done_receipt), style = MaterialTheme.typography.labelMedium)
                    // The receipt appears in a larger style than its label so it is easy to read
                    // out or copy.
                    Text(phase.receipt, style = MaterialTheme.typography.titleMedium)
                    Text(
                        stringResource(R.string.diagnostics_send_done_hint),
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // The note field has at least three lines, and every edit goes straight to
                    // model.editNote.
                    OutlinedTextField(
                        value = model.note,
                        onValueChange = model::editNote,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !model.sending,
                        label = { Text(stringResource(R.string.diagnostics_send_note)) },
                        placeholder = { Text(stringResource(R.string.diagnostics_send_note_hint)) },
                        minLines = 3,
                    )
                    // The contact field is a single line and is locked along with the note while
                    // sending.
                    OutlinedTextField(
                        value = model.contact,
                        onValueChange = model::editContact,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        enabled = !model.sending,
                        label = { Text(stringResource(R.string.diagnostics_send_contact)) },
                        placeholder = { Text(stringResource(R.string.diagnostics_send_contact_hint)) },
                        singleLine = true,
                    )
                    // The destination line shows under the fields in every phase except Sent.
                    Text(
                        stringResource(R.string.diagnostics_send_destination),
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The error shows only in Failed, and the fields above keep what the user
                    // typed for a retry.
                    if (phase is DiagnosticSendModel.Phase.Failed) {
                        Text(
                            when (val problem = phase.problem) {
                                DiagnosticSendModel.Problem.NotSent -> stringResource(R.string.diagnostics_send_failed)
                                DiagnosticSendModel.Problem.TooLarge -> stringResource(R.string.diagnostics_send_large)
                                is DiagnosticSendModel.Problem.Bundle ->
                                    stringResource(R.string.settings_diagnostics_failed, problem.cause)
                            },
                            modifier = Modifier.padding(top = 8.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (phase is DiagnosticSendModel.Phase.Sent) {
                Row {
                    // getSystemService can return null here, and then the safe call makes the copy
                    // do nothing.
                    TextButton(
                        onClick = {
                            context.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(ClipData.newPlainText("receipt", phase.receipt))
                        },
                    ) { Text(stringResource(R.string.diagnostics_send_done_copy)) }
                    TextButton(onClick = onClose) { Text(stringResource(R.string.settings_close)) }
                }
            } else {
                // Send stays in the layout while sending but is disabled, so repeated taps can't
                // start a second send.
                TextButton(onClick = model::send, enabled = !model.sending) {
                    Text(
                        stringResource(
                            when {
                                // sending is checked before retrying, so a retry in progress shows
                                // the sending label.
                                model.sending -> R.string.diagnostics_send_sending
                                model.retrying -> R.string.diagnostics_send_retry
                                else -> R.string.diagnostics_send_action
                            },
                        ),
                    )
                }
            }
        },
        dismissButton = {
            // Saving to a file instead shares the same bundle without sending it anywhere.
            if (phase !is DiagnosticSendModel.Phase.Sent) {
                Row {
                    // Export is disabled while sending so that saving the bundle can't overlap a
                    // send.
                    TextButton(onClick = onExport, enabled = !model.sending) {
                        Text(stringResource(R.string.diagnostics_send_export))
                    }
                    // Cancel is disabled during a send, matching the outside tap that
                    // onDismissRequest ignores.
                    TextButton(onClick = onClose, enabled = !model.sending) {
                        Text(stringResource(R.string.settings_cancel))
                    }
                }
            }
        },
    )
}
