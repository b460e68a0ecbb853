package com.bradania.zotero.manuscript

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R
import com.bradania.zotero.companion.ManuscriptPreview

/**
 * The manuscript in a sheet over the reader, where no column fits or the column is locked.
 * [onShowBeside], when given, moves it into the column.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManuscriptSheet(
    preview: ManuscriptPreview,
    onPickAnother: () -> Unit,
    onDismiss: () -> Unit,
    onShowBeside: (() -> Unit)?,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, modifier = Modifier.fillMaxHeight(0.9f)) {
        ManuscriptHeader(preview, onPickAnother) {
            onShowBeside?.let { TextButton(onClick = it) { Text(stringResource(R.string.manuscript_open_beside)) } }
        }
        ManuscriptBody(preview)
    }
}
