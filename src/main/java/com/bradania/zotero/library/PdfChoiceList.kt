/*
 * Renders a dropdown of PDF attachment options and marks the one whose key equals currentKey with
 * a check icon. The caller controls whether it is open through expanded and onDismiss. Every click
 * dismisses the menu first, and onChoose fires only for a non-current option, so picking the
 * current one just closes the popup.
 */
package com.bradania.zotero.library

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The popup list of PDF attachments to switch between; the current one is
 *  checked, and picking it only dismisses the popup. */
@Composable
fun PdfChoiceList(
    options: List<PdfAttachmentChoice.Option>,
    currentKey: String?,
    expanded: Boolean,
    onDismiss: () -> Unit,
    onChoose: (PdfAttachmentChoice.Option) -> Unit,
) {
    // A dismiss request from outside the menu calls only onDismiss and never onChoose.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // An empty options list gives an open but empty menu.
        options.forEach { option ->
            val current = option.key == currentKey
            // Non-current rows get a 24dp spacer in place of the check icon, so all titles stay
            // aligned.
            DropdownMenuItem(
                text = {
                    Text(
                        option.title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                onClick = {
                    onDismiss()
                    if (!current) onChoose(option)
                },
                leadingIcon = {
                    if (current) Icon(Icons.Outlined.Check, null)
                    else Spacer(Modifier.size(24.dp))
                },
            )
        }
    }
}
