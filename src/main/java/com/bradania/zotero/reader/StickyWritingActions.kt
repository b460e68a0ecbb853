package com.bradania.zotero.reader

import com.bradania.zotero.ink.NoteInkSheet

/**
 * The undo and redo the panel offers while writing are the sheet's own.
 */
internal suspend fun undoStickyStroke(sheet: NoteInkSheet) {
    // This suspends until the sheet finishes, so callers need a coroutine.
    sheet.undo()
}

internal suspend fun redoStickyStroke(sheet: NoteInkSheet) {
    sheet.redo()
}
