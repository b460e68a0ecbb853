package com.bradania.zotero.themes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.bradania.zotero.ui.HorizontalDivider

/** Button opening a menu of the offered heading templates plus an entry for any other heading. */
@Composable
private fun AddHeadingRow(
    expanded: Boolean,
    onToggle: () -> Unit,
    offered: List<String>,
    onTemplate: (String) -> Unit,
    onOther: () -> Unit,
) {
    Box(Modifier.padding(top = 8.dp), contentAlignment = Alignment.TopStart) {
        TextButton(onClick = onToggle) { Text("+") }
        // Outside taps reuse onToggle, which only closes the menu because dismissal fires while it
        // is expanded.
        DropdownMenu(expanded = expanded, onDismissRequest = onToggle) {
            // Picking a template does not collapse the menu here; the caller must clear expanded.
            offered.forEach { template ->
                DropdownMenuItem(
                    text = { Text(template) },
                    onClick = { onTemplate(template) },
                )
            }
            // With no templates the menu holds only the "Other" entry, so no divider is drawn.
            if (offered.isNotEmpty()) HorizontalDivider()
            DropdownMenuItem(
                text = { Text("Other heading level") },
                onClick = onOther,
            )
        }
    }
}

/** A single-line text prompt. */
@Composable
fun TextDialog(
    title: String,
    initial: String,
    confirm: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    placeholder: String? = null,
) {
    var value by remember {
        // Puts the cursor after the last character of initial. remember has no key, so a later
        // change to initial does not reset the text while the dialog stays composed.
        mutableStateOf(TextFieldValue(initial, TextRange(initial.length)))
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(value.text) }) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = placeholder?.let { hint -> { Text(hint) } },
                singleLine = true,
            )
        },
    )
}
