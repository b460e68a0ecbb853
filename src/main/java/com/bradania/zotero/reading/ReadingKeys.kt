/*
 * Turns each reading key action into one call on a ReadingKeyTarget and returns that call's
 * result, so the target decides whether the key was consumed. Any other action returns false. Step
 * sizes are fixed here: text scale moves by 0.1, and page keys scroll by READING_SCREEN_SHARE.
 */
package com.bradania.zotero.reading

import com.bradania.zotero.keys.KeyAction

/** Share of the pane scrolled by page-up/down. */
const val READING_SCREEN_SHARE: Float = 0.9f

/**
 * Dispatch one reading action to [t]. Returns whether the key was consumed; non-reading
 * actions are not handled here and return false.
 */
fun readingKey(action: KeyAction, t: ReadingKeyTarget): Boolean = when (action) {
    KeyAction.READING_FIND -> t.toggleFind()
    KeyAction.READING_NEXT_MATCH -> t.stepMatch(1)
    KeyAction.READING_PREVIOUS_MATCH -> t.stepMatch(-1)
    KeyAction.READING_TEXT_LARGER -> t.scale(0.1f)
    KeyAction.READING_TEXT_SMALLER -> t.scale(-0.1f)
    // Reset passes a delta of 0 with reset set to true, so restoring the default size is left to
    // the target.
    KeyAction.READING_TEXT_RESET -> t.scale(0f, true)
    KeyAction.READING_COPY_WITH_PAGE -> t.copyWithPage()
    KeyAction.READING_COPY_WITH_CITATION -> t.copyWithCitation()
    KeyAction.READING_SIMILAR_PASSAGES -> t.similarPassages()
    KeyAction.READING_SEND_TO_NOTE -> t.sendToTheme()
    KeyAction.READING_READ_ALOUD -> t.readAloud()
    KeyAction.READING_SPLIT -> t.toggleSplit()
    // The sign gives the direction: -0.9 of a screen scrolls up, and 0.9 scrolls down.
    KeyAction.READING_PAGE_UP -> t.scrollScreens(-READING_SCREEN_SHARE)
    KeyAction.READING_PAGE_DOWN -> t.scrollScreens(READING_SCREEN_SHARE)
    KeyAction.READING_LINE_UP -> t.scrollLines(-1)
    KeyAction.READING_LINE_DOWN -> t.scrollLines(1)
    KeyAction.READING_TOP -> t.top()
    KeyAction.READING_BOTTOM -> t.bottom()
    // Highlight and underline share one markup call and differ only in the kind string passed.
    KeyAction.READING_HIGHLIGHT -> t.markup("highlight")
    KeyAction.READING_UNDERLINE -> t.markup("underline")
    KeyAction.READING_PEN -> t.togglePen()
    KeyAction.READING_ERASER -> t.toggleEraser()
    KeyAction.READING_BOOKMARK -> t.bookmark()
    KeyAction.READING_ESCAPE -> t.escape()
    else -> false
}
