/*
 * Reads the controller's last pen capture outcome on each composition and shows a matching status
 * label in a pill, beside an exit button. The label changes only as that outcome changes, so the
 * bar depends on the controller holding it.
 */
package com.bradania.zotero.reader

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R
import com.bradania.zotero.ui.ChromePill

/** The highlight pen's pill: shows the state of the last pen capture and a button that disarms the pen. */
@Composable
fun HighlightPenBar(controller: ReaderController, modifier: Modifier) {
    ChromePill(modifier) {
        // Any outcome not matched by the branches below falls to the else branch and shows the
        // pen-on label.
        Text(
            text = stringResource(
                when (controller.highlightPenOutcome) {
                    TextCaptureOutcome.CREATED -> R.string.reader_hl_pen_created
                    // Both a missing selection and a failed capture show the same no-text message.
                    TextCaptureOutcome.NO_SELECTION, TextCaptureOutcome.FAILED -> R.string.reader_hl_pen_no_text
                    TextCaptureOutcome.RECOGNIZING -> R.string.reader_hl_pen_ocr_pending
                    else -> R.string.reader_hl_pen_on
                },
            ),
            style = MaterialTheme.typography.labelLarge,
        )
        // Exiting delegates to the controller's disarm.
        TextButton(onClick = { controller.disarm() }) { Text(stringResource(R.string.reader_text_bar_exit)) }
    }
}
