package com.bradania.zotero.reading

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bradania.zotero.reader.CitedPaperOpener
import com.bradania.zotero.reader.citation.ReferenceCitationPreview
import com.bradania.zotero.reading.citation.ReferenceCitationPresentation

/**
 * The cited-article sheet of reading mode: the reference behind [title] with its matches in the
 * library ([onOpenCited] loads them), each opened through [onRequestOpen]; [onSearchLibrary], when
 * given, looks the title up in the library instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReadingCitationSheet(
    title: String,
    onOpenCited: suspend () -> ReferenceCitationPresentation,
    onRequestOpen: CitedPaperOpener,
    onSearchLibrary: ((String) -> Unit)?,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        ReferenceCitationPreview(
            label = title,
            presentation = onOpenCited,
            onOpenPaper = onRequestOpen,
            onSearchLibrary = onSearchLibrary,
            modifier = Modifier.fillMaxWidth().navigationBarsPadding(),
        )
    }
}
