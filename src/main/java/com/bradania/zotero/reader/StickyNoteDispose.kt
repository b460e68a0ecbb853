package com.bradania.zotero.reader

import androidx.compose.runtime.DisposableEffectResult
import com.bradania.zotero.ink.NoteInkSheet

/**
 * On dispose, hands the sheet's owed ink to [ReaderController.stickyHandwritingDone].
 */
internal class StickyNoteDispose(
    private val controller: ReaderController,
    private val sheet: NoteInkSheet,
) : DisposableEffectResult {
    override fun dispose() {
        // This runs when the effect leaves composition or its keys change, so owed ink is handed
        // over each time.
        controller.stickyHandwritingDone(sheet.takeOwed())
    }
}
