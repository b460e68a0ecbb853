package com.bradania.zotero.themes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R

// Inline editor for a block: a text field focused on entry, with the cursor at the
// end of the text, followed by Cancel and Save buttons.
@Composable
private fun BlockEditor(
    body: String,
    onEdited: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // Seeded once, so a later change to body is ignored while the editor stays shown. The
    // selection collapses to the end, so "abc" starts with the cursor at 3.
    val state = remember { mutableStateOf(TextFieldValue(body, TextRange(body.length))) }
    val requester = remember { FocusRequester() }
    // Runs once on entry, after the requester is attached. Any exception from the focus request is
    // dropped, leaving the editor usable but unfocused.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    Column {
        BasicTextField(
            value = state.value,
            onValueChange = { state.value = it },
            modifier = Modifier.fillMaxWidth().padding(end = 8.dp).focusRequester(requester),
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        )
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.End,
        ) {
            TextButton(onClick = onCancel) { Text(rz(R.string.rz_cancel_action)) }
            // Only the text is passed on and the selection is dropped. Cancel reports no text, so
            // unsaved edits are lost with this state.
            TextButton(onClick = { onEdited(state.value.text) }) {
                Text(rz(R.string.rz_save_action))
            }
        }
    }
}
