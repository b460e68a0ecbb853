package com.bradania.zotero.reading

/**
 * Vocabulary of persisted stroke spaces. `text3` and legacy `text2` are
 * anchored to text; `row` is a page-normalized x/y position. A label outside
 * [KNOWN] is unknown.
 */
object ReadingInkSpace {
    const val TEXT3 = "text3"
    const val TEXT2 = "text2"
    const val ROW = "row"

    val KNOWN = setOf(ROW, TEXT2, TEXT3)

    /** One-row paint space: stored x/y ÷ this × row width/height. */
    const val ROW_SCALE = 1000f

    fun isTextAnchored(space: String?): Boolean = space == TEXT3 || space == TEXT2
    /**
     * A null label is neither unknown nor text-anchored, so it is painted in row space.
     */
    fun isUnknownLabel(space: String?): Boolean = space != null && space !in KNOWN
}
