/*
 * Shows the annotation body-text dialogs that ReaderController state calls for. A create dialog
 * appears while pointDraft is non-null, and an edit dialog appears while stickyEdit is non-null.
 * Both go through AnnotationBodyDialog, which keeps the typed text in local Compose state and
 * passes it out only through its confirm, second-button or dismiss callbacks.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R
import com.bradania.zotero.annotations.AnnotationKind

/** One body-text dialog serving both the create and edit flows. */
@Composable
fun AnnotationDialogs(controller: ReaderController) {
    // Captures the body of a placed marker (sticky note or free text).
    // Free text must be non-empty; sticky note may stay body-less. The
    // sticky dialog also offers a handwrite option, which confirms the
    // draft with drawing enabled.
    controller.pointDraft?.let { draft ->
        val freeText = draft.kind == ArmedTool.PlaceKind.FREE_TEXT
        // Keying on the draft object means a fresh draft starts with an empty field, even if a
        // previous draft's dialog held typed text.
        AnnotationBodyDialog(
            key = draft,
            title = stringResource(
                if (freeText) R.string.reader_free_text else R.string.reader_sticky_add_title
            ),
            placeholder = stringResource(
                if (freeText) R.string.reader_free_text_placeholder else R.string.reader_sticky_hint
            ),
            confirmLabel = stringResource(if (freeText) R.string.reader_save else R.string.reader_add),
            requireText = freeText,
            secondLabel = if (!freeText && controller.stickyInkAvailable) {
                // The handwrite button appears only for sticky notes, and only when
                // stickyInkAvailable is true.
                stringResource(R.string.reader_sticky_handwrite)
            } else {
                // A null label makes AnnotationBodyDialog render no second button, so onSecond can
                // never fire for free text.
                null
            },
            onConfirm = controller::confirmPointDraft,
            onSecond = { text -> controller.confirmPointDraft(text, true) },
            onDismiss = controller::cancelPointDraft,
        )
    }
    // The title is chosen by kindOf(id): "text" gets the free-text title, any kind in BODY_IN_TEXT
    // gets the sticky title, and anything else gets the note title. requireText keeps its default
    // of false here, so an emptied body can still be saved.
    controller.stickyEdit?.let { (id, initial) ->
        AnnotationBodyDialog(
            key = id,
            title = stringResource(
                when (controller.kindOf(id)) {
                    "text" -> R.string.reader_free_text
                    in AnnotationKind.BODY_IN_TEXT -> R.string.reader_sticky_edit_title
                    else -> R.string.reader_note_edit_title
                }
            ),
            confirmLabel = stringResource(R.string.reader_save),
            initial = initial,
            onConfirm = controller::confirmStickyEdit,
            onDismiss = controller::cancelStickyEdit,
        )
    }
}

/** The text dialog is keyed by the value it serves: a new key resets
 *  the field. */
@Composable
private fun AnnotationBodyDialog(
    key: Any,
    title: String,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    initial: String = "",
    placeholder: String? = null,
    requireText: Boolean = false,
    secondLabel: String? = null,
    onSecond: (String) -> Unit = {},
) {
    // Only a key change resets the field, so a new initial under the same key leaves the user's
    // typing in place.
    var text by remember(key) { mutableStateOf(initial) }
    // Tapping outside the dialog or pressing back calls onDismiss, the same as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (secondLabel != null) {
                    // The second button ignores requireText and passes the current text on even
                    // when it is blank.
                    TextButton(onClick = { onSecond(text) }) { Text(secondLabel) }
                }
                // With requireText set, text like "  " keeps this disabled because isNotBlank is
                // false for whitespace only.
                Button(
                    onClick = { onConfirm(text) },
                    enabled = !requireText || text.isNotBlank(),
                ) { Text(confirmLabel) }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = placeholder?.let { hint -> { Text(hint) } },
            )
        },
    )
}
