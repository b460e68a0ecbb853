/*
 * Opens the controller's note editor for a stored highlight, passing only that highlight's id.
 */
package com.bradania.zotero.reading

import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reader.ReaderController

internal class NoteEditorOpener(private val controller: ReaderController) : (StoredHighlight) -> Unit {
    override fun invoke(row: StoredHighlight) {
        controller.openNoteEditor(row.id)
    }
}
