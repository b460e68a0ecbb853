/*
 * Shows a settings row that opens a dialog for the layout fingerprint opt-in. When the dialog
 * opens, it takes a preview string from LayoutFingerprintReporter once and shows it as selectable
 * monospace text with a copy button, or a placeholder line when the preview is null. Below that is
 * a toggle whose state is seeded from the reporter's sharingEnabled and written back through
 * setSharing on each change. The copied flag and the toggle state live in remembered state inside
 * the dialog, so closing and reopening the dialog resets them and reads the reporter again.
 */
package com.bradania.zotero.settings

import android.content.ClipData
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.zotero.R
import com.bradania.zotero.observability.LayoutFingerprintReporter
import com.bradania.zotero.ui.HorizontalDivider

/**
 * Button content with a RowScope receiver, passed as the content slot of the dialog's close
 * TextButton.
 */
internal val layoutAccountDoneLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.account_done))
}

/**
 * The layout fingerprint opt-in control with full disclosure. A row opens a
 * dialog that shows the **exact JSON it would send** and holds the opt-in
 * toggle. Nothing is shared until the user enables it.
 */
@Composable
fun LayoutFingerprintRow() {
    // Only this flag decides whether the dialog is composed. The row sets it, and onClose clears
    // it.
    var showDialog by remember { mutableStateOf(false) }
    // selectable with selected = false gives the row click handling and click semantics without
    // ever showing a selected state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = false, onClick = { showDialog = true })
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.diagnostics_fingerprint_title),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.primary,
        )
    }
    if (showDialog) {
        LayoutFingerprintDialog(onClose = { showDialog = false })
    }
}

@Composable
private fun LayoutFingerprintDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    // The exact payload the opt-in would send, so the preview is truthful,
    // not static copy.
    val preview = remember { LayoutFingerprintReporter.previewJson() }
    // Seeded once when the dialog opens. From then on the switch shows this local copy, so a
    // change made to the reporter elsewhere while the dialog is open is not reflected.
    var sharing by remember { mutableStateOf(LayoutFingerprintReporter.sharingEnabled) }
    // Never reset inside the dialog: after the first copy the button keeps the copied label until
    // the dialog is closed.
    var copied by remember { mutableStateOf(false) }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // maxHeight, used for the surface's height cap, is only available inside this
        // BoxWithConstraints scope.
        androidx.compose.foundation.layout.BoxWithConstraints {
            Surface(
                modifier = Modifier
                    .padding(16.dp)
                    .widthIn(max = 640.dp)
                    .heightIn(max = maxHeight * 0.9f),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.background,
                tonalElevation = 2.dp,
            ) {
                Column {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 24.dp, end = 12.dp, top = 12.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            stringResource(R.string.diagnostics_fingerprint_title),
                            style = MaterialTheme.typography.headlineSmall,
                            modifier = Modifier.weight(1f).semantics { heading() },
                        )
                        TextButton(onClick = onClose, content = layoutAccountDoneLabel)
                    }
                    // Only the body scrolls. The title row with its Done button stays fixed above
                    // it.
                    Column(
                        modifier = Modifier
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 24.dp, vertical = 8.dp),
                    ) {
                        listOf(
                            R.string.diagnostics_fingerprint_body,
                            R.string.diagnostics_fingerprint_sends,
                            R.string.diagnostics_fingerprint_keeps,
                        ).forEach { res ->
                            Text(
                                stringResource(res),
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.padding(bottom = 8.dp),
                            )
                        }

                        HorizontalDivider(Modifier.padding(vertical = 8.dp))

                        Text(
                            stringResource(R.string.diagnostics_fingerprint_preview),
                            style = MaterialTheme.typography.titleSmall,
                            modifier = Modifier.semantics { heading() },
                        )
                        // Without a preview there is nothing to copy, so the copy button exists
                        // only in this branch.
                        if (preview != null) {
                            androidx.compose.foundation.text.selection.SelectionContainer {
                                // Inside horizontalScroll the text is not wrapped, so long payload
                                // lines scroll sideways instead of breaking.
                                Text(
                                    text = preview,
                                    style = MaterialTheme.typography.bodySmall,
                                    fontFamily = FontFamily.Monospace,
                                    modifier = Modifier
                                        .padding(top = 8.dp)
                                        .horizontalScroll(rememberScrollState()),
                                )
                            }
                            // Copies the exact payload shown above.
                            val onCopy = remember(context) {
                                {
                                    copy(context, preview)
                                    copied = true
                                }
                            }
                            // onCopy is remembered against context only. The preview it captures
                            // is itself remembered for the dialog's lifetime, so the copied text
                            // cannot differ from the displayed text.
                            TextButton(onClick = onCopy) {
                                Text(
                                    stringResource(
                                        if (copied) R.string.diagnostics_fingerprint_copied
                                        else R.string.diagnostics_fingerprint_copy,
                                    ),
                                )
                            }
                        } else {
                            Text(
                                stringResource(R.string.diagnostics_fingerprint_preview_empty),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(vertical = 8.dp),
                            )
                        }

                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        val toggleTitle = stringResource(R.string.diagnostics_fingerprint_toggle)
                        val kAnonymity = stringResource(R.string.diagnostics_fingerprint_k_anonymity)
                        // The actual opt-in — a deliberate toggle, not a default.
                        val onToggle = remember {
                            { checked: Boolean ->
                                sharing = checked
                                // The local state is set first, so the switch moves at once in
                                // this dialog whatever setSharing then does.
                                LayoutFingerprintReporter.setSharing(checked)
                            }
                        }
                        ToggleRow(
                            title = toggleTitle,
                            footer = kAnonymity,
                            checked = sharing,
                            onCheckedChange = onToggle,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The clip is labelled "Bradania" and its text is the payload unchanged.
 */
private fun copy(context: android.content.Context, text: String) {
    // runCatching absorbs any exception from the clipboard call, and the safe call skips a missing
    // ClipboardManager. copy therefore never throws, and the caller marks the text as copied in
    // every case.
    runCatching {
        context.getSystemService(android.content.ClipboardManager::class.java)?.setPrimaryClip(
            ClipData.newPlainText("Bradania", text),
        )
    }
}
