package com.bradania.zotero.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Row for a note in a group; opening it closes the dialog first. */
private class NoteOrganizeGroupItem(
    private val items: List<OwnNote>,
    private val close: () -> Unit,
    private val onOpen: (OwnNote) -> Unit,
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val note = items[index]
        // The note is captured here, so onOpen still receives it after close() has run.
        NoteRow(
            note = note,
            onClick = {
                close()
                onOpen(note)
            },
        )
    }
}
