package com.bradania.zotero.reading

/**
 * The contract the reading keys dispatch against.
 *
 * Each method performs the action and reports whether it handled the key.
 */
interface ReadingKeyTarget {
    /**
     * readingKey passes steps of plus or minus 0.1, or 0 with reset set to true.
     */
    fun scale(delta: Float, reset: Boolean = false): Boolean
    /**
     * readingKey passes only "highlight" or "underline".
     */
    fun markup(kind: String): Boolean
    fun bottom(): Boolean
    fun top(): Boolean
    /**
     * readingKey passes 1 for the next match and -1 for the previous one.
     */
    fun stepMatch(delta: Int): Boolean
    fun toggleFind(): Boolean

    fun toggleSplit(): Boolean

    /** Copies the selection together with its page. */
    fun copyWithPage(): Boolean

    /** Copies the selection together with its citation. */
    fun copyWithCitation(): Boolean

    /** Looks up passages similar to the selection. */
    fun similarPassages(): Boolean

    fun readAloud(): Boolean

    /** Sends the selection to a note. */
    fun sendToTheme(): Boolean

    fun bookmark(): Boolean

    fun escape(): Boolean

    /** Scrolls by [direction] lines. */
    fun scrollLines(direction: Int): Boolean

    /** Scrolls by [share] of a screen. */
    fun scrollScreens(share: Float): Boolean

    fun toggleEraser(): Boolean

    fun togglePen(): Boolean
}
