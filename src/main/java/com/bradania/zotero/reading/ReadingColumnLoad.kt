/*
 * Keeps one ReadingColumnState across recompositions and fills it from the open document in a
 * composition-scoped coroutine, so callers get the state before loading finishes.
 */
package com.bradania.zotero.reading

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reader.ReaderController

@Composable
fun rememberReadingColumn(
    document: OpenPdfDocument,
    fileId: String,
    controller: ReaderController
): ReadingColumnState {
    val state = remember { ReadingColumnState() }
    // Reloads whenever the file id changes.
    LaunchedEffect(fileId) {
        state.load(document, fileId, controller)
    }
    return state
}
